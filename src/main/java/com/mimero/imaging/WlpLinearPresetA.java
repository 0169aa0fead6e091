/*
 * Sets WLP imaging values on DefaultDeviceModel, with the sector angle computed from 38.4 and that
 * same value stored as offset, then loads an exam table.
 */
package com.mimero.imaging;

public class WlpLinearPresetA extends DefaultDeviceModel
{
	public WlpLinearPresetA(String path)
	{
		super(path);
		
		buildFullName("WLP");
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
		
		imaging.depths[0] = 40;
		imaging.depths[1] = 60;
		imaging.depths[2] = 80;
		imaging.depths[3] = 100;
		imaging.lookupTable = CurveFactory.getInstance().buildCurve(1.3f);
		imaging.gainScale = 50000000;
		imaging.divisors[0] = 5;
		imaging.divisors[1] = 8;
		imaging.divisors[2] = 10;
		imaging.divisors[3] = 13;
		
		// Seven exams, each with only gain and zoom keys; thyroid has the highest values, 80 and
		// 3, and msk the lowest, 40 and 1.
		String exams = "{'thyroid':{'gain':80,'zoom':3},'smallparts':{'gain':60,'zoom':2},"
				+ "'pediatrics':{'gain':60,'zoom':2},'vascular':{'gain':60,'zoom':2},'carotid':{'gain':60,'zoom':2},'breast':{'gain':60,'zoom':2},'msk':{'gain':40,'zoom':1}}";
		
		loadExamSettings(exams);
	}
}
