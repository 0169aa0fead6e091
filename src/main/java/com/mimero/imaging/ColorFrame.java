package com.mimero.imaging;

/**
 * Power Doppler frame: the unsigned power block of the colour box and its scan-converted pixels.
 */
public class ColorFrame extends ScanFrame2 {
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
    public boolean isCompressed() {
        return true;
    }
}
