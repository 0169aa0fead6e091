/*
 * Turns a run of captured bitmaps into an H.264 MP4 file on external storage. start launches an
 * EncodeTask: onPreExecute creates the folders and output file, and doInBackground drives
 * MediaCodec. For each frame the worker calls publishProgress, so the UI thread captures that
 * frame through the callback into a one-bitmap BitmapSlot. The worker then empties the slot,
 * converts the ARGB pixels to YUV 4:2:0 and queues them to the encoder, whose output goes to a
 * MediaMuxer before onPostExecute reports the result. The callback must be set before start, since
 * every frame is captured through it.
 */
package com.mimero.wirelessusgkit.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

public class VideoEncoder {

    /**
     * Created on the first getInstance call; the synchronized method keeps concurrent first calls
     * from making two instances.
     */
    private static VideoEncoder s_this;

    /**
     * Used on the UI thread for captureFrame, once per frame, and onVideoSaved, once per task.
     * Running tasks read this field at the moment of use, so a later setCallback reaches them too.
     */
    protected WirelessUSGFragment.VideoRecordingCallback callback;

    private VideoEncoder() {
    }

    public static synchronized VideoEncoder getInstance() {
        if (s_this == null)
            s_this = new VideoEncoder();
        return s_this;
    }

    public void setCallback(WirelessUSGFragment.VideoRecordingCallback callback) {
        this.callback = callback;
    }

    /**
     * Returns at once. Each call builds an independent EncodeTask with its own BitmapSlot, so a
     * second call does not wait for the first.
     */
    public void start(Context context, int frameCount, int width, int height) {
        EncodeTask task = new EncodeTask();
        task.setup(context, frameCount, width, height);
        // The thread-pool executor lets tasks run in parallel instead of queuing on AsyncTask's
        // default serial executor.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        android.util.Log.d("INFO", "end in start()");
    }

    private class EncodeTask extends AsyncTask<Void, Integer, Void> {
        private Context context;
        private int frameCount;
        private int width = -1;
        private int height = -1;
        private int bitrate = -1;
        private File outputFile;

        public void setup(Context context, int frameCount, int width, int height) {
            this.context = context;
            this.frameCount = frameCount;
            this.width = width;
            this.height = height;
            // The slot must exist before the worker and the UI thread synchronize on it, so setup
            // has to run before execute.
            bitmapSlot = new BitmapSlot();
        }

        /**
         * Runs on the UI thread before encoding and picks the folder. defaultPath is split on '/',
         * and each segment is created one level deeper below external storage, so "A/B" gives A
         * and then A/B. Without a defaultPath, the folder WirelessUSG is used.
         */
        @Override
        protected void onPreExecute() {
            String[] paths = null;
            File dir;
            if (WirelessUSGFragment.defaultPath != null && !WirelessUSGFragment.defaultPath.isEmpty()) {
                paths = WirelessUSGFragment.defaultPath.split("/");
            }
            if (paths != null) {
                dir = new File(Environment.getExternalStorageDirectory(), paths[0]);
                if (!dir.exists()) {
                    dir.mkdir();
                }
                for (int i = 1; i < paths.length; i++) {
                    String filePath = paths[i];
                    File f = null;
                    f = new File(dir.getPath(), filePath);
                    if (!f.exists()) {
                        f.mkdir();
                    }
                    dir = f;
                }
            } else {
                dir = new File(Environment.getExternalStorageDirectory(), "WirelessUSG");
                if (!dir.exists()) dir.mkdir();
            }

            String videoName = System.currentTimeMillis() + ".mp4";

            outputFile = new File(dir, videoName);
            try {
                // A failed createNewFile is only logged; the task still proceeds, and MediaMuxer
                // later opens the same path.
                outputFile.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
                android.util.Log.d("INFO", "file Generate Failed.");
            }
            android.util.Log.d("INFO", "file Generate Yet.");
        }

        /**
         * Called from doInBackground on the worker thread. The outcome is left in the encoded
         * field rather than returned.
         */
        protected Void encodeFrames(Void... params) {

            // With zero or negative frames no encoder or muxer is created, and onPostExecute
            // reports no video.
            if (frameCount <= 0) return null;
            runEncode();
            return null;
        }

