/*
 * Keeps a rolling history of blockCount rows, each 128 bytes, in one shared instance. removeSpikes
 * reads a window of 96 rows and appends each acceptable row at the end while the oldest row falls
 * off the front. It then returns a copy of the whole history. setSampleRate resizes that history
 * to half the rate in rows.
 */
package com.mimero.imaging;

public class AudioBuffer
{
    private static AudioBuffer instance = new AudioBuffer();

    protected byte[] buffer = new byte[512000];
    protected int blockCount = 2000;
    protected int sampleRate = 4000;

    public static AudioBuffer getInstance()
    {
        return instance;
    }

    public void clear()
    {
        for (int i = 0; i < blockCount * 128; ++i)
            buffer[i] = 0;
    }

    public void setSampleRate(int sampleRate)
    {
        if (sampleRate <= 0)
            return;
        if (sampleRate != this.sampleRate)
        {
            this.sampleRate = sampleRate;
            // A rate of 6000 gives 3000 rows, so the new array holds 384000 bytes and starts all
            // zero.
            this.blockCount = this.sampleRate / 2;
            buffer = new byte[blockCount * 128];
        }
    }

    public byte[] removeSpikes(byte[] window)
    {
        boolean firstFill = true;
        for (int i = 0; i < 96; ++i)
        {
            int count = 0;
            for (int j = 0; j < 128; ++j)
            {
                if (window[j + i * 128] == -1)
                    ++count;
            }
            // A row is kept only when at most one of its 128 bytes is -1 (0xFF); two or more drop
            // the row.
            boolean isValid = count < 2;

            if (isValid)
            {
                // Shifting every row up one slot discards row 0 and frees the last row for the new
                // one.
                for (int j = 0; j < (blockCount - 1) * 128; ++j)
                    buffer[j] = buffer[j + 128];

                for (int j = 0; j < 128; ++j)
                    buffer[j + (blockCount - 1) * 128] = window[j + i * 128];

                // The first valid line is pushed four more times.
                if (firstFill)
                {
                    firstFill = false;
                    for (int k = 0; k < 4; ++k)
                    {
                        for (int j = 0; j < (blockCount - 1) * 128; ++j)
                            buffer[j] = buffer[j + 128];

                        for (int j = 0; j < 128; ++j)
                            buffer[j + (blockCount - 1) * 128] = window[j + i * 128];
                    }
                }
            }
        }

        byte[] line = new byte[128 * blockCount];
        System.arraycopy(buffer, 0, line, 0, blockCount * 128);

        return line;
    }
}
