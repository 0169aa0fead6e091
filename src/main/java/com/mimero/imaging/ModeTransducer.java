/*
 * Scan settings with an extra integer mode. The mode is part of getKey, so renderer caches keep
 * separate converters per mode, and FlagFrame sets it from incoming frames.
 */
package com.mimero.imaging;

public class ModeTransducer extends BaseMode {

    public int mode = 0;

    protected ModeTransducer() {

    }

    public ModeTransducer(String json) {
        super(json);
    }

    @Override
    public String getKey() {
        String s = super.getKey();

        return s +"_"+mode;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

	/**
	 * The frame starts centered on the middle line and holds this object as its scan, which lets
	 * FlagFrame cast it back.
	 */
	@Override
    public ScanFrame createFrame() {
        FlagFrame frame = new FlagFrame();
        frame.buffer = new FrameBuffer(imaging.lineCount, 0);
        frame.scan = this;
        frame.setPosition(imaging.lineCount / 2);

        return frame;
    }
}
