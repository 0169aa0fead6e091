package com.mimero.imaging;

/**
 * WCP preset with two focal zones per depth; the near focus is at 20 or 30 and the far focus grows
 * with depth from 50 to 100.
 */
public class WcpImagingPresetC extends BaseMode
{
	protected WcpImagingPresetC()
	{}
	
	public WcpImagingPresetC(String path)
	{
		super(path);
		
		setProbeFamily("WCP");
		ScanConfig.radius = 20;
		ScanConfig.scanAngle = 1.7435839f;
		ScanConfig.linear = false;
		ScanConfig.width = 0.0f;
		ScanConfig.lineCount = 160;
		ScanConfig.sampleCount = 512;
		
		ScanConfig.sampleDepths[0] = 512;
		ScanConfig.sampleDepths[1] = 512;
		ScanConfig.sampleDepths[2] = 512;
		ScanConfig.sampleDepths[3] = 512;
		
		// The ranges go up to 200, with rangeSteps running from 11 to 25, paired by index.
		ScanConfig.ranges[0] = 90;
		ScanConfig.ranges[1] = 130;
		ScanConfig.ranges[2] = 160;
		ScanConfig.ranges[3] = 200;
		ScanConfig.curve = CurveFactory.getInstance().create(5);
		ScanConfig.samplingRate = 50000000;
		ScanConfig.rangeSteps[0] = 11;
		ScanConfig.rangeSteps[1] = 16;
		ScanConfig.rangeSteps[2] = 20;
		ScanConfig.rangeSteps[3] = 25;
		
		ImagingController.focusCount = 2;
		ImagingController.focusPositions[0][0] = 20;
		ImagingController.focusPositions[0][1] = 50;
		
		ImagingController.focusPositions[1][0] = 30;
		ImagingController.focusPositions[1][1] = 70;
		
		ImagingController.focusPositions[2][0] = 30;
		ImagingController.focusPositions[2][1] = 80;
		
		ImagingController.focusPositions[3][0] = 30;
		ImagingController.focusPositions[3][1] = 100;
		
		ImagingController.secondFocusCount = 2;
		ImagingController.secondFocusPositions[0][0] = 20;
		ImagingController.secondFocusPositions[0][1] = 50;
		
		ImagingController.secondFocusPositions[1][0] = 30;
		ImagingController.secondFocusPositions[1][1] = 70;
		
		ImagingController.secondFocusPositions[2][0] = 30;
		ImagingController.secondFocusPositions[2][1] = 80;
		
		ImagingController.secondFocusPositions[3][0] = 30;
		ImagingController.secondFocusPositions[3][1] = 100;
		
		ImagingController.frequency = 3.5f;
		ImagingController.secondFrequency = 5.0f;
		
		
		
		// This preset does not call initLayout, so the layout comes from the base class.
		String exams = "{'abdomen':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':3},"
	            + "'gynecology':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2},"
	            + "'obstetric':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2},"
	            + "'cardiac':{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2},"
	            + "'urology':{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2},"
	            + "'kidney':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2}}";
		loadExamSettings(exams);
	}
	
	
	@Override
	public ScanFrame createDopplerConfig()
	{
		ScanFrame dopConfig = super.createDopplerConfig();
		// Only the Doppler buffer is flipped, and the base configuration is otherwise kept.
		dopConfig.buffer.setFlipped(true);
		return dopConfig;
	}
}
