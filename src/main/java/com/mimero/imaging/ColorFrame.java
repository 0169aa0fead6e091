package com.mimero.imaging;

/**
 * Power Doppler frame: the unsigned power block of the colour box and its scan-converted pixels.
 */
public class ColorFrame extends ImageFrame {
    // The same fields as the colour-flow frame's.
    public static class Header extends ArrayFrame.Header {
    }

    public Header params;

    /**
     * Always true for power Doppler frames, whatever their header holds.
     */
    @Override
    public boolean isCompressed() {
        return true;
    }
}
