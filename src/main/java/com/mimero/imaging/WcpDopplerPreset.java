package com.mimero.imaging;

/**
 * This Doppler preset for the WCP probe has a radius of 10 and a scan angle of about 2.54 rad. It
 * sets three focal zones per depth and reports itself as a time series.
 */
public class WcpDopplerPreset extends BaseMode
{
	protected WcpDopplerPreset()
	{}
	
	public WcpDopplerPreset(String path)
	{
		super(path);
		
		setProbeFamily("WCP");
		ScanConfig.radius = 10;
		ScanConfig.scanAngle = 2.5399776f;
		ScanConfig.linear = false;
		// width is 0 because the geometry is convex, not linear.
		ScanConfig.width = 0.0f;
		
		ScanConfig.lineCount = 128;
		ScanConfig.sampleCount = 512;
		
		ScanConfig.sampleDepths[0] = 512;
		ScanConfig.sampleDepths[1] = 512;
		ScanConfig.sampleDepths[2] = 512;
		ScanConfig.sampleDepths[3] = 512;
		
		ScanConfig.ranges[0] = 40;
		ScanConfig.ranges[1] = 60;
		ScanConfig.ranges[2] = 80;
		ScanConfig.ranges[3] = 100;
		// The curve comes from the factory with argument 5, and the sampling rate is 50 MHz, which
		// is different from the KCB presets.
		ScanConfig.curve = CurveFactory.getInstance().create(5);
		ScanConfig.samplingRate = 50000000;
		ScanConfig.rangeSteps[0] = 5;
		ScanConfig.rangeSteps[1] = 8;
		ScanConfig.rangeSteps[2] = 10;
		ScanConfig.rangeSteps[3] = 13;
		
		
		// Three focal zones at 10, 20 and 40 are set for every depth, so focusPositions has to
		// have at least three columns.
		ImagingController.focusCount = 3;
		ImagingController.focusPositions[0][0] = 10;
		ImagingController.focusPositions[0][1] = 20;
		ImagingController.focusPositions[0][2] = 40;
		
		ImagingController.focusPositions[1][0] = 10;
		ImagingController.focusPositions[1][1] = 20;
		ImagingController.focusPositions[1][2] = 40;
		
		ImagingController.focusPositions[2][0] = 10;
		ImagingController.focusPositions[2][1] = 20;
		ImagingController.focusPositions[2][2] = 40;
		
		ImagingController.focusPositions[3][0] = 10;
		ImagingController.focusPositions[3][1] = 20;
		ImagingController.focusPositions[3][2] = 40;
		
		ImagingController.secondFocusCount = 3;
		ImagingController.secondFocusPositions[0][0] = 10;
		ImagingController.secondFocusPositions[0][1] = 20;
		ImagingController.secondFocusPositions[0][2] = 40;
		
		ImagingController.secondFocusPositions[1][0] = 10;
		ImagingController.secondFocusPositions[1][1] = 20;
		ImagingController.secondFocusPositions[1][2] = 40;
		
		ImagingController.secondFocusPositions[2][0] = 10;
		ImagingController.secondFocusPositions[2][1] = 20;
		ImagingController.secondFocusPositions[2][2] = 40;
		
		ImagingController.secondFocusPositions[3][0] = 10;
		ImagingController.secondFocusPositions[3][1] = 20;
		ImagingController.secondFocusPositions[3][2] = 40;
		
		ImagingController.frequency = 6.5f;
		ImagingController.secondFrequency = 8.0f;
		
		
		// initLayout is never called here, unlike in the ImagingParams presets.
		String exams = "{'abdomen':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':3},"
	            + "'gynecology':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2},"
	            + "'obstetric':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2},"
	            + "'cardiac':{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2},"
	            + "'urology':{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2},"
	            + "'kidney':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2}}";
		loadExamSettings(exams);
	}
	
	@Override
	public boolean isTimeSeries()
	{
		return true;
	}
}
