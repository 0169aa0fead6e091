package com.mimero.imaging;

import android.graphics.Bitmap;

/**
 * PW frame of the imaging controller: the Doppler audio block, the spectrum history and the gate.
 */
public class PwFrame extends ImageFrame {
    public static class Header {
        public byte[] samples;
        public byte[] lineData;
        public int gateStart, range, gateEnd;
        public int linePosition, lineAngle, correctionAngle;
        public int gain, index, prf, sampleRate;
        public float frequency;
        public int lineRate, ratio, offset;

        /**
         * Keeps the 16-bit little-endian PCM block that AudioPlayer plays.
         */
        public void parse(byte[] block) {
            // Keeps the array itself, not a copy, so the caller must not reuse it.
            samples = block;
        }

        /**
         * Draws the spectrum history, one column per 128-bin line (oldest left), as grey levels.
         * Bin 0 sits on the baseline row (baseLine quarters of the height from the top), higher
         * bins above it, wrapping round to the negative bins below.
         */
        public Bitmap getSpectrumBitmap(int baseLine) {
            // Integer division drops a trailing partial line.
            int width = lineData.length / 128;
            // baseLine 2 gives base 64, so bin 0 sits on the middle row.
            int base = baseLine * 128 / 4;
            int[] colors = new int[width * 128];
            for (int y = 0; y < 128; y++) {
                // Wraps to 0..127: with base 64, row 0 shows bin 64 and row 65 shows bin 127 (that
                // is, -1).
                int bin = (base - y) & 127;
                for (int x = 0; x < width; x++) {
                    // Masking reads the byte as 0..255.
                    int v = lineData[x * 128 + bin] & 0xff;
                    colors[y * width + x] = 0xff000000 | (v << 16) | (v << 8) | v;
                }
            }
            return Bitmap.createBitmap(colors, width, 128, Bitmap.Config.ARGB_8888);
        }
    }

    public Header params;

    @Override
    public boolean isLooping() {
        return true;
    }
}
