/*
 * Turns a source Frame into a waterfall view: fromSource copies the source's fields into a new
 * WaterfallFrame, or into a SpectrumFrame when the source is ready, records the source in the
 * shared FrameHistory, and attaches the Waterfall that history builds. A Waterfall holds at most
 * 100 byte lines and renders them as a 100-by-512 grayscale bitmap with one column per line. Every
 * WaterfallFrame reports itself marked, so passing one back into fromSource returns it unchanged.
 */
package com.mimero.imaging;

import android.graphics.Bitmap;
import android.util.Log;

import java.util.ArrayList;
import java.util.Date;

public class WaterfallFrame extends Frame {
    public static class Waterfall {
        protected ArrayList<Line> lines;

        public Waterfall () {
            lines = new ArrayList<Line>();
        }
        public void addLine(Line line) {
            // Appending and then trimming keeps at most 100 lines, oldest first; the 101st add
            // drops index 0.
            lines.add(line);
            if (lines.size() > 100)
                lines.remove(0);
        }

        public ArrayList<Line> getFrames() {
            return lines;
        }

        public Date getFrameTime(int row) {
            // Rows are numbered so the newest line is row 100. With 40 lines, startId is 61: row
            // 61 gives lines.get(0), row 100 gives lines.get(39), and rows below 61 return null.
            int startId = 100 - lines.size() + 1;
            if (row < startId)
                return null;
            return lines.get(row - startId).getTimestamp();
        }
        public Bitmap getBitmap() {
            int[] imageData = new int[100 * 512];
            int startX = 0;
            // Fewer than 100 lines are right-aligned. With 40 lines, startX is 60, so columns 0 to
            // 59 stay 0 (fully transparent) and column 99 holds the newest line.
            if (lines.size() < 100)
                startX = 100 - lines.size();
            Log.d("TTT", "StartX: " + startX);
            for (int i = startX; i < 100; i++) {
                byte[] data = lines.get(i - startX).getData();
                for (int j = 0; j < 512; j++) {
                    // Byte j of a line goes to row j of column i in the 100-wide bitmap, so every
                    // line needs at least 512 bytes.
                    int index = j * 100 + i;
                    int value = (data[j] & 0xFF);
                    // Copies the byte into red, green and blue with full alpha; for example, 0x80
                    // becomes 0xFF808080.
                    int color = 0xFF000000 | (value << 16) | (value << 8) | value;
                    imageData[index] = color;
                }
            }
            return Bitmap.createBitmap(imageData, 100, 512, Bitmap.Config.ARGB_8888);
        }
    }

    public static class Line {
        protected byte[] data;
        protected Date timestamp;
        protected int channelIndex;


        public Line(byte[] data, int channelIndex, Date timestamp) {
            this.timestamp = timestamp;
            this.channelIndex = channelIndex;
            this.data = data;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public byte[] getData() {
            return data;
        }

    }
    public int index;
    public Waterfall waterfall;

    @Override
    public boolean isMarked() {
        return true;
    }

    public static WaterfallFrame fromSource(Frame source, int index) {
        if (source == null)
            return null;
        if (source.isMarked())
            return (WaterfallFrame)source;
        if (source.isFrozen() || source.isPaused() || source.isMirrored())
            return null;
        WaterfallFrame target = null;
        if (!source.isReady())
            target = new WaterfallFrame();
        else
            target = new SpectrumFrame();

        target.timestamp = source.timestamp;
        target.settings = source.settings;
        // Fields are assigned by reference, so target and source share the same data object.
        target.data = source.data;
        target.rows = source.rows;
        target.columns = source.columns;
        target.index = index;
        FrameHistory frameHistory = FrameHistory.getInstance();
        frameHistory.addSnapshot(source, index);
        target.waterfall = frameHistory.buildSnapshot();
        if (source.isReady()) {
            SpectrumFrame spectrumFrame = (SpectrumFrame)target;
            // A ready source is assumed to be a ImageFrame; any other ready Frame throws
            // ClassCastException here.
            ImageFrame scanFrame = (ImageFrame)source;
            spectrumFrame.smoothing = scanFrame.harmonic;
            spectrumFrame.minValue = scanFrame.dynamicRange;
            spectrumFrame.channel = scanFrame.focusPosition;
            spectrumFrame.binCount = scanFrame.enhLevel;
        }
        return target;
    }
}
