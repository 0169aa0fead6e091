package com.mimero.imaging;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Examination with a transmit focus table and the stored B-mode image settings (harmonic, dynamic
 * range, focus, enhancement, curve) that ImageSettings replays when it becomes active.
 */
public class BaseMode extends Examination {
	// transmit focus table
	public class Focus implements Serializable {
		public int steerMode;
		public int count;
		public float[][] positions = new float[4][4];
		public int altCount;
		public float[][] altPositions = new float[4][4];
		public int steerCount;
		public int[] steerAngles = new int[4];
		public float frequency, altFrequency;
	}

	public Focus focus = new Focus();

	protected boolean harmonicOn;
	protected int dynRange, focusPos, enhanceLevel;
	protected int[] curve = new int[8];
	protected boolean adaptive;

	protected BaseMode() {
	}

	/**
	 * Loads the stored settings under keys built from presetName, such as presetName + "_DR" with
	 * default 80. Focus and enhancement default to 2, the eight curve points to 0, and harmonic to
	 * off.
	 */
	public BaseMode(String name) {
		super(name);
		Preferences pref = Preferences.getInstance(null);
		harmonicOn = pref.getBoolean(presetName + "_HARMONIC", false);
		dynRange = pref.getInt(presetName + "_DR", 80);
		focusPos = pref.getInt(presetName + "_FOCUS", 2);
		enhanceLevel = pref.getInt(presetName + "_ENH", 2);
		for (int i = 0; i < 8; i++) {
			curve[i] = pref.getInt(presetName + "_CURVE" + i, 0);
		}
	}

	@Override
	public boolean supportsSpectral() {
		return true;
	}

	@Override
	public ScanFrame createFrame() {
		ImageSettings frame = new ImageSettings();
		frame.buffer = new FrameBuffer(imaging.lineCount, 0);
		frame.scan = this;
		frame.setPosition(imaging.lineCount / 2);
		return frame;
	}

	public boolean isHarmonicOn() {
		return harmonicOn;
	}

	/**
	 * Each setter updates the field and writes the same key the constructor reads, so a new
	 * BaseMode for this preset starts with the stored value.
	 */
	public void setHarmonicValue(boolean on) {
		harmonicOn = on;
		Preferences.getInstance(null).putBoolean(presetName + "_HARMONIC", on);
	}

	public int getDynRange() {
		return dynRange;
	}

	public void setDynRangeValue(int value) {
		dynRange = value;
		Preferences.getInstance(null).putInt(presetName + "_DR", value);
	}

	public int getFocusPos() {
		return focusPos;
	}

	public void setFocusValue(int value) {
		focusPos = value;
		Preferences.getInstance(null).putInt(presetName + "_FOCUS", value);
	}

	public int getEnhanceLevel() {
		return enhanceLevel;
	}

	public void setEnhanceValue(int value) {
		enhanceLevel = value;
		Preferences.getInstance(null).putInt(presetName + "_ENH", value);
	}

	public int getCurveValue(int index) {
		return curve[index];
	}

	/**
	 * index must be 0..7. Any other index throws before anything is stored.
	 */
	public void setCurveValue(int value, int index) {
		curve[index] = value;
		Preferences.getInstance(null).putInt(presetName + "_CURVE" + index, value);
	}

	public boolean isAdaptive() {
		return adaptive;
	}

	/**
	 * Not persisted, unlike the other settings: every new instance starts with adaptive off.
	 */
	public void setAutoFocus(boolean on) {
		adaptive = on;
	}

	/**
	 * Focus rows (one per focus position) and zones per row, for the nearest-row search.
	 */
	public int getAngleCount() {
		return 4;
	}

	public int getRadialCount() {
		return focus.count;
	}

	public float getBeamValue(int row, int zone) {
		return focus.positions[row][zone];
	}

	public int getDepthLimit(int i) {
		return focus.steerAngles[i];
	}

	/**
	 * Focal depths in mm of one focus row, from the harmonic table when harmonic is on.
	 */
	public float[] getProfile(boolean harmonic, int row) {
		// Copies the first count (or altCount) entries of the row. A count of 0 gives an empty
		// array, and a count above 4 pads with zeros; row must be 0..3.
		if (harmonic) {
			return Arrays.copyOf(focus.altPositions[row], focus.altCount);
		}
		return Arrays.copyOf(focus.positions[row], focus.count);
	}

	public float getBiopsyPosition(byte idx) {
		return focus.steerAngles[idx];
	}

	/**
	 * Line spacing in mm (linear width over line count) and the steer step in radians.
	 */
	public float getPixelSize() {
		return imaging.offset / imaging.lineCount;
	}

	public float getAngle() {
		// steerAngles[1] is in degrees; e.g. 10 gives about 0.1745 rad.
		return (float) Math.toRadians(focus.steerAngles[1]);
	}
}
