/*
 * Sets WFP values on a GainNode base like WfpDopplerPresetB, except that all four lineStarts are
 * 512 and entry 1 of the depth and divisor tables is 80 and 10. Sector angle and offset both
 * derive from 38.4.
 */
package com.mimero.imaging;

public class WfpDopplerPresetC extends GainNode
{

	public WfpDopplerPresetC(String path)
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
		imaging.lineStarts[2] = 512;
		imaging.lineStarts[3] = 512;
		
		imaging.depths[0] = 45;
		imaging.depths[1] = 80;
		imaging.depths[2] = 100;
		imaging.depths[3] = 120;
		
		imaging.lookupTable = CurveFactory.getInstance().buildCurve(1.1f);
		imaging.gainScale = 50000000; 
		imaging.divisors[0] = 6;
		imaging.divisors[1] = 10;
		imaging.divisors[2] = 13;
		imaging.divisors[3] = 15;
	}
}
