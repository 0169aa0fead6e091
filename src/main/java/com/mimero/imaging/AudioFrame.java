package com.mimero.imaging;

/**
 * PW frame of the scan controller: the Doppler audio block, the spectrum history and the gate.
 */
public class AudioFrame extends ImageFrame {
    public static class Data {
        public byte[] header;
        public byte[] samples;
        public int sampleRate, lineRate, fullScale;
        public int gateStart, gateLength, gateEnd;
        public int linePosition, lineAngle, correctionAngle;
        public int gain, scaleIndex;

        /**
         * Keeps the 16-bit little-endian PCM block that AudioPlayer plays.
         */
        public void setHeader(byte[] block) {
            // Stores the caller's array itself, not a copy, so later writes to the block change
            // what this frame holds.
            header = block;
        }
    }

    public Data params;

    @Override
    public boolean isMirrored() {
        return true;
    }
}
