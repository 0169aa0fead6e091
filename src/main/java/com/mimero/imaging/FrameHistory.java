/*
 * Keeps one shared, bounded list of single image lines taken from frames, and turns that list into
 * a waterfall. addSnapshot copies one line out of a frame and appends it. buildSnapshot adds the
 * stored lines, oldest first, to a new Waterfall.
 */
package com.mimero.imaging;

import java.util.ArrayList;
import java.util.Date;

public class FrameHistory {

    protected static FrameHistory instance = new FrameHistory();

    protected ArrayList<WaterfallFrame.Line> history = new ArrayList<WaterfallFrame.Line>();

    public static FrameHistory getInstance() {
        return instance;
    }

    public void clearHistory() {
        history.clear();
    }

    public void addSnapshot(Frame frame, int line) {
        WaterfallFrame.Line betaLine = null;

        if (line < 0) {
            line = 0;
        } else if (line >= frame.settings.imaging.lineCount - 1) {
            line = frame.settings.imaging.lineCount - 1;
        }
        int sampleCount = frame.settings.imaging.sampleCount;
        byte linedata[] = new byte[sampleCount];
        // Frame data is laid out line by line, sampleCount bytes per line.
        int index = line * sampleCount;
        System.arraycopy(frame.data, index, linedata, 0, sampleCount);
        Date date = frame.timestamp;
        betaLine = new WaterfallFrame.Line(linedata, line, date);
        history.add(betaLine);
        // The list is capped at 100 lines by dropping the oldest entry at index 0.
        if (history.size() > 100) {
            //remove oldest line
            history.remove(0);
        }
    }

    public WaterfallFrame.Waterfall buildSnapshot() {
        WaterfallFrame.Waterfall snapshot = new WaterfallFrame.Waterfall();

        for (int i = 0; i < history.size(); i++) {
            snapshot.addLine(history.get(i));
        }
        return snapshot;
    }

}
