package com.mimero.imaging;

/**
 * WLP linear preset with a width of 38.4, 128 lines, a curve argument of 1.3 and ranges from 40 to
 * 100.
 */
public class WlpLinearPresetA extends DefaultDeviceModel
{
	public WlpLinearPresetA(String path)
	{
		super(path);
		
		setProbeFamily("WLP");
		ScanConfig.radius = 100000;
		ScanConfig.scanAngle = computeAngle(38.4f);
		ScanConfig.linear = true;
		ScanConfig.width = 38.4f;
		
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
		ScanConfig.curve = CurveFactory.getInstance().create(1.3f);
		ScanConfig.samplingRate = 50000000;
		ScanConfig.rangeSteps[0] = 5;
		ScanConfig.rangeSteps[1] = 8;
		ScanConfig.rangeSteps[2] = 10;
		ScanConfig.rangeSteps[3] = 13;
		
		// Exam defaults for the linear probe. These entries set only gain and zoom, and do not set
		// harmonic or focus.
		String exams = "{'thyroid':{'gain':80,'zoom':3},'smallparts':{'gain':60,'zoom':2,'},"
				+ "'pediatrics':{'gain':60,'zoom':2,'},'vascular':{'gain':60,'zoom':2,'},'carotid':{'gain':60,'zoom':2,'},'breast':{'gain':60,'zoom':2,'},'msk':{'gain':40,'zoom':1,'}}";
		
		loadExamSettings(exams);
	}
}
