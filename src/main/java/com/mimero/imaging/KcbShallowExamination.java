/*
 * Sets fixed acquisition values for the shallower KCB configuration. It uses 128 lines of 512
 * samples, depths of 30 to 120, and focus and data tables with smaller positions than the deep
 * variant, then loads six exam presets and runs initLayout. Like the deep variant it reads color
 * line defaults from Preferences and returns a decimated, interpolating frame source. Its
 * post-processor, however, keeps block, slice and index order unreversed.
 */
package com.mimero.imaging;

public class KcbShallowExamination extends ImagingParams {
	protected KcbShallowExamination() {
		super();
	}
	
	public KcbShallowExamination(String descriptor) {
		super(descriptor);
		// 增加前缀
		buildFullName("KCB");
		// 预设采集参数
		imaging.depth = 10f;
		imaging.sectorAngle = 2.5399776f;
		imaging.harmonic = false;
		imaging.lineCount = 128;
		imaging.sampleCount = 512;
		imaging.lineStarts[0] = 512;
		imaging.lineStarts[1] = 512;
		imaging.lineStarts[2] = 512;
		imaging.lineStarts[3] = 512;
		imaging.depths[0] = 30;
		imaging.depths[1] = 60;
		imaging.depths[2] = 90;
		imaging.depths[3] = 120;
		imaging.lookupTable = CurveFactory.getInstance().buildCurve(4);
		// Divisors 3, 6, 9 and 12 make getRatio about 13333333, 6666667, 4444444 and 3333333.
		imaging.gainScale = 40000000;
		imaging.divisors[0] = 3;
		imaging.divisors[1] = 6;
		imaging.divisors[2] = 9;
		imaging.divisors[3] = 12;
		focus.count = 2;
		focus.positions[0][0] = 10f;
		focus.positions[0][1] = 20f;
		focus.positions[1][0] = 10f;
		focus.positions[1][1] = 30f;
		focus.positions[2][0] = 15f;
		focus.positions[2][1] = 40f;
		focus.positions[3][0] = 15f;
		focus.positions[3][1] = 60f;
		focus.altCount = 2;
		focus.altPositions[0][0] = 10f;
		focus.altPositions[0][1] = 20f;
		focus.altPositions[1][0] = 10f;
		focus.altPositions[1][1] = 25f;
		focus.altPositions[2][0] = 15f;
		focus.altPositions[2][1] = 30f;
		focus.altPositions[3][0] = 15f;
		focus.altPositions[3][1] = 40f;
		focus.frequency = 6.5f;
		focus.altFrequency = 8f;
		data.lineCount = 4;
		data.lineValues[0] = 10f;
		data.lineValues[1] = 20f;
		data.lineValues[2] = 30f;
		data.lineValues[3] = 40f;
		data.startLine = 10;
		data.endLine = 16;
		// 512 / 3 truncates to 170.
		data.maxLineIndex = imaging.sampleCount / 3;
		data.stepCount = 4;
		data.stepValues[0] = 1250;
		data.stepValues[1] = 2000;
		data.stepValues[2] = 3200;
		data.stepValues[3] = 4000;
		data.focusFactor = 6.6666667f;
		data.totalSamples = 16;
		data.depthCount = 1;
		data.depthValues[0] = 0;
		data.colorHarmonic = false;
		data.fieldCount = 4;
		data.fieldValues[0] = 10;
		data.fieldValues[1] = 20;
		data.fieldValues[2] = 30;
		data.fieldValues[3] = 40;
		data.rangeLimit = 4;
		data.steerValues[0] = 1250;
		data.steerValues[1] = 2000;
		data.steerValues[2] = 3200;
		data.steerValues[3] = 4000;
		data.steerScale = 8;
		data.scaleFactor = 6.6666667f;
		data.windowCount = 1;
		data.windowValues[0] = 0;
		data.sampleMax = 3;
		data.sampleValues[0] = 255;
		data.sampleValues[1] = 128;
		data.sampleValues[2] = 64;
		data.pwHarmonic = false;
		
		String x =
				"{" +
					"'abdomen':" +
					"{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':3}," +
					"'gynecology':" +
					"{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2}," +
					"'obstetric':" +
					"{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2}," +
					"'cardiac':" +
					"{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2}," +
					"'urology':" +
					"{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2}," +
					"'kidney':" +
					"{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2}" +
				"}";
		loadExamSettings(x);
		// Runs after imaging.lineCount is set to 128, because the layout defaults depend on it.
		initLayout();
	}
	
	@Override
	protected void initLayout() {
		super.initLayout();
		setBdDynamicRange(40);
		setAutoFocus(false);
		Preferences p = Preferences.getInstance(null);
		// When no value is stored, the defaults are 34 to 94 for the range and 64 for the
		// position.
		colorBcLineStart = p.getInt(bcLineStartKey(), imaging.lineCount / 2 - 30);
		colorBcLineEnd = p.getInt(bcLineEndKey(), imaging.lineCount / 2 + 30);
		colorBdLinePos = p.getInt(bdLinePosKey(), imaging.lineCount / 2);
	}
	
	@Override
	public boolean supportsHarmonic() {
		return true;
	}
	
	@Override
	public ImageProcessor createFrameSource() {
		ImageProcessor fs = super.createFrameSource();
		fs.setDecimated(true);
		fs.setInterpolate(true);
		return fs;
	}

	@Override
	public LineReverser createPostProcessor() {
		LineReverser pp = super.createPostProcessor();
		pp.blockSize = imaging.sampleCount;
		pp.sliceSize = imaging.sampleCount / 2;
		// All three flags are set to false explicitly, so this variant's processor keeps the
		// incoming order whatever the superclass set.
		pp.blockReverse = false;
		pp.sliceReverse = false;
		pp.halfIndex = false;
		return pp;
	}
}
