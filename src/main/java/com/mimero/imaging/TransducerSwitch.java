/*
 * Scan settings that wrap two transducer setting sets and present whichever is active.
 * switchTransducer picks primary or secondary and copies its shared fields here. Nearly every
 * other method forwards to active, so results follow the last switch. ProbeFrame calls
 * switchTransducer when an incoming frame's flag changes.
 */
package com.mimero.imaging;

import android.util.Log;

public class TransducerSwitch extends ImagingParams {
    /**
     * Target 0 selects primary, and any other target selects secondary. active is the set all
     * overrides forward to.
     */
    protected ImagingParams primary;
    protected ImagingParams secondary;
    protected ImagingParams active;

    private int transducerIndex;

    protected TransducerSwitch() {

    }

    public TransducerSwitch(String json) {
        super(json);
    }

    /**
     * If the chosen set is null, active becomes null and the inherited fields keep their previous
     * values. Copying the fields lets code that reads imaging or data directly, such as
     * ImageRenderer or ProbeFrame, see the active set.
     */
    public void switchTransducer(int target) {
        Log.e("TTTT", "switchTransducer: " + target);
        transducerIndex = target;
        if ( target == 0 )
            active = primary;
        else
            active = secondary;
        if ( active != null) {
			imaging = active.imaging;
			focus = active.focus;
			data = active.data;
			examNote = active.examNote;
			examSettings = active.examSettings;
		}
    }

    /**
     * Uses the active set's key, so caches keyed by getKey keep separate entries per transducer.
     * Before a transducer is chosen, it falls back to this object's own key.
     */
    @Override
    public String getKey() {

        String s = super.getKey();

        if (active != null)
            s = active.getKey();

        return s;
    }

    @Override
    public FrameBuffer createLineBuffer() {
        return active.createLineBuffer();
    }

    @Override
    public BeamProfile createColorMapper() {
        return active.createColorMapper();
    }

    @Override
    public ImageProcessor createFrameSource() {
        return active.createFrameSource();
    }

	/**
	 * active's frame must be an ImagingController. The new ProbeFrame takes over that frame's
	 * parts but holds this switch as its scan, so a later switch can reach switchTransducer. Its
	 * position starts at the active set's middle line.
	 */
	@Override
    public ScanFrame createFrame() {
        ProbeFrame frame = new ProbeFrame();
        ImagingController baseFrame = (ImagingController)active.createFrame();
        frame.buffer = baseFrame.buffer;
        frame.postProcessor = baseFrame.postProcessor;
        frame.beamProfile = baseFrame.beamProfile;
        frame.commands = baseFrame.commands;
		frame.setEnhanceMode(baseFrame.getEnhanceMode());
        frame.scan = this;
        frame.setPosition(active.imaging.lineCount / 2);

        return frame;
    }

    /**
     * The getters below read only from active. In this class active is set only by
     * switchTransducer, so a switch must come before any of them is called.
     */
    @Override
    public int getLineCount() {
        return active.getLineCount();
    }

    @Override
    public float getLineValue(int high2) {
        return active.getLineValue(high2);
    }

    @Override
    public int getTotalSamples() {
        return active.getTotalSamples();
    }

    @Override
    public int getStepCount() {
        return active.getStepCount();
    }


    @Override
    public int getStepValue(int index) {
        return active.getStepValue(index);
    }


    @Override
    public float getFocusFactor() {
        return active.getFocusFactor();
    }

    @Override
    public int getDepthCount() {
        return active.getDepthCount();
    }

    @Override
    public int getDepthValue(int depthIndex) {
        return active.getDepthValue(depthIndex);
    }

    @Override
    public int getStartLine() {
        return active.getStartLine();
    }

    @Override
    public int getEndLine() {
        return active.getEndLine();
    }

    @Override
    public int getMaxLineIndex() {
        return active.getMaxLineIndex();
    }

    @Override
    public int getFieldCount() {
        return active.getFieldCount();
    }

    @Override
    public float getFieldValue(int index) {
        return active.getFieldValue(index);
    }

    @Override
    public int getWindowCount() {
        return active.getWindowCount();
    }

    @Override
    public int getWindowValue(int index) {
        return active.getWindowValue(index);
    }

    @Override
    public int getRangeLimit() {
        return active.getRangeLimit();
    }

    @Override
    public int getSteerValue(int index) {
        return active.getSteerValue(index);
    }

    @Override
    public float getScaleFactor() {
        return active.getScaleFactor();
    }

    @Override
    public int getSampleMax() {
        return active.getSampleMax();
    }

    @Override
    public int getSampleValue(int index) {
        return active.getSampleValue(index);
    }

    @Override
    public int getBcStartPoint() {
        return active.getBcStartPoint();
    }

    @Override
    public int getBcVolume() {
        return active.getBcVolume();
    }

    @Override
    public int getBcLineStart() {
        return active.getBcLineStart();
    }

    @Override
    public int getBcLineEnd() {
        return active.getBcLineEnd();
    }

    @Override
    public int getBcFocusPos() {
        return active.getBcFocusPos();
    }

