package com.mimero.imaging;

/**
 * WFP linear preset. The large radius of 100000 makes the geometry effectively flat, and the angle
 * is derived from the 38.4 width.
 */
public class WfpDopplerPresetA extends DefaultDeviceModel
{
	public WfpDopplerPresetA(String path)
	{
		super(path);
		
		setProbeFamily("WFP");
		ScanConfig.radius = 100000;
		ScanConfig.scanAngle = computeAngle(38.4f);
		ScanConfig.linear = true;
		ScanConfig.width = 38.4f;
		
		ScanConfig.lineCount = 128;
		ScanConfig.sampleCount = 512;
		
		ScanConfig.sampleDepths[0] = 512;
		ScanConfig.sampleDepths[1] = 512;
		// Depth index 2 uses 395 samples instead of 512.
		ScanConfig.sampleDepths[2] = 395;
		ScanConfig.sampleDepths[3] = 512;
		
		ScanConfig.ranges[0] = 45;
		ScanConfig.ranges[1] = 60;
		ScanConfig.ranges[2] = 80;
		ScanConfig.ranges[3] = 120;
		ScanConfig.curve = CurveFactory.getInstance().create(1.1f);
		ScanConfig.samplingRate = 50000000;
		ScanConfig.rangeSteps[0] = 6;
		ScanConfig.rangeSteps[1] = 8;
		ScanConfig.rangeSteps[2] = 13;
		ScanConfig.rangeSteps[3] = 15;
	}
}
