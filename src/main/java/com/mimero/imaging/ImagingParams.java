/*
 * Holds a preset's persisted settings for the two parameter groups the controller sends, Bc for
 * its ConfigPacket side and Bd for its ControlPacket side, plus the Data tables the controller
 * searches. initLayout loads each value from Preferences under a key built from presetName, with
 * defaults for absent keys, and every setter updates its field and stores it at once, so setActive
 * in the controller can replay the last values. createFrame builds an ImagingController wired to
 * this instance with its buffer, post processor and frame source.
 */
package com.mimero.imaging;

public class ImagingParams extends BaseMode {

	/**
	 * Counts in a new Data start at 0, so table searches return index 0 until they are set.
	 */
	public Data data = new Data();

	/**
	 * Bc fields mirror the decoder parameters: start point and volume from setScanWindow, line
	 * start and end from setSampleRange, and so on.
	 */
	protected int colorBcStartPoint;
	protected int colorBcVolume;
	protected int colorBcLineStart;
	protected int colorBcLineEnd;
	protected int colorBcFocusPos;
	protected int colorBcGain;
	protected int colorBcSteerIndex;
	protected int colorBcPrfIndex;
	protected int colorBcWfIndex;

	protected ImagingParams() {
	}

	public ImagingParams(String name) {
		super(name);
	}

	/**
	 * Loads the stored values, with defaults for keys that are absent.
	 */
	@Override
	protected void initLayout() {
		Preferences prefs = Preferences.getInstance(null);
		// Defaults apply only when a key is absent; the line range 34..94 spans 61 lines, which
		// setSampleRange accepts.
		this.colorBcStartPoint = prefs.getInt(bcStartPointKey(), 80);
		this.colorBcVolume = prefs.getInt(bcVolumeKey(), 256);
		this.colorBcLineStart = prefs.getInt(bcLineStartKey(), 34);
		this.colorBcLineEnd = prefs.getInt(bcLineEndKey(), 94);
		this.colorBcFocusPos = prefs.getInt(bcFocusPosKey(), 3);
		this.colorBcGain = prefs.getInt(bcGainKey(), 80);
		this.colorBcSteerIndex = prefs.getInt(bcSteerIndexKey(), 0);
		this.colorBcPrfIndex = prefs.getInt(bcPrfIndexKey(), 0);
		this.colorBcWfIndex = prefs.getInt(bcWfIndexKey(), 5);
		
		this.colorBdStartPoint = prefs.getInt(bdStartPointKey(), 50);
		this.colorBdVolumeIndex = prefs.getInt(bdVolumeIndexKey(), 0);
		this.colorBdLinePos = prefs.getInt(bdLinePosKey(), 64);
		this.colorBdSteerIndex = prefs.getInt(bdSteerIndexKey(), 0);
		this.colorBdGain = prefs.getInt(bdGainKey(), 80);
		this.colorBdAngle = prefs.getInt(bdAngleKey(), 0);
		this.colorBdFocusPos = prefs.getInt(bdFocusPosKey(), 2);
		this.colorBdDynamicRange = prefs.getInt(bdDynamicRangeKey(), 60);
		this.colorBdPrfIndex = prefs.getInt(bdPrfIndexKey(), 0);
	}
	
	/**
	 * Keys are prefixed with presetName, so presets named A and B store separately, e.g.
	 * A_COLOR_BC_GAIN.
	 */
	protected String bcStartPointKey() { return presetName + "_COLOR_BC_START_POINT"; }
	protected String bcVolumeKey() { return presetName + "_COLOR_BC_VOLUME"; }
	protected String bcLineStartKey() { return presetName + "_COLOR_BC_LINE_START"; }
	protected String bcLineEndKey() { return presetName + "_COLOR_BC_LINE_END"; }
	protected String bcFocusPosKey() { return presetName + "_COLOR_BC_FOCUS_POS"; }
	protected String bcGainKey() { return presetName + "_COLOR_BC_GAIN"; }
	protected String bcSteerIndexKey() { return presetName + "_COLOR_BC_STEER_INDEX"; }
	protected String bcPrfIndexKey() { return presetName + "_COLOR_BC_PRF_INDEX"; }
	protected String bcWfIndexKey() { return presetName + "_COLOR_BC_WF_INDEX"; }
	
