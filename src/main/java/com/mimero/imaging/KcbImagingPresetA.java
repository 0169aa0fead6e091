package com.mimero.imaging;

/**
 * Sets the shared static scan, beam and Doppler settings for a KCB convex probe. Every field
 * written here is static, so constructing this preset overwrites whatever the previous preset
 * configured.
 */
public class KcbImagingPresetA extends ImagingParams 
{
	protected KcbImagingPresetA()
	{}
	
	public KcbImagingPresetA(String path)
	{
		super(path);
		
		setProbeFamily("KCB");
		ScanConfig.radius = 60;
		ScanConfig.scanAngle = (float) (Math.PI / 3); 
		ScanConfig.linear = false;
		ScanConfig.lineCount = 160;
		ScanConfig.sampleCount = 512;
		
		// The four entries of sampleDepths, ranges, rangeSteps and focusPositions line up by
		// index, one per depth setting.
		ScanConfig.sampleDepths[0] = 512;
		ScanConfig.sampleDepths[1] = 512;
		ScanConfig.sampleDepths[2] = 512;
		ScanConfig.sampleDepths[3] = 512;
		
		ScanConfig.ranges[0] = 90;
		ScanConfig.ranges[1] = 160;
		ScanConfig.ranges[2] = 220;
		ScanConfig.ranges[3] = 305;
		// The curve comes from the factory with argument 4, and the samplingRate is 40 MHz.
		ScanConfig.curve = CurveFactory.getInstance().create(4);
		ScanConfig.samplingRate = 40000000;
		ScanConfig.rangeSteps[0] = 9;
		ScanConfig.rangeSteps[1] = 16;
		ScanConfig.rangeSteps[2] = 22;
		ScanConfig.rangeSteps[3] = 31;
		
		ImagingController.focusCount = 1;
		ImagingController.focusPositions[0][0] = 40;
		ImagingController.focusPositions[1][0] = 60;
		ImagingController.focusPositions[2][0] = 80;
		ImagingController.focusPositions[3][0] = 100;
		
		ImagingController.secondFocusCount = 1;
		ImagingController.secondFocusPositions[0][0] = 40;
		ImagingController.secondFocusPositions[1][0] = 60;
		ImagingController.secondFocusPositions[2][0] = 80;
		ImagingController.secondFocusPositions[3][0] = 100;
		ImagingController.frequency = 3.5f;
		ImagingController.secondFrequency = 5.0f;
		
		DeviceSocket.colorFocusCount = 4;
		DeviceSocket.colorFocusPositions[0] = 40;
		DeviceSocket.colorFocusPositions[1] = 60;
		DeviceSocket.colorFocusPositions[2] = 80;
		DeviceSocket.colorFocusPositions[3] = 100;
		DeviceSocket.colorBoxLines = 10;
		DeviceSocket.colorEnsemble = 16;
		// Integer division gives 512 / 3 = 170 samples.
		DeviceSocket.colorBoxSamples = ScanConfig.sampleCount / 3;
		DeviceSocket.colorPrfCount = 4;
		DeviceSocket.colorPrfs[0] = 1000;
		DeviceSocket.colorPrfs[1] = 1250;
		DeviceSocket.colorPrfs[2] = 1600;
		DeviceSocket.colorPrfs[3] = 2000;
		
		DeviceSocket.colorFrequency = 2.5f;
		DeviceSocket.colorFilterLength = 16;
		DeviceSocket.colorSteerCount = 1;
		DeviceSocket.colorSteerAngles[0] = 0;
		DeviceSocket.colorInverted = false;
		DeviceSocket.pwFocusCount = 4;
		DeviceSocket.pwFocusPositions[0] = 40;
		DeviceSocket.pwFocusPositions[1] = 60;
		DeviceSocket.pwFocusPositions[2] = 80;
		DeviceSocket.pwFocusPositions[3] = 100;
		DeviceSocket.pwPrfCount = 4;
		DeviceSocket.pwPrfs[0] = 1250;
		DeviceSocket.pwPrfs[1] = 1600;
		DeviceSocket.pwPrfs[2] = 2000;
		DeviceSocket.pwPrfs[3] = 2500;
		
		DeviceSocket.pwGateLength = 8;
		DeviceSocket.pwFrequency = 2.5f;
		DeviceSocket.pwSteerCount = 1;
		DeviceSocket.pwSteerAngles[0] = 0;
		DeviceSocket.pwLevelCount = 3;
		DeviceSocket.pwLevels[0] = 255;
		DeviceSocket.pwLevels[1] = 128;
		DeviceSocket.pwLevels[2] = 64;
		DeviceSocket.pwInverted = false;
		
		// Per-exam defaults, including focuspos, which the exam loader consumes.
		String exams = "{'abdomen':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':3},"
                + "'gynecology':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2},"
                + "'obstetric':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2},"
                + "'cardiac':{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2},"
                + "'urology':{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2},"
                + "'kidney':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2}}";
		loadExamSettings(exams);
		
		// Called last because initLayout reads ScanConfig.lineCount, which has to be set to 160 by
		// this point.
		initLayout();		
	}
	
	@Override
	protected void initLayout()
	{
		super.initLayout();
		
		setLineCount(40);
		setFlipped(false);
		
		Preferences prefs = Preferences.getInstance(null);
		// The color box defaults to 30 lines either side of the centre: 160 / 2 - 30 = 50 up to
		// 110, with the Doppler line at 80. Stored preferences take precedence over these
		// defaults.
		colorBcLineStart = prefs.getInt(bcLineStartKey(), ScanConfig.lineCount / 2 - 30);
		colorBcLineEnd = prefs.getInt(bcLineEndKey(), ScanConfig.lineCount / 2 + 30);
		colorBdLinePos = prefs.getInt(bdLinePosKey(), ScanConfig.lineCount / 2);
	}
	
	@Override
	public boolean supportsZoom()
	{
		return true;
	}
	
	@Override
	public ImageProcessor createFrameSource()
	{
		// Wraps the base frame source and turns on decimation and interpolation.
		ImageProcessor proc = super.createFrameSource();
		proc.setDecimated(true);
		proc.setInterpolate(true);
		return proc;
	}
	
	@Override
	public LineReverser createPostProcessor()
	{
		// Each block holds one full line of 512 samples and is split into two 256-sample slices.
		// Both the blocks and the slices are reversed.
		LineReverser proc = super.createPostProcessor();
		proc.blockSize = ScanConfig.sampleCount;
		proc.sliceSize = ScanConfig.sampleCount/2;
		proc.blockReverse = true;
		proc.sliceReverse = true;
		proc.halfIndex = true;
		return proc;
	}
	
	@Override
	public int defaultFilterIndex()
	{
		return 1;
	}
}
