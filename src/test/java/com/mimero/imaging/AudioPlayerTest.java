package com.mimero.imaging;

import static org.junit.Assert.assertTrue;

import com.mimero.wirelessusgkit.view.JobsATest.PcmTrack;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** PCM frames handed to the player reach the AudioTrack in order, at any rate. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PcmTrack.class)
public class AudioPlayerTest {

    @After
    public void disable() {
        // The player is a singleton shared by all tests, so it is turned off after each one.
        AudioPlayer.getInstance().setEnabled(false);
    }

    /** Plays the frames, frame k holding `samples` samples of value k, and returns the samples written. */
    private static short[] play(int rate, int frames, int samples, int expected) throws Exception {
        // written is shared, so it is emptied before the player is enabled.
        PcmTrack.written.clear();
        AudioPlayer.getInstance().setEnabled(true);
        for (int k = 1; k <= frames; k++) {
            PwFrame f = new PwFrame();
            f.params = new PwFrame.Header();
            f.params.sampleRate = rate;
            // Two bytes per sample. The first byte holds k and the second stays 0.
            f.params.samples = new byte[samples * 2];
            for (int i = 0; i < samples; i++)
                f.params.samples[i * 2] = (byte) k;
            AudioPlayer.getInstance().playAudioChunk(f);
        }
        short[] out = new short[expected];
        // Writes may arrive after playAudioChunk returns, so this polls every 20 ms for up to 5 s.
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; Thread.sleep(20)) {
            int n = 0;
            // written is read under its own lock, one full pass each time.
            synchronized (PcmTrack.written) {
                for (short[] chunk : PcmTrack.written)
                    for (short s : chunk)
                        if (n < expected)
                            out[n++] = s;
            }
            if (n == expected)
                return out;
        }
        throw new AssertionError("fewer than " + expected + " samples written");
    }

    /** Frames that come in quick succession are written in the order they came. */
    @Test
    public void framesInQuickSuccessionKeepTheirOrder() throws Exception {
        // 200 frames of 50 samples give 10000 samples. Non-decreasing values mean no frame
        // overtook an earlier one.
        short[] out = play(8000, 200, 50, 200 * 50);
        for (int i = 1; i < out.length; i++)
            assertTrue("sample " + i + ": " + out[i - 1] + " then " + out[i], out[i - 1] <= out[i]);
    }

    /** A rate below 1000 Hz is raised by a factor above 4 and still played. */
    @Test
    public void lowRateIsPlayed() throws Exception {
        // 600 samples at 500 Hz are expected to arrive as 600 × 8 = 4800 samples.
        play(500, 1, 600, 600 * 8);
    }
}
