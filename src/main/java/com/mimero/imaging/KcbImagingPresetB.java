package com.mimero.imaging;

/**
 * This is the steered variant of the KCB preset. It uses three steer angles (0, +7 and -7) for
 * both B-mode and color, and it flips the display.
 */
public class KcbImagingPresetB extends ImagingParams
{
	protected KcbImagingPresetB()
	{}
	
	public KcbImagingPresetB(String path)
	{
		super(path);
		
		setProbeFamily("KCB");
		ScanConfig.radius = 60;
		ScanConfig.scanAngle = (float) (Math.PI / 3);
		ScanConfig.linear = false;
		ScanConfig.lineCount = 160;
		ScanConfig.sampleCount = 512;
		
		ScanConfig.sampleDepths[0] = 512;
		ScanConfig.sampleDepths[1] = 512;
		ScanConfig.sampleDepths[2] = 512;
		ScanConfig.sampleDepths[3] = 512;
		
		ScanConfig.ranges[0] = 90;
		ScanConfig.ranges[1] = 160;
		ScanConfig.ranges[2] = 220;
		ScanConfig.ranges[3] = 305;
		ScanConfig.curve = CurveFactory.getInstance().create(4);
		ScanConfig.samplingRate = 40000000;
		ScanConfig.rangeSteps[0] = 9;
		ScanConfig.rangeSteps[1] = 16;
		ScanConfig.rangeSteps[2] = 22;
		ScanConfig.rangeSteps[3] = 31;
		
		// steerMode and colorSteerMode are both 1 here, and they go with the steerCount of 3 that
		// follows.
		ImagingController.steerMode = 1;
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
		
		ImagingController.steerCount = 3;
		ImagingController.steerAngles[0] = 0;
		ImagingController.steerAngles[1] = 7;
		ImagingController.steerAngles[2] = -7;
		
		ImagingController.frequency = 3.5f;
		ImagingController.secondFrequency = 5.0f;
		
		DeviceSocket.colorSteerMode = 1;
		DeviceSocket.colorFocusCount = 4;
		DeviceSocket.colorFocusPositions[0] = 40;
		DeviceSocket.colorFocusPositions[1] = 60;
		DeviceSocket.colorFocusPositions[2] = 80;
		DeviceSocket.colorFocusPositions[3] = 100;
		DeviceSocket.colorBoxLines = 20;
		DeviceSocket.colorEnsemble = 16;
		// Integer arithmetic gives 512 * 2 / 5 = 1024 / 5 = 204 samples.
		DeviceSocket.colorBoxSamples = ScanConfig.sampleCount * 2 /5;
		DeviceSocket.colorSampleStep = 16;
		DeviceSocket.colorThreshold = 80;
		DeviceSocket.colorPrfCount = 4;
		DeviceSocket.colorPrfs[0] = 1000;
		DeviceSocket.colorPrfs[1] = 1250;
		DeviceSocket.colorPrfs[2] = 1600;
		DeviceSocket.colorPrfs[3] = 2000;
		DeviceSocket.colorFrequency = 2.5f;
		
		DeviceSocket.colorFilterLength = 16;
		// Three color steer angles are configured, while PW keeps a single 0 angle.
		DeviceSocket.colorSteerCount = 3;
		DeviceSocket.colorSteerAngles[0] = 0;
		DeviceSocket.colorSteerAngles[1] = 7;
		DeviceSocket.colorSteerAngles[2] = -7;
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
		
		
		String exams = "{'abdomen':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':3},"
	            + "'gynecology':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2},"
	            + "'obstetric':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2},"
	            + "'cardiac':{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2},"
	            + "'urology':{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2},"
	            + "'kidney':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2}}";
		loadExamSettings(exams);
		
		initLayout();
	}
	@Override
	protected void initLayout()
	{
		super.initLayout();
		
		setLineCount(40);
		// Flipped, which differs from preset A.
		setFlipped(true);
		
		Preferences prefs = Preferences.getInstance(null);
		// The defaults are 50 to 110, centred at 80, and a stored preference overrides them.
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
		ImageProcessor proc = super.createFrameSource();
		proc.setInterpolate(true);
		proc.setMode(2);
		return proc;
	}

	@Override
	public FrameBuffer createLineBuffer()
	{
		// The line buffer is sized from ScanConfig.lineCount, so lineCount has to be set before
		// this is called.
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
		// Preset A sets halfIndex to true, but this preset sets it to false.
		proc.halfIndex = false;
		return proc;
	}
	
	@Override
	public BeamProfile createColorMapper()
	{
		// Four angles are read even though only three steer angles are configured. The fourth
		// comes from getSteerAngle(3).
		float[] angs = new float[4];
		for (int i = 0; i < 4; i++)
			angs[i] = getSteerAngle(i);
		int numLines = getLineCount();
		int numSamplesPerLine = getSampleCount();
		// steerStep is 7 degrees in radians
		double radius = 60, sectorAngle = Math.PI/3, steerStep = 0.12217304763960307;
		
		BeamProfile mappe = new BeamProfile();		
		mappe.configure(numLines, numSamplesPerLine, radius, sectorAngle, steerStep, angs);
		
		return mappe;
	}
	
	@Override
	public int defaultFilterIndex()
	{
		return 2;
	}
}