	public int getBcStartPoint() { return colorBcStartPoint; }
	public int getBcVolume() { return colorBcVolume; }
	public int getBcLineStart() { return colorBcLineStart; }
	public int getBcLineEnd() { return colorBcLineEnd; }
	public int getBcFocusPos() { return colorBcFocusPos; }
	public int getBcGain() { return colorBcGain; }
	public int getBcSteerIndex() { return colorBcSteerIndex; }
	public int getBcPrfIndex() { return colorBcPrfIndex; }
	public int getBcWfIndex(){ return colorBcWfIndex; }
	
	/**
	 * Every setter writes to Preferences on each call, including the repeated writes made during
	 * the controller's setActive replay.
	 */
	public void setBcStartPoint(int startPos) {
		colorBcStartPoint = startPos;
		Preferences.getInstance(null).putInt(bcStartPointKey(), colorBcStartPoint);
	}
	public void setBcVolume(int volume) {
		colorBcVolume = volume;
		Preferences.getInstance(null).putInt(bcVolumeKey(), colorBcVolume);
	}
	public void setBcLineStart(int lineStart) {
		colorBcLineStart = lineStart;
		Preferences.getInstance(null).putInt(bcLineStartKey(), colorBcLineStart);
	}
	public void setBcLineEnd(int lineEnd) {
		colorBcLineEnd = lineEnd;
		Preferences.getInstance(null).putInt(bcLineEndKey(), colorBcLineEnd);
	}
	public void setBcFocusPos(int focusPos) {
		colorBcFocusPos = focusPos;
		Preferences.getInstance(null).putInt(bcFocusPosKey(), colorBcFocusPos);
	}
	public void setBcGain(int gain) {
		colorBcGain = gain;
		Preferences.getInstance(null).putInt(bcGainKey(), colorBcGain);
	}
	public void setBcSteerIndex(int steerIndex) {
		colorBcSteerIndex = steerIndex;
		Preferences.getInstance(null).putInt(bcSteerIndexKey(), colorBcSteerIndex);
	}
	public void setBcPrfIndex(int prfIndex) {
		colorBcPrfIndex = prfIndex;
		Preferences.getInstance(null).putInt(bcPrfIndexKey(), colorBcPrfIndex);
	}
	public void setBcWfIndex(int wfIndex) {
		colorBcWfIndex = wfIndex;
		Preferences.getInstance(null).putInt(bcWfIndexKey(), colorBcWfIndex);
	}
	
	/**
	 * Bd fields mirror the dynCommands parameters sent by setDepth2, setLineSelect and the other
	 * dynamic setters.
	 */
	protected int colorBdStartPoint;
	protected int colorBdVolumeIndex;
	protected int colorBdLinePos;
	protected int colorBdSteerIndex;
	protected int colorBdGain;
	protected int colorBdAngle;
	protected int colorBdFocusPos;
	protected int colorBdDynamicRange;
	protected int colorBdPrfIndex;

	protected String bdStartPointKey() { return presetName + "_COLOR_BD_START_POINT"; }
	protected String bdVolumeIndexKey() { return presetName + "_COLOR_BD_VOLUME_INDEX"; }
	protected String bdLinePosKey() { return presetName + "_COLOR_BD_LINE_POS"; }
	protected String bdSteerIndexKey() { return presetName + "_COLOR_BD_STEER_INDEX"; }
	protected String bdGainKey() { return presetName + "_COLOR_BD_GAIN"; }
	protected String bdAngleKey() { return presetName + "_COLOR_BD_ANGLE"; }
	protected String bdFocusPosKey() { return presetName + "_COLOR_BD_FOCUS_POS"; }
	protected String bdDynamicRangeKey() { return presetName + "_COLOR_BD_DYNAMIC_RANGE"; }
	protected String bdPrfIndexKey() { return presetName + "_COLOR_BD_PRF_INDEX"; }
	
