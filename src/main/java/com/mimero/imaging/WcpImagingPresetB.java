package com.mimero.imaging;

/**
 * This is the steered WCP convex preset. It sets the radius to 20, uses angles of 0 and ±7 for
 * B-mode and color, and flips the display.
 */
public class WcpImagingPresetB extends ImagingParams
{
	protected WcpImagingPresetB()
	{}
	
	public WcpImagingPresetB(String path)
	{
		super(path);
		
		setProbeFamily("WCP");
		ScanConfig.radius = 20;
		// This angle has to match the sectorAngle in createColorMapper.
		ScanConfig.scanAngle = 1.7435839f;
		ScanConfig.linear = false;
		ScanConfig.lineCount = 160;
		ScanConfig.sampleCount = 512;
		
		ScanConfig.sampleDepths[0] = 512;
		ScanConfig.sampleDepths[1] = 512;
		ScanConfig.sampleDepths[2] = 512;
		ScanConfig.sampleDepths[3] = 512;
		
		ScanConfig.ranges[0] = 60;
		ScanConfig.ranges[1] = 90;
		ScanConfig.ranges[2] = 120;
		ScanConfig.ranges[3] = 160;
		ScanConfig.curve = CurveFactory.getInstance().create(4);
		ScanConfig.samplingRate = 40000000;
		ScanConfig.rangeSteps[0] = 6;
		ScanConfig.rangeSteps[1] = 9;
		ScanConfig.rangeSteps[2] = 12;
		ScanConfig.rangeSteps[3] = 16;
		
		ImagingController.steerMode = 1;
		ImagingController.focusCount = 1;
		ImagingController.focusPositions[0][0] = 20;
		ImagingController.focusPositions[1][0] = 40;
		ImagingController.focusPositions[2][0] = 60;
		ImagingController.focusPositions[3][0] = 80;		
		
		ImagingController.secondFocusCount = 1; 
		ImagingController.secondFocusPositions[0][0] = 20;
		ImagingController.secondFocusPositions[1][0] = 40;
		ImagingController.secondFocusPositions[2][0] = 60;
		ImagingController.secondFocusPositions[3][0] = 80;
		
		ImagingController.steerCount = 3;
		ImagingController.steerAngles[0] = 0;
		ImagingController.steerAngles[1] = 7;
		ImagingController.steerAngles[2] = -7;
		
		// The color and PW frequencies here are 5.0, whereas the KCB presets use 2.5.
		ImagingController.frequency = 5.0f;
		ImagingController.secondFrequency = 7.0f;
		
		DeviceSocket.colorSteerMode = 1;
		DeviceSocket.colorFocusCount = 4;
		DeviceSocket.colorFocusPositions[0] = 20;
		DeviceSocket.colorFocusPositions[1] = 40;
		DeviceSocket.colorFocusPositions[2] = 60;
		DeviceSocket.colorFocusPositions[3] = 80;
		DeviceSocket.colorBoxLines = 20;
		DeviceSocket.colorEnsemble = 16;
		// 512 * 2 / 5 = 204 samples, using integer division.
		DeviceSocket.colorBoxSamples = ScanConfig.sampleCount * 2 /5;
		DeviceSocket.colorSampleStep = 16;
		DeviceSocket.colorThreshold = 80;
		DeviceSocket.colorPrfCount = 4;
		// The color PRFs here start at 1250, which is higher than in the KCB presets.
		DeviceSocket.colorPrfs[0] = 1250;
		DeviceSocket.colorPrfs[1] = 1600;
		DeviceSocket.colorPrfs[2] = 2000;
		DeviceSocket.colorPrfs[3] = 2500;
		DeviceSocket.colorFrequency = 5.0f;
		
		DeviceSocket.colorFilterLength = 16;
		DeviceSocket.colorSteerCount = 3;
		DeviceSocket.colorSteerAngles[0] = 0;
		DeviceSocket.colorSteerAngles[1] = 7;
		DeviceSocket.colorSteerAngles[2] = -7;
		DeviceSocket.colorInverted = false;
		
		DeviceSocket.pwFocusCount = 4;
		DeviceSocket.pwFocusPositions[0] = 20;
		DeviceSocket.pwFocusPositions[1] = 40;
		DeviceSocket.pwFocusPositions[2] = 60;
		DeviceSocket.pwFocusPositions[3] = 80;
		DeviceSocket.pwPrfCount = 4;
		DeviceSocket.pwPrfs[0] = 1250;
		DeviceSocket.pwPrfs[1] = 1600;
		DeviceSocket.pwPrfs[2] = 2000;
		DeviceSocket.pwPrfs[3] = 2500;
		
		DeviceSocket.pwGateLength = 8;
		DeviceSocket.pwFrequency = 5.0f;
		DeviceSocket.pwSteerCount = 1;
		DeviceSocket.pwSteerAngles[0] = 0;
		DeviceSocket.pwLevelCount = 3;
		
		DeviceSocket.pwLevels[0] = 255;
		DeviceSocket.pwLevels[1] = 128;
		DeviceSocket.pwLevels[2] = 64;
		DeviceSocket.pwInverted = false;
		
		
		String exams = "{'abdomen':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':3},"
	            + "'gynecology':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2},"
	            + "'obstetric':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2},"
	            + "'cardiac':{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2},"
	            + "'urology':{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2},"
	            + "'kidney':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2}}";
		loadExamSettings(exams);
		
		// Called last because initLayout reads lineCount, which is 160 here. That gives default
		// color lines 50 to 110, with 80 as the centre.
		initLayout();
	}
	
	@Override
	protected void initLayout()
	{
		super.initLayout();
		
		setLineCount(40);
		setFlipped(true);
		
		Preferences prefs = Preferences.getInstance(null);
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
	public int defaultFilterIndex()
	{
		return 2;
	}
	
	@Override
	public ImageProcessor createFrameSource()
	{
		ImageProcessor proc = super.createFrameSource();
		proc.setInterpolate(true);
		proc.setMode(2);
		return proc;
	}

	@Override
	public FrameBuffer createLineBuffer()
	{
		// The second argument, 40, matches the setLineCount(40) in initLayout.
		return new FrameBuffer(ScanConfig.lineCount, 40);
	}

	@Override
	public LineReverser createPostProcessor()
	{
		LineReverser proc = super.createPostProcessor();
		proc.blockSize = ScanConfig.sampleCount;
		proc.sliceSize = ScanConfig.sampleCount / 2;
		proc.blockReverse = true;
		proc.sliceReverse = true;
		// halfIndex is false, which matches KcbImagingPresetB.
		proc.halfIndex = false;
		return proc;
	}
	
	@Override
	public BeamProfile createColorMapper()
	{
		// Four angles are read even though steerCount is 3, so index 3 is also queried.
		float[] angs = new float[4];
		for (int i = 0; i < 4; i++)
			angs[i] = getSteerAngle(i);
		int numLines = getLineCount();
		int numSamplesPerLine = getSampleCount();
		// steerStep is 7 degrees in radians
		double radius = 20, sectorAngle = 1.7435839227423353, steerStep = 0.12217304763960307;
		
		BeamProfile mappe = new BeamProfile();
		mappe.configure(numLines, numSamplesPerLine, radius, sectorAngle, steerStep, angs);
		
		return mappe;
	}
}
