/*
 * Base class for a scan frame. It holds the buffer, listener, scan settings, line position and
 * state, and its hooks for data, gain, depth and freezing do nothing by default. Subclasses
 * override the hooks they need; ScanConnection calls handleData, handleFrame and getLineData.
 */
package com.mimero.imaging;

import java.io.Serializable;

import org.json.JSONObject;

public class ScanFrame implements Serializable {
    public FrameBuffer buffer;
    public ConnectionManager listener;
    public Examination scan;
    protected int position = 0;
    protected int state = 0;

    public void setActive(boolean active) {
        if ( listener != null)
            listener.notifyRunning(active);
    }

    public void handleData(byte[] buffer) {

    }

    public void handleFrame(byte[] data) {

    }

    /**
     * Returns null when both arrays are null or empty; otherwise it returns resp followed by
     * transducer, e.g. 3 bytes + 4 bytes gives 7.
     */
    protected static byte[] concat(byte[] resp, byte[] transducer) {

			int length = 0;
			if ( resp != null )
				length += resp.length;
			if ( transducer != null)
				length += transducer.length;

			if ( length <= 0)
				return null;

			byte[] result = new byte[length];

			length = 0;

			if ( resp != null ) {
				System.arraycopy(resp, 0, result, 0, resp.length);
				length += resp.length;
			}

			if ( transducer != null)
				System.arraycopy(transducer, 0, result, length, transducer.length);

			return result;
	}

	public byte[] getLineData(int frameNumber) {
        return null;
    }

    public void prepare() {

    }

    public void release() {
    }

    public void setChannel(int channel) {

    }

    public void reset() {

    }

    public void setFrozen(boolean freeze) {

    }

    public boolean isEnabled() {
        return false;
    }

    public void increaseGain() {
        
    }

    public void decreaseGain() {
    }

    public void setGain(int value) {
        
    }

    public int getGain() {
        return 30;
    }

    public void increaseDepth() {
        
    }

    public void decreaseDepth() {
        
    }

    public void setDepth(int depth) {
        
    }

    public int getDepthCount() {
        return 0;
    }

    /**
     * Needs scan to be set and clamps the value to 0..lineCount-1, e.g. with 128 lines, -5 gives 0
     * and 200 gives 127.
     */
    public void setPosition(int value) {
        if ( value < 0)
            position = 0;
        else if ( value >= scan.imaging.lineCount )
            position = scan.imaging.lineCount - 1;
        else
            position = value;
    }

    public int getPosition() {
        return position;
    }

    /**
     * Acts only on a real change; frame history is cleared when leaving state 1.
     */
    public void setState(int value) {
        if ( state != value ) {

            if ( state == 1 )
                FrameHistory.getInstance().clearHistory();

            state = value;
        }
    }

    public int getState() {
        return state;
    }

    public void loadSettings(JSONObject settings) {

    }
}