        /**
         * Called from onPostExecute on the UI thread. The callback receives "DONE" on success and
         * null on failure.
         */
        protected void finish(Void aVoid) {
            // A video that failed to encode is not reported as saved.
            if (encoded) {
                WirelessUSGFragment.postVideoing(outputFile.getAbsolutePath());
            }
            if (VideoEncoder.this.callback != null) {
                VideoEncoder.this.callback.onVideoSaved(encoded ? "DONE" : null);
            }
        }

        /**
         * Runs on the UI thread for each publishProgress(i) from convertFrame and captures frame i
         * at the task's width and height. convertFrame publishes frame i only after taking frame
         * i-1, so the slot is empty here when frames arrive in order. While the wait loop waits,
         * the UI thread is blocked.
         */
        protected void pushFrame(Integer... values) {
            Bitmap bmp = callback.captureFrame(values[0], width, height);
            synchronized (bitmapSlot) {
                try {
                    while (bitmapSlot.hasBitmap()) {
                        android.util.Log.d("INFO", "wait for push.");
                        bitmapSlot.wait();
                    }
                    android.util.Log.d("INFO", "push " + values[0]);
                    bitmapSlot.put(bmp);
                    bitmapSlot.notifyAll();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            android.util.Log.d("INFO", " " + values[0]);
        }

        /**
         * One-bitmap handoff between the UI thread, which puts, and the worker, which takes. put
         * and take are not synchronized themselves, so callers must hold the slot's monitor, as
         * pushFrame and convertFrame do. wait and notifyAll on that same monitor order the two
         * sides.
         */
        public class BitmapSlot
        {
            private Bitmap mBitmap = null;

            /* Consume the image and clear the slot */
            public Bitmap take()
            {
                Bitmap bmp = mBitmap;
                mBitmap = null;
                return bmp;
            }

            /* Fill in the slot and make it non-empty */
            public void put(Bitmap bmp)
            {
                mBitmap = bmp;
            }

            /* Test if there is an image in the slot */
            synchronized public boolean hasBitmap()
            {
                return mBitmap != null;
            }
        }

        private static final String MIME_TYPE = "video/avc"; // H.264 Advanced Video
        private static final int FRAME_RATE = 10;           // 10fps
        private static final int I_FRAME_INTERVAL = 10; // 10 seconds between I-frames
        private MediaCodec encoder;
        private MediaMuxer muxer;
        private int trackIndex;
        private boolean muxerStarted;
        private File muxerFile = null;
        // Set once the whole video has been encoded and written.
        private boolean encoded;
        private BitmapSlot bitmapSlot;
        /**
         * Copied from frameCount in runEncode; feedFrames queues exactly this many frames before
         * end of stream.
         */
        private int totalFrames;

        /**
         * Lookup tables for gray pixels, indexed by the shared R=G=B level and filled once by
         * buildColorTables. Level 255 gives Y=((220*255+128)>>8)+16=235 with U=V=128, and level 0
         * gives Y=16. Gray therefore maps to Y 16..235 with neutral chroma.
         */
        protected int[] yLut = new int[256];
        protected int[] uLut = new int[256];
        protected int[] vLut = new int[256];
        protected boolean tablesReady = false;

        private void buildColorTables() {
            if (tablesReady) {
                return;
            }
            for (int i = 0; i < 256; i++) {
                // All three channels take the index, so each entry is the value for a gray pixel
                // at that level, using the same formulas as the per-pixel paths.
                int r = (0xff & (i >> 0));
                int g = (0xff & (i >> 0));
                int b = (0xff & (i >> 0));

                int y = ((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
                if (y < 0) y = 0;
                if (y > 255) y = 255;

                int u = ((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
                if (u < 0) u = 0;
                if (u > 255) u = 255;

                int v = ((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
                if (v < 0) v = 0;
                if (v > 255) v = 255;

                yLut[i] = y;
                uLut[i] = u;
                vLut[i] = v;
            }
            tablesReady = true;
        }

        /**
         * Runs on the worker. It publishes i so the UI thread captures frame i, waits until the
         * slot holds it, takes it and wakes the UI side. Pixels are walked using the task's width
         * and height, so the bitmap must be exactly width by height. A smaller or missing bitmap
         * throws, and feedFrames then zero-fills the frame.
         */
        private void convertFrame(int i, int encoderColorFormat, byte[] data) {
            // read bmp as an image and convert it to bytes

            publishProgress(i);
            Bitmap bmp1 = null;

            synchronized (bitmapSlot) {
                try {
                    while (!bitmapSlot.hasBitmap()) {
                        android.util.Log.d("INFO", "wait for pop.");
                        bitmapSlot.wait();
                    }
                    android.util.Log.d("INFO", "popBitmap: " + i);
                    bmp1 = bitmapSlot.take();
                    bitmapSlot.notifyAll();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            buildColorTables();
            android.util.Log.d("INFO", "Color Format: " + encoderColorFormat);
            android.util.Log.d("VVV", "mWidth: " + width + " mHeight: " + height);
            android.util.Log.d("VVV", "Bmp: " + bmp1.getWidth() + " x " + bmp1.getHeight());

            int[] argb = new int[bmp1.getWidth() * bmp1.getHeight()];

            bmp1.getPixels(argb, 0, bmp1.getWidth(), 0, 0, bmp1.getWidth(), bmp1.getHeight());

            if (encoderColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar) {
                encodeSemiPlanar(argb, width, height, data);
            } else if (encoderColorFormat == MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar) {
                encodePlanar(argb, width, height, data);
            }
        }

        /**
         * Fills a semi-planar frame: width*height Y bytes, then U,V pairs taken from the top-left
         * pixel of each 2x2 block. A 4x2 frame gives 8 Y bytes plus pairs from (0,0) and (2,0), 12
         * bytes in all, which equals width*height*3/2.
         */
        private void encodeSemiPlanar(int[] rgb, int width, int height, byte[] yuv420sp) {
            final int frameSize = width * height;

            int yIndex = 0;
            int uvIndex = frameSize;

            int R, G, B, Y, U, V;
            int index = 0;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // a is not used obviously
                    int a = (rgb[index] & 0xff000000) >> 24;
                    R = (rgb[index] & 0xff0000) >> 16;
                    G = (rgb[index] & 0xff00) >> 8;
                    B = (rgb[index] & 0xff) >> 0;

                    // Gray pixels read the tables instead of multiplying. Colored pixels use the
                    // same formulas with clamping to 0..255, so both paths yield identical bytes.
                    boolean noChroma = (R == G && G == B);

                    // well known RGB to YUV algorithm
                    if (noChroma) {
                        Y = yLut[R];
                    } else {
                        Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                        if (Y < 0) Y = 0;
                        if (Y > 255) Y = 255;
                    }

                    yuv420sp[yIndex++] = (byte) Y;

                    // Odd width/height will break last column/row
                    if (x % 2 == 0 && y % 2 == 0) {
                        if (noChroma) {
                            U = uLut[R];
                            V = vLut[R];
                        } else {
                            U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                            if (U < 0) U = 0;
                            if (U > 255) U = 255;

                            V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;
                            if (V < 0) V = 0;
                            if (V > 255) V = 255;
                        }

                        yuv420sp[uvIndex++] = (byte) U;
                        yuv420sp[uvIndex++] = (byte) V;
                    }

                    index++;
                }
            }
        }

        /**
         * Fills a planar frame: the Y plane, then a U plane of width*height/4 bytes starting at
         * frameSize, then the V plane. U comes from even columns of even rows, and V from even
         * columns of odd rows. For a 4x2 frame that is U from (0,0),(2,0) and V from (0,1),(2,1),
         * giving 8+2+2=12 bytes.
         */
        private void encodePlanar(int[] rgb, int width, int height, byte[] yuv420p) {
            final int frameSize = width * height;

            int yIndex = 0;
            int uIndex = frameSize;
            int vIndex = uIndex + (frameSize / 4);

            int R, G, B, Y, U, V;
            int index = 0;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // a is not used obviously
                    int a = (rgb[index] & 0xff000000) >> 24;
                    R = (rgb[index] & 0xff0000) >> 16;
                    G = (rgb[index] & 0xff00) >> 8;
                    B = (rgb[index] & 0xff) >> 0;

                    boolean noChroma = (R == G && G == B);

                    // well known RGB to YUV algorithm
                    if (noChroma) {
                        Y = yLut[R];
                    } else {
                        Y = ((66 * R + 129 * G + 25 * B + 128) >> 8) + 16;
                        if (Y < 0) Y = 0;
                        if (Y > 255) Y = 255;
                    }

                    yuv420p[yIndex++] = (byte) Y;
                    // Odd width/height will break last column/row
                    if (x % 2 == 0 && y % 2 == 0) {
                        // u sample on even rows
                        if (noChroma) {
                            U = uLut[R];
                        } else {
                            U = ((-38 * R - 74 * G + 112 * B + 128) >> 8) + 128;
                            if (U < 0 ) U = 0;
                            if (U > 255) U = 255;
                        }

                        yuv420p[uIndex++] = (byte) U;
                    } else {
                        // v sample on odd rows
                        if (x % 2 == 0) {
                            if (noChroma) {
                                V = vLut[R];
                            } else {
                                V = ((112 * R - 94 * G - 18 * B + 128) >> 8) + 128;
                                if (V < 0) V = 0;
                                if (V > 255) V = 255;
                            }

                            yuv420p[vIndex++] = (byte) V;
                        }
                    }

                    index++;
                }
            }
        }

        /**
         * At 10 fps, frame n is stamped 132 + n*100000 microseconds, so frame 0 is at 132 and
         * frame 1 at 100132. The 1000000L literal makes the product long, so large frame indexes
         * do not overflow int.
         */
        private long presentationTimeUs(int frameIndex) {
            return 132 + frameIndex * 1000000L / FRAME_RATE;
        }

        /**
         * Encodes all requested frames into the output file.
         */
        public void runEncode() {
            // reset total frames
            totalFrames = frameCount;
            // runCodec opens the muxer at muxerFile, so it is set from outputFile before the codec
            // starts.
            muxerFile = outputFile;
            // Two bits per pixel per second; for example, 640x480 gives 614400 bit/s.
            bitrate = width * height * 2;

            // encoded keeps its false default if runCodec throws, so finish reports failure.
            try {
                encoded = runCodec();
            } catch (Exception e) {
                e.printStackTrace();
                android.util.Log.d("INFO", "Ecode end.");
            }
        }

        /**
         * Runs in this order: find an H.264 encoder, pick a color format, configure and start the
         * encoder, open the muxer, then call feedFrames. Returns false when no encoder or muxer is
         * available. An IOException from codec creation escapes to runEncode.
         */
        @SuppressLint("InlinedApi")
        public boolean runCodec() throws IOException {
            status = -1;
            boolean isSemiPlanarYUV = true;

            try {
                MediaCodecInfo codecInfo = findEncoder(MIME_TYPE);
                if (codecInfo == null) {
                    android.util.Log.e("INFO", "Unable to find an appropriate codec for " + MIME_TYPE);

                    return false;
                }
                android.util.Log.d("INFO", "Found Codec: " + codecInfo.getName());

                int colorFormat;
                try {
                    colorFormat = selectColorFormat(codecInfo, MIME_TYPE);
                } catch (Exception e) {
                    // selectColorFormat throws when the encoder lists neither layout the frames
                    // are converted to; semi-planar is tried then.
                    colorFormat = MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar;
                }

                android.util.Log.d("INFO", "COLOR FORMAT: " + colorFormat);

                MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
                format.setInteger(MediaFormat.KEY_COLOR_FORMAT, colorFormat);
                format.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
                format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
                format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL);

                encoder = MediaCodec.createByCodecName(codecInfo.getName());
                encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                encoder.start();

                // The video track is added and the muxer started once the encoder
                // reports its output format.
                String outputPath = muxerFile.getAbsolutePath();
                // If the muxer can't be created no frame is encoded and no video is reported.
                try {
                    muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    return false;
                }

                // If stop or release in the finally block throws, this true is dropped and the
                // exception reaches runEncode, leaving encoded false.
                return feedFrames(encoder, colorFormat);
            } finally {
                // Stop and release always run, even after failure. stop throws if the codec or
                // muxer was never started; release still runs, and the exception escapes to
                // runEncode's catch.
                if (encoder != null) {
                    try {
                        encoder.stop();
                    } finally {
                        encoder.release();
                    }
                }

                if (muxer != null) {
                    try {
                        muxer.stop();
                    } finally {
                        muxer.release();
                    }
                }
            }
        }

        /**
         * Returns the first encoder in MediaCodecList order whose supported types match mime
         * ignoring case, or null when none does.
         */
        private MediaCodecInfo findEncoder(String mime) {
            int numCodecs = MediaCodecList.getCodecCount();

            for (int i = 0; i < numCodecs; i++) {
                MediaCodecInfo info = MediaCodecList.getCodecInfoAt(i);
                if (!info.isEncoder()) {
                    continue;
                }

                String[] types = info.getSupportedTypes();
                for (int j = 0; j < types.length; j++) {
                    if (types[j].equalsIgnoreCase(mime)) {
                        return info;
                    }
                }
            }
            return null;
        }

        private int selectColorFormat(MediaCodecInfo ci, String mime) {
            // pick the first color format that the frame conversion supports, throw if none
            int colorFormat = 0;
            MediaCodecInfo.CodecCapabilities capabilities = ci.getCapabilitiesForType(mime);
            // The codec's own list order decides: with [other, Planar, SemiPlanar] the result is
            // Planar.
            for (int i = 0; i < capabilities.colorFormats.length; i++) {
                colorFormat = capabilities.colorFormats[i];
                if (isSupportedColorFormat(colorFormat)) {
                    return colorFormat;
                }
            }

            throw new IllegalArgumentException("no planar or semi-planar color format for " + mime);
        }

        private int status;

        /**
         * Accepts only the two layouts that convertFrame can fill, keeping selectColorFormat in
         * step with encodePlanar and encodeSemiPlanar.
         */
        private boolean isSupportedColorFormat(int colorFormat) {
            switch (colorFormat) {
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Planar:
                case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar:
                    return true;
                default:
                    return false;
            }
        }

        /**
         * Feeds converted frames to the selected encoder. Stops when we
         * feed in "totalFrames" frames, then signals end of stream.
         * <p>
         * Always returns true.
         */

        @SuppressLint("InlinedApi")
        private boolean feedFrames(MediaCodec codec, int colorFormat) {
            // dequeueInputBuffer waits up to 10 ms, and a negative index just repeats the loop.
            // inputData below holds width*height*3/2 bytes, a Y plane plus two quarter-size chroma
            // planes (460800 for 640x480), and is reused for every frame.
            final int TIMEOUT_USEC = 10000;
            ByteBuffer[] codecInputBuffers = codec.getInputBuffers();
            MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

            // Advances only after an input buffer is queued, so frame i always carries
            // presentationTimeUs(i) even when a dequeue times out. With totalFrames 3, frames 0 to
            // 2 are queued and index 3 carries end of stream.
            int generateIndex = 0;

            // Buffer for a single frame of data.
            byte[] inputData = new byte[width * height * 3 / 2];

            boolean inputDone = false;

            while (!inputDone) {
                int inputBufIndex = codec.dequeueInputBuffer(TIMEOUT_USEC);
                if (inputBufIndex >= 0) {
                    long ptsUsec = presentationTimeUs(generateIndex);

                    // Once all frames are queued, the next free buffer carries end of stream, and
                    // drainEncoder(true) then polls until the encoder has emitted everything.
                    if (generateIndex >= totalFrames) {
                        // Send an empty frame with the end-of-stream flag set.
                        codec.queueInputBuffer(inputBufIndex, 0, 0, ptsUsec,
                                MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                        inputDone = true;

                        drainEncoder(true, bufferInfo);
                    } else {
                        // Convert the next bitmap and fill the buffer with inputData[].
                        try {
                            convertFrame(generateIndex, colorFormat, inputData);
                        } catch (Exception e) {
                            e.printStackTrace();
                            android.util.Log.i("INFO", "meet a different type of image");
                            // A failed conversion still queues an all-zero frame, so indexes and
                            // timestamps stay in step with totalFrames.
                            Arrays.fill(inputData, (byte) 0);
                        }

                        // Buffers come from the array fetched before the loop, indexed by the
                        // dequeued index; clear resets the position so put writes from offset 0.
                        ByteBuffer inputBuf = codecInputBuffers[inputBufIndex];
                        inputBuf.clear();
                        inputBuf.put(inputData);

                        codec.queueInputBuffer(inputBufIndex, 0, inputData.length, ptsUsec, 0);
                        // Draining after each frame returns output buffers to the codec so it can
                        // keep accepting input.
                        drainEncoder(false, bufferInfo);
                    }
                    generateIndex++;
                }
            }

            return true;
        }

        /**
         * Moves encoded output into the muxer. With endOfStream false, it returns as soon as no
         * output is ready. With true, it keeps polling through timeouts until a buffer flagged end
         * of stream comes out.
         */
        private void drainEncoder(boolean endOfStream, MediaCodec.BufferInfo bufferInfo) {
            final int TIMEOUT_USEC = 10000;

            if (endOfStream) {
                try {
                    // End of stream is carried by the flagged input buffer that feedFrames queued
                    // before this call.
                    encoder.signalEndOfInputStream();
                } catch (Exception e) {
                    // no input surface is used, so this may throw
                }
            }

            ByteBuffer[] encoderOutputBuffers = encoder.getOutputBuffers();

            while (true) {
                int encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, TIMEOUT_USEC);
                if (encoderStatus == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    // no output available yet
                    if (!endOfStream) {
                        break;      // out of while
                    }
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    // not expected for an encoder
                    encoderOutputBuffers = encoder.getOutputBuffers();
                } else if (encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The track is added and the muxer started on the first format change. A
                    // second change throws, which ends as a failed video in runEncode.
                    if (muxerStarted) {
                        throw new RuntimeException("format changed twice");
                    }

                    MediaFormat newFormat = encoder.getOutputFormat();

                    trackIndex = muxer.addTrack(newFormat);
                    muxer.start();
                    muxerStarted = true;
                } else if (encoderStatus < 0) {
                    // let's ignore it
                } else {
                    ByteBuffer encodedData = encoderOutputBuffers[encoderStatus];

                    if (encodedData == null) {
                        throw new RuntimeException("encoderOutputBuffer " + encoderStatus + " was null");
                    }

                    // Codec-config data is kept out of the sample stream by zeroing its size; the
                    // muxer gets it through the track format added earlier.
                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        bufferInfo.size = 0;
                    }

                    // A data buffer that arrives before the format change throws, since
                    // writeSampleData needs a started muxer.
                    if (bufferInfo.size != 0) {
                        if (!muxerStarted) {
                            throw new RuntimeException("muxer hasn't started");
                        }

                        // adjust the ByteBuffer values to match BufferInfo
                        encodedData.position(bufferInfo.offset);
                        // Position and limit bound the buffer to the valid bytes that
                        // writeSampleData reads.
                        encodedData.limit(bufferInfo.offset + bufferInfo.size);
                        try {
                            // A write failure is only logged, and the buffer is still released
                            // below.
                            muxer.writeSampleData(trackIndex, encodedData, bufferInfo);
                        } catch (Exception e) {
                            android.util.Log.i("INFO", "Too many frames");
                        }
                    }

                    // Every dequeued output buffer must go back to the codec, or the encoder runs
                    // out of output buffers.
                    encoder.releaseOutputBuffer(encoderStatus, false);

                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;      // out of while
                    }
                }
            }
        }

        /**
         * AsyncTask calls this on a worker thread, while onProgressUpdate and onPostExecute run on
         * the UI thread, which is why frames pass through the slot.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            encodeFrames(voids);
            return null;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            pushFrame(values);
        }


        @Override
        protected void onPostExecute(Void aVoid) {
            finish(aVoid);
        }
    }
}