	public void setBdStartPoint(int startPoint) {
		colorBdStartPoint = startPoint;
		Preferences.getInstance(null).putInt(bdStartPointKey(), colorBdStartPoint);
	}
	public void setBdVolumeIndex(int volumeIndex) {
		colorBdVolumeIndex = volumeIndex;
		Preferences.getInstance(null).putInt(bdVolumeIndexKey(), colorBdVolumeIndex);
	}
	public void setBdAngle(int angle) {
		colorBdAngle = angle;
		Preferences.getInstance(null).putInt(bdAngleKey(), colorBdAngle);
	}
	public void setBdDynamicRange(int dynamicRange) {
		colorBdDynamicRange = dynamicRange;
		Preferences.getInstance(null).putInt(bdDynamicRangeKey(), colorBdDynamicRange);
	}
	public void setBdFocusPos(int focusPos) {
		colorBdFocusPos = focusPos;
		Preferences.getInstance(null).putInt(bdFocusPosKey(), colorBdFocusPos);
	}
	public void setBdGain(int gain) {
		colorBdGain = gain;
		Preferences.getInstance(null).putInt(bdGainKey(), colorBdGain);
	}
	public void setBdLinePos(int linePos) {
		colorBdLinePos = linePos;
		Preferences.getInstance(null).putInt(bdLinePosKey(), colorBdLinePos);
	}
	public void setBdSteerIndex(int steerIndex) {
		colorBdSteerIndex = steerIndex;
		Preferences.getInstance(null).putInt(bdSteerIndexKey(), colorBdSteerIndex);
	}
	public void setBdPrfIndex(int prfIndex) {
		colorBdPrfIndex = prfIndex;
		Preferences.getInstance(null).putInt(bdPrfIndexKey(), colorBdPrfIndex);
	}
	
	public int getBdStartPoint() { return colorBdStartPoint; }
	public int getBdVolumeIndex() { return colorBdVolumeIndex;	}
	public int getBdLinePos() { return colorBdLinePos; }
	public int getBdAngle() { return colorBdAngle; }
	public int getBdDynamicRange() { return colorBdDynamicRange; }
	public int getBdFocusPos() { return colorBdFocusPos; }
	public int getBdGain() { return colorBdGain; }
	public int getBdSteerIndex() { return colorBdSteerIndex; }
	public int getBdPrfIndex() { return colorBdPrfIndex; }
	
	/**
	 * When DepthSettings.mode is 0 the limit comes from this preset's depthValues table; otherwise
	 * BaseMode decides.
	 */
	@Override
	public int getDepthLimit(int i) {
		// mode 0 uses this mode's own depth values
		if (DepthSettings.mode == 0)
			return getDepthValue(i);
		
		return super.getDepthLimit(i);
	}
	
	public int getLineCount() { return data.lineCount; }
	public int getTotalSamples() { return data.totalSamples; }
	public int getStepCount() { return data.stepCount; }
	public float getFocusFactor() { return data.focusFactor; }
	public int getDepthCount() { return data.depthCount; }
	public int getStartLine() {
		return data.startLine;
	}
	
	public int getEndLine() {
		return data.endLine;
	}
	
	public int getMaxLineIndex() { return data.maxLineIndex; }
	public int getFieldCount() { return data.fieldCount; }
	public int getWindowCount() { return data.windowCount; }
	public int getRangeLimit() { return data.rangeLimit; }
	public float getScaleFactor() { return data.scaleFactor; }
	public int getSampleMax() { return data.sampleMax; }
	
