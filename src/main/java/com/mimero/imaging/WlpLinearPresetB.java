package com.mimero.imaging;

/**
 * This class has the same values as WlpLinearPresetA, so a change made to one of them has to be
 * mirrored in the other.
 */
public class WlpLinearPresetB extends DefaultDeviceModel
{

	public WlpLinearPresetB(String path)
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
		
		// This string is the same exam string used by WlpLinearPresetA.
		String exams = "{'thyroid':{'gain':80,'zoom':3},'smallparts':{'gain':60,'zoom':2,'},"
				+ "'pediatrics':{'gain':60,'zoom':2,'},'vascular':{'gain':60,'zoom':2,'},'carotid':{'gain':60,'zoom':2,'},'breast':{'gain':60,'zoom':2,'},'msk':{'gain':40,'zoom':1,'}}";
		loadExamSettings(exams);
	}

}
