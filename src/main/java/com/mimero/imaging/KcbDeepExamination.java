/*
 * Sets fixed acquisition values for the deeper KCB configuration: 160 lines of 512 samples,
 * two-position focus tables per row, and a block of data fields. It then loads six exam presets
 * and runs initLayout. initLayout seeds the color line range and position from Preferences, with
 * defaults centred on the line count. The two factory overrides adjust the processors the
 * superclass creates: the frame source is decimated and interpolated, and the post-processor
 * reverses both blocks and slices.
 */
package com.mimero.imaging;

public class KcbDeepExamination extends ImagingParams {
	protected KcbDeepExamination() {
		super();
	}
	
	
	public KcbDeepExamination(String descriptor) {
		super(descriptor);
		// 增加前缀
		buildFullName("KCB");
		// 预设采集参数
		imaging.depth = 20f;
		imaging.sectorAngle = 1.7453293f;
		imaging.harmonic = false;
		imaging.lineCount = 160;
		imaging.sampleCount = 512;
		imaging.lineStarts[0] = 512;
		imaging.lineStarts[1] = 512;
		imaging.lineStarts[2] = 512;
		imaging.lineStarts[3] = 512;
		imaging.depths[0] = 60;
		imaging.depths[1] = 90;
		imaging.depths[2] = 120;
		imaging.depths[3] = 160;
		imaging.lookupTable = CurveFactory.getInstance().buildCurve(4);
		// getRatio gives 40000000 divided by 6, 9, 12 or 16, from about 6666667 down to 2500000.
		imaging.gainScale = 40000000;
		imaging.divisors[0] = 6;
		imaging.divisors[1] = 9;
		imaging.divisors[2] = 12;
		imaging.divisors[3] = 16;
		focus.count = 2;
		focus.positions[0][0] = 20f;
		focus.positions[0][1] = 40f;
		focus.positions[1][0] = 30f;
		focus.positions[1][1] = 60f;
		focus.positions[2][0] = 40f;
		focus.positions[2][1] = 80f;
		focus.positions[3][0] = 50f;
		focus.positions[3][1] = 100f;
		focus.altCount = 2;
		focus.altPositions[0][0] = 20f;
		focus.altPositions[0][1] = 40f;
		focus.altPositions[1][0] = 30f;
		focus.altPositions[1][1] = 60f;
		focus.altPositions[2][0] = 40f;
		focus.altPositions[2][1] = 80f;
		focus.altPositions[3][0] = 50f;
		focus.altPositions[3][1] = 100f;
		focus.frequency = 5f;
		focus.altFrequency = 7f;
		data.lineCount = 4;
		data.lineValues[0] = 20f;
		data.lineValues[1] = 40f;
		data.lineValues[2] = 60f;
		data.lineValues[3] = 80f;
		data.startLine = 10;
		data.endLine = 16;
		// Integer division: 512 / 3 = 170.
		data.maxLineIndex = imaging.sampleCount / 3;
		data.stepCount = 4;
		data.stepValues[0] = 1000;
		data.stepValues[1] = 1250;
		data.stepValues[2] = 1600;
		data.stepValues[3] = 2000;
		data.focusFactor = 5f;
		data.totalSamples = 16;
		data.depthCount = 1;
		data.depthValues[0] = 0;
		data.colorHarmonic = false;
		data.fieldCount = 4;
		data.fieldValues[0] = 20;
		data.fieldValues[1] = 40;
		data.fieldValues[2] = 60;
		data.fieldValues[3] = 80;
		data.rangeLimit = 4;
		data.steerValues[0] = 1250;
		data.steerValues[1] = 1600;
		data.steerValues[2] = 2000;
		data.steerValues[3] = 2500;
		data.steerScale = 8;
		data.scaleFactor = 5f;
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
		// Called last because the layout defaults read imaging.lineCount, which is assigned above.
		initLayout();
	}
	
	@Override
	protected void initLayout() {
		super.initLayout();
		setBdDynamicRange(40);
		setAutoFocus(false);
		Preferences p = Preferences.getInstance(null);
		// With 160 lines the defaults are 50 to 110 for the range and 80 for the position; stored
		// values are used as saved.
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
		// 512-sample blocks are split into 256-sample slices.
		pp.blockSize = imaging.sampleCount;
		pp.sliceSize = imaging.sampleCount / 2;
		pp.blockReverse = true;
		pp.sliceReverse = true;
		pp.halfIndex = true;
		return pp;
	}
}