	public float getLineValue(int i) {
		// The asserts check only when assertions are enabled; otherwise an index past the count
		// but inside the fixed array returns whatever that slot holds, and one past the array
		// throws ArrayIndexOutOfBoundsException.
		assert(i >= 0 && i < data.lineCount);
		return data.lineValues[i];
	}
	
	public int getStepValue(int i) {
		assert(i >= 0 && i < data.stepCount);
		return data.stepValues[i];
	}
	
	public int getDepthValue(int i) {
		assert(i >= 0 && i < data.depthCount);
		return data.depthValues[i];
	}
	
	public float getFieldValue(int i) {
		assert(i >= 0 && i < data.fieldCount);
		return data.fieldValues[i];
	}
	
	public int getWindowValue(int i) {
		assert(i >= 0 && i < data.windowCount);
		return data.windowValues[i];
	}
	
	public int getSteerValue(int i) {
		assert(i >= 0 && i < data.stepCount);
		return data.steerValues[i];
	}
	
	public int getScaledSteerValue(int i) {
		assert(i >= 0 && i < data.stepCount);
		// Integer division: 250 with steerScale 100 gives 2; a steerScale of 0 throws
		// ArithmeticException.
		return data.steerValues[i] / data.steerScale;
	}
	
	public int getSampleValue(int i) {
		assert(i >= 0 && i < data.sampleMax);
		return data.sampleValues[i];
	}
	
	@Override
	public boolean supportsColorFlow() {
		return true;
	}
	
	@Override
	public boolean supportsDoppler() {
		return true;
	}
	
	public FrameBuffer createLineBuffer() {
		// The buffer is sized by the scan's lineCount, with 32 as its second argument.
		return new FrameBuffer(imaging.lineCount, 32);
	}
	
	public LineReverser createPostProcessor() {
		return new LineReverser();
	}
	
	public BeamProfile createColorMapper() {
		// Returning null leaves beamProfile unset, so handleData skips the profile step.
		return null;
	}
	
	public ImageProcessor createFrameSource() {
		return new ImageProcessor();
	}
	
	public int defaultFilterIndex() {
		return 0;
	}
	
	@Override
	public ScanFrame createFrame() {
		// Each call creates a new controller; its position starts at the middle line, e.g. 64 for
		// 128 lines.
		ImagingController controller = new ImagingController();
		controller.scan = this;
		controller.setPosition(imaging.lineCount / 2);
		controller.buffer = createLineBuffer();
		controller.beamProfile = createColorMapper();
		controller.postProcessor = createPostProcessor();
		controller.commands = createFrameSource();
		controller.setEnhanceMode(defaultFilterIndex());
		return controller;
	}
	
	public int lowNibble(byte b) {
		// Keeps the low four bits: 0x83 gives 3, which handleData uses to select a depth limit.
		return b & 0xf;
	}
	
	/**
	 * Inner class, so each Data belongs to one ImagingParams. Arrays have fixed sizes of 16, or 9
	 * for the depth and window tables, and the matching counts say how many entries the lookups
	 * use.
	 */
	public class Data {
		public int format;
		public int lineCount;
		public float lineValues[] = new float[16];
		public int startLine;             // minimum scan window start
		public int endLine;               // minimum scan window volume
		public int maxLineIndex;			   // maximum scan window volume
		int sampleOffset;
		int sampleStart;
		public int stepCount;
		public int stepValues[] = new int[16];
		public float focusFactor;
		public int totalSamples;
		public int depthCount;
		public int depthValues[] = new int[9];
		public boolean colorHarmonic;
		
		public int fieldCount;
		public int fieldValues[] = new int[16];
		public int rangeLimit;
		public int steerValues[] = new int[16];
		public int steerScale;            // divisor for scale of steer values
		public float scaleFactor;
		
		public int windowCount;
		public int windowValues[] = new int[9];
		public int sampleMax;
		public int sampleValues[] = new int[16];
		public boolean pwHarmonic;
	}
}
