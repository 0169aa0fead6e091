package com.mimero.imaging;

/**
 * Colour-flow frame: the signed velocity block of the colour box and its scan-converted pixels.
 */
public class ArrayFrame extends ImageFrame {
    /**
     * Also the base of ColorFrame.Header, so a field added here appears in power Doppler headers
     * too.
     */
    public static class Header {
        public byte[] data;
        public byte[] pixels;
        public int yStart, yEnd;
        public int xStart, xEnd;
        public int steerIndex;
        public int prf, wf, lineIndex, gain;
        public float frequency;
    }

    public Header params;

    @Override
    public boolean isArchived() {
        return true;
    }
}
