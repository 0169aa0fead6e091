package com.mimero.imaging;

/**
 * A WFP linear preset with the same geometry as A and B. In this one, all four depths use 512
 * samples.
 */
public class WfpDopplerPresetC extends GainNode
{

	public WfpDopplerPresetC(String path)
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
		ScanConfig.sampleDepths[2] = 512;
		ScanConfig.sampleDepths[3] = 512;
		
		ScanConfig.ranges[0] = 45;
		// The ranges here are 45, 80, 100 and 120 with steps of 6, 10, 13 and 15, which differs
		// from presets A and B at index 1 and index 2.
		ScanConfig.ranges[1] = 80;
		ScanConfig.ranges[2] = 100;
		ScanConfig.ranges[3] = 120;
		
		ScanConfig.curve = CurveFactory.getInstance().create(1.1f);
		ScanConfig.samplingRate = 50000000; 
		ScanConfig.rangeSteps[0] = 6;
		ScanConfig.rangeSteps[1] = 10;
		ScanConfig.rangeSteps[2] = 13;
		ScanConfig.rangeSteps[3] = 15;
	}
}
