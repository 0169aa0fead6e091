/*
 * Plays 16-bit PCM frames through one shared AudioTrack. playAudioFrame and playAudioChunk restart
 * the track when the incoming rate differs from the current one, then queue writePcm on the writer
 * thread so frames play in arrival order. writePcm turns byte pairs into samples, and repeats and
 * smooths them when the source rate is under 4000 Hz. writeSamples gathers more than 4000 samples
 * before its first write, then writes straight through. The enabled flag gates all playback, and
 * stop releases the track and resets the pre-fill state.
 */
package com.mimero.imaging;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AudioPlayer
{
    protected static AudioPlayer instance = new AudioPlayer();
    protected AudioTrack track;
    protected boolean enabled = false;
    protected short[] buffer = new short[16384];
    protected int bufferPos = 0;
    protected boolean bufferFilled = false;
    protected int sampleRate;
    protected int bufferSize;
    protected int upsampleFactor = 1;
    protected short[] history = new short[8];
    // One writer thread at most, taking the frames in the order they came; it ends when idle.
    protected ThreadPoolExecutor writer = new ThreadPoolExecutor(0, 1, 1, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    protected AudioPlayer()
    {
    }

    public static AudioPlayer getInstance()
    {
        return instance;
    }

    protected synchronized void startTrack(int audioSampleRate)
    {
        if (audioSampleRate <= 0)
        {
            return;
        }
        if(track == null)
        {
            sampleRate = audioSampleRate;
            upsampleFactor = 1;
            if (sampleRate < 4000)
            {
                // The factor is the smallest whole number that lifts the rate to at least 4000:
                // 1500 Hz gives 3 (4500), and 2000 Hz gives 2 (4000).
                while (sampleRate * upsampleFactor < 4000)
                {
                    ++upsampleFactor;
                }
                bufferSize = sampleRate * upsampleFactor;
            }
            else
            {
                if (sampleRate > 192000)
                    bufferSize = 192000;
                else
                    bufferSize = sampleRate;
            }

            history = new short[2 * upsampleFactor];
            Log.d("AAA", "multiCopy: " + upsampleFactor);
            // bufferSize is passed both as the playback rate and as the buffer size in bytes, so
            // the track runs at sampleRate times upsampleFactor, which matches the repeated
            // samples from writePcm.
            track = new AudioTrack(AudioManager.STREAM_MUSIC, bufferSize, AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);
            if (track != null)
                track.play();
        }
    }

    public synchronized void stop()
    {
        // Acts only while enabled, which is why setEnabled(false) calls this before clearing the
        // flag; clearing bufferFilled makes the next track pre-fill again.
        if (enabled)
        {
            bufferFilled = false;
            bufferPos = 0;
            if (track != null)
            {
                track.stop();
                track.release();
                track = null;
            }
        }
    }

    protected void writeSamples(final short[] s)
    {
        if (track != null)
        {
            if (!bufferFilled)
            {
                System.arraycopy(s, 0, buffer, bufferPos, s.length);
                bufferPos += s.length;
                // Samples accumulate in buffer until more than 4000 are held; those are written in
                // one call, and later arrays go straight to the track.
                if (bufferPos > 4000)
                {
                    bufferFilled = true;
                    track.write(buffer, 0, bufferPos);
                }
            }
            else
            {
                int i = track.write(s, 0, s.length);
                Log.d("AAA", "WR Length: " + s.length + "->" + i);
            }
        }
    }

    protected synchronized void writePcm(final byte[] buffer)
    {
        short[] s = new short[buffer.length / 2];
        // Little-endian: the low byte is masked to 0..255 and the high byte keeps its sign, so
        // bytes 0x34, 0x12 give 0x1234 and 0xFF, 0xFF give -1; an odd trailing byte is dropped.
        for (int i = 0; i < s.length; ++i)
            s[i] = (short) ((buffer[i * 2] & 0xFF) | (buffer[i * 2 + 1] << 8));

        if (upsampleFactor <= 1)
        {
            writeSamples(s);
        }
        else
        {
            // history holds the window's 2 * upsampleFactor samples.
            int length = 2 * upsampleFactor;	// length of averaging window
            short[] newS = new short[s.length * upsampleFactor];

            // Each sample is repeated upsampleFactor times, so with factor 2 the samples a, b
            // become a, a, b, b.
            for (int i = 0; i < s.length; ++i)
            {
                for (int j = 0; j < upsampleFactor; ++j)
                {
                    newS[i * upsampleFactor + j] = s[i];
                }
            }

            short[] m = new short[newS.length];
            for (int i = 0; i < m.length; ++i)
            {
                // Sum the history and the latest samples.
                int sum = 0;
                // Starting at 1 leaves out the oldest history entry, so together with the new
                // sample the sum spans exactly length values.
                for (int j = 1; j < length; ++j)
                    sum += history[j];
                sum += newS[i];

                // Divide by the length to give the mean.
                m[i] = (short) (sum / length);

                // Update history.
                for (int j = 0; j < length - 1; ++j)
                    history[j] = history[j + 1];
                history[length - 1] = newS[i];
            }

            writeSamples(m);
        }
    }

    public void playAudioFrame(final AudioFrame audioFrame)
    {
        if (!enabled)
            return;
        final int audioSampleRate = audioFrame.params.sampleRate;
        // A rate change restarts the track. Each frame is then written on the writer thread, in
        // the order the frames came.
        if (audioSampleRate != sampleRate || track == null)
        {
            stop();
            Log.d("AAA", "audioSampleRate: " + audioSampleRate);
            startTrack(audioSampleRate);
        }
        writer.execute(new Runnable()
        {
            @Override
            public void run()
            {
                writePcm(audioFrame.params.header);
            }
        });
    }

    public void playAudioChunk(final PwFrame p)
    {
        if (!enabled)
            return;
        final int audioSampleRate = p.params.sampleRate;
        // sampleRate holds the source rate, not the upsampled one, so it compares directly with
        // the chunk's rate.
        if (audioSampleRate != sampleRate || track == null)
        {
            stop();
            Log.d("AAA", "audioSampleRate: " + audioSampleRate);
            startTrack(audioSampleRate);
        }
        writer.execute(new Runnable()
        {
            @Override
            public void run()
            {
                writePcm(p.params.samples);
            }
        });
    }

    public void setEnabled(boolean enable)
    {
        if (!enable)
            stop();
        this.enabled = enable;
    }
}
