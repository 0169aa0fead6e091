/*
 * Frame that also records the image settings in force when it was built; getProfile asks its
 * BaseMode for the matching beam profile.
 */
package com.mimero.imaging;

public class ImageFrame extends Frame {
    
    public boolean harmonic;
    public int dynamicRange;
    public int focusPosition;
    public int enhLevel;
    public int offset;

    public float[] getProfile() {
        BaseMode base = (BaseMode) settings;
        return base.getProfile(harmonic, focusPosition);
    }
}