    @Override
    public int getBcGain() {
        return active.getBcGain();
    }

    @Override
    public int getBcSteerIndex() {
        return active.getBcSteerIndex();
    }

    @Override
    public int getBcPrfIndex() {
        return active.getBcPrfIndex();
    }

    @Override
    public int getBcWfIndex() {
        return active.getBcWfIndex();
    }

    @Override
    public int getBdStartPoint() {
        return active.getBdStartPoint();
    }

    @Override
    public int getBdVolumeIndex() {
        return active.getBdVolumeIndex();
    }

    @Override
    public int getBdLinePos() {
        return active.getBdLinePos();
    }

    @Override
    public int getBdAngle() {
        return active.getBdAngle();
    }

    @Override
    public int getBdDynamicRange() {
        return active.getBdDynamicRange();
    }

    @Override
    public int getBdFocusPos() {
        return active.getBdFocusPos();
    }

    @Override
    public int getBdGain() {
        return active.getBdGain();
    }

    @Override
    public int getBdSteerIndex() {
        return active.getBdSteerIndex();
    }

    @Override
    public int getBdPrfIndex() {
        return active.getBdPrfIndex();
    }

    /**
     * The setters below write only to the active set; the other set keeps its values until it is
     * switched in.
     */
    @Override
    public void setBcStartPoint(int value) {
        active.setBcStartPoint(value);
    }

    @Override
    public void setBcVolume(int value) {
        active.setBcVolume(value);
    }

    @Override
    public void setBcLineStart(int value) {
         active.setBcLineStart(value);
    }

    @Override
    public void setBcLineEnd(int value) {
        active.setBcLineEnd(value);
    }

    @Override
    public void setBcFocusPos(int value) {
        active.setBcFocusPos(value);
    }

    @Override
    public void setBcGain(int value) {
          active.setBcGain(value);
    }

    /**
     * This forwards to setBcSteerIndex of the active transducer.
     */
    @Override
    public void setBcSteerIndex(int value) {
          active.setBcSteerIndex(value);
    }

    @Override
    public void setBcPrfIndex(int value) {
          active.setBcPrfIndex(value);
    }

    @Override
    public void setBcWfIndex(int value) {
          active.setBcWfIndex(value);
    }

    @Override
    public void setBdStartPoint(int value) {
        active.setBdStartPoint(value);
    }

    @Override
    public void setBdVolumeIndex(int value) {
          active.setBdVolumeIndex(value);
    }

    @Override
    public void setBdAngle(int value) {
          active.setBdAngle(value);
    }

    @Override
    public void setBdDynamicRange(int value) {
          active.setBdDynamicRange(value);
    }

    @Override
    public void setBdFocusPos(int value) {
        active.setBdFocusPos(value);
    }

    @Override
    public void setBdGain(int value) {
          active.setBdGain(value);
    }

    @Override
    public void setBdLinePos(int value) {
          active.setBdLinePos(value);
    }

    @Override
    public void setBdSteerIndex(int value) {
          active.setBdSteerIndex(value);
    }

    @Override
    public void setBdPrfIndex(int value) {
          active.setBdPrfIndex(value);
    }

    /**
     * Even byte decoding such as lowNibble follows the active transducer.
     */
    @Override
    public float getSteerAngle(int high2) {
        return active.getSteerAngle(high2);
    }

    @Override
    public int lowNibble(byte value) {
        return active.lowNibble(value);
    }

    @Override
    public int getAngleCount() {
        return active.getAngleCount();
    }

    @Override
    public int getRadialCount() {
        return active.getRadialCount();
    }

    @Override
    public float getBeamValue(int startLine, int endLine) {
        return active.getBeamValue(startLine, endLine);
    }

    @Override
    public boolean isHarmonicOn() {
        return active.isHarmonicOn();
    }

    @Override
    public int getDynRange() {
        return active.getDynRange();
    }

    @Override
    public int getFocusPos() {
        return active.getFocusPos();
    }

    @Override
    public boolean isAdaptive() {
        return active.isAdaptive();
    }

    /**
     * Harmonic, dynamic range and focus changes go to the active set. ProbeFrame's harmonic checks
     * read data, which switchTransducer copied from that same set.
     */
    @Override
    public void setHarmonicValue(boolean value) {
        active.setHarmonicValue(value);
    }

    @Override
    public void setDynRangeValue(int value) {
          active.setDynRangeValue(value);
    }

    @Override
    public void setFocusValue(int value) {
          active.setFocusValue(value);
    }

    @Override
    public void setAutoFocus(boolean value) {
          active.setAutoFocus(value);
    }

    /**
     * Exam notes are stored and read on the active set, so each transducer keeps its own notes.
     */
    @Override
    public void setExamNote(String key, String note) {
          active.setExamNote(key, note);
    }

    @Override
    public String getExamNote(String key) {
          return active.getExamNote(key);
    }

    /**
     * Pixel size and angle come from the active set, so measurements change with the transducer.
     */
    @Override
    public float getPixelSize() {
        return active.getPixelSize();
    }

    @Override
    public float getAngle() {
        return active.getAngle();
    }
}
