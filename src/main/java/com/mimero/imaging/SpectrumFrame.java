/*
 * A WaterfallFrame that always reports ready and takes its samples from its settings, viewed as a
 * BaseMode profile, using smoothing and channel.
 */
package com.mimero.imaging;

public class SpectrumFrame extends WaterfallFrame {
    public boolean smoothing;
    public int minValue;
    public int channel;
    public int binCount;

    public float[] getSamples() {
        return ((BaseMode)settings).getProfile(smoothing, channel);
    }

    @Override
    public boolean isReady() {
        return true;
    }
}
