/*
 * Sets WCP probe values on a BaseMode subclass: imaging geometry, four-entry depth tables, three
 * focal zones per row and two transmit frequencies, then loads the shared six-exam settings table.
 * Unlike the ImagingParams presets, it sets no data group, calls no initLayout and overrides only
 * supportsRevert.
 */
package com.mimero.imaging;

public class WcpDopplerPreset extends BaseMode
{
	protected WcpDopplerPreset()
	{}
	
	public WcpDopplerPreset(String path)
	{
		super(path);
		
		buildFullName("WCP");
		imaging.depth = 10;
		imaging.sectorAngle = 2.5399776f;
		imaging.harmonic = false;
		imaging.offset = 0.0f;
		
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
		// Uses curve parameter 5 and gain scale 50000000, where the ImagingParams presets here use
		// 4 and 40000000.
		imaging.lookupTable = CurveFactory.getInstance().buildCurve(5);
		imaging.gainScale = 50000000;
		imaging.divisors[0] = 5;
		imaging.divisors[1] = 8;
		imaging.divisors[2] = 10;
		imaging.divisors[3] = 13;
		
		
		// focus.count 3 matches the three columns filled in each of rows 0 to 3, all holding 10,
		// 20 and 40.
		focus.count = 3;
		focus.positions[0][0] = 10;
		focus.positions[0][1] = 20;
		focus.positions[0][2] = 40;
		
		focus.positions[1][0] = 10;
		focus.positions[1][1] = 20;
		focus.positions[1][2] = 40;
		
		focus.positions[2][0] = 10;
		focus.positions[2][1] = 20;
		focus.positions[2][2] = 40;
		
		focus.positions[3][0] = 10;
		focus.positions[3][1] = 20;
		focus.positions[3][2] = 40;
		
		// altCount and altPositions repeat the main focus table exactly, so an edit to one usually
		// belongs in both.
		focus.altCount = 3;
		focus.altPositions[0][0] = 10;
		focus.altPositions[0][1] = 20;
		focus.altPositions[0][2] = 40;
		
		focus.altPositions[1][0] = 10;
		focus.altPositions[1][1] = 20;
		focus.altPositions[1][2] = 40;
		
		focus.altPositions[2][0] = 10;
		focus.altPositions[2][1] = 20;
		focus.altPositions[2][2] = 40;
		
		focus.altPositions[3][0] = 10;
		focus.altPositions[3][1] = 20;
		focus.altPositions[3][2] = 40;
		
		focus.frequency = 6.5f;
		focus.altFrequency = 8.0f;
		
		
		String exams = "{'abdomen':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':3},"
	            + "'gynecology':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2},"
	            + "'obstetric':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2},"
	            + "'cardiac':{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2},"
	            + "'urology':{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2},"
	            + "'kidney':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2}}";
		loadExamSettings(exams);
	}
	
	@Override
	public boolean supportsRevert()
	{
		return true;
	}
}
