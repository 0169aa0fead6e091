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
		data.colorLevelCount = 4;
		data.colorLevels[0] = 20f;
		data.colorLevels[1] = 40f;
		data.colorLevels[2] = 60f;
		data.colorLevels[3] = 80f;
		data.colorMinLines = 10;
		data.colorMaxLines = 16;
		data.colorSampleCount = imaging.sampleCount / 3;
		data.colorPrfCount = 4;
		data.colorPrfs[0] = 1000;
		data.colorPrfs[1] = 1250;
		data.colorPrfs[2] = 1600;
		data.colorPrfs[3] = 2000;
		data.colorScale = 5f;
		data.colorPacketSize = 16;
		data.colorFilterCount = 1;
		data.colorFilters[0] = 0;
		data.colorInvert = false;
		data.pwLevelCount = 4;
		data.pwLevels[0] = 20;
		data.pwLevels[1] = 40;
		data.pwLevels[2] = 60;
		data.pwLevels[3] = 80;
		data.pwPrfCount = 4;
		data.pwPrfs[0] = 1250;
		data.pwPrfs[1] = 1600;
		data.pwPrfs[2] = 2000;
		data.pwPrfs[3] = 2500;
		data.pwPacketSize = 8;
		data.pwScale = 5f;
		data.pwFilterCount = 1;
		data.pwFilters[0] = 0;
		data.mapLevelCount = 3;
		data.mapLevels[0] = 255;
		data.mapLevels[1] = 128;
		data.mapLevels[2] = 64;
		data.pwInvert = false;
		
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
		// configure() must follow the parameters; with 160 lines the defaults are 50, 110 and 80.
		configure();
	}
	
	@Override
	protected void configure() {
		super.configure();
		setBdDynamicRange(40);
		setColorMode(false);
		Preferences p = Preferences.getInstance(null);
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
		// The deep probe reverses both blocks and slices and uses half indexing, which the shallow
		// probe does not.
		LineReverser pp = super.createPostProcessor();
		pp.blockSize = imaging.sampleCount;
		pp.sliceSize = imaging.sampleCount / 2;
		pp.blockReverse = true;
		pp.sliceReverse = true;
		pp.halfIndex = true;
		return pp;
	}
}
