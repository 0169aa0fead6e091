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
		data.colorLevelCount = 4;
		data.colorLevels[0] = 10f;
		data.colorLevels[1] = 20f;
		data.colorLevels[2] = 30f;
		data.colorLevels[3] = 40f;
		data.colorMinLines = 10;
		data.colorMaxLines = 16;
		// 512 / 3 = 170 by integer division.
		data.colorSampleCount = imaging.sampleCount / 3;
		data.colorPrfCount = 4;
		data.colorPrfs[0] = 1250;
		data.colorPrfs[1] = 2000;
		data.colorPrfs[2] = 3200;
		data.colorPrfs[3] = 4000;
		data.colorScale = 6.6666667f;
		data.colorPacketSize = 16;
		data.colorFilterCount = 1;
		data.colorFilters[0] = 0;
		data.colorInvert = false;
		data.pwLevelCount = 4;
		data.pwLevels[0] = 10;
		data.pwLevels[1] = 20;
		data.pwLevels[2] = 30;
		data.pwLevels[3] = 40;
		data.pwPrfCount = 4;
		data.pwPrfs[0] = 1250;
		data.pwPrfs[1] = 2000;
		data.pwPrfs[2] = 3200;
		data.pwPrfs[3] = 4000;
		data.pwPacketSize = 8;
		data.pwScale = 6.6666667f;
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
		// configure() runs after all parameters are set because its default line positions use
		// imaging.lineCount.
		configure();
	}
	
	@Override
	protected void configure() {
		super.configure();
		setBdDynamicRange(40);
		setColorMode(false);
		Preferences p = Preferences.getInstance(null);
		// Stored colour line positions override the defaults, which are centred on the middle
		// line: 64 ± 30 for 128 lines.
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
		// Each block is one 512-sample line, split into two 256-sample slices, with no reversal.
		pp.blockSize = imaging.sampleCount;
		pp.sliceSize = imaging.sampleCount / 2;
		pp.blockReverse = false;
		pp.sliceReverse = false;
		pp.halfIndex = false;
		return pp;
	}
}
