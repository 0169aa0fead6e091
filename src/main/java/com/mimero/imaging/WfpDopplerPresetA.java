/*
 * Sets WFP imaging values on DefaultDeviceModel: a sector angle from computeAngle(38.4f) with the
 * same 38.4 stored as offset, harmonic on, 128 lines of 512 samples, and four-entry depth tables.
 * It loads no exam table.
 */
package com.mimero.imaging;

public class WfpDopplerPresetA extends DefaultDeviceModel
{
	public WfpDopplerPresetA(String path)
	{
		super(path);
		
		buildFullName("WFP");
		imaging.depth = 100000;
		imaging.sectorAngle = computeAngle(38.4f);
		imaging.harmonic = true;
		imaging.offset = 38.4f;
		
		imaging.lineCount = 128;
		imaging.sampleCount = 512;
		
		imaging.lineStarts[0] = 512;
		imaging.lineStarts[1] = 512;
		imaging.lineStarts[2] = 395;
		imaging.lineStarts[3] = 512;
		
		imaging.depths[0] = 45;
		imaging.depths[1] = 60;
		imaging.depths[2] = 80;
		imaging.depths[3] = 120;
		imaging.lookupTable = CurveFactory.getInstance().buildCurve(1.1f);
		imaging.gainScale = 50000000;
		imaging.divisors[0] = 6;
		imaging.divisors[1] = 8;
		imaging.divisors[2] = 13;
		imaging.divisors[3] = 15;
	}
}
