/*
 * Sets a WCP preset on BaseMode with two focal zones per row and depth table entries of 90 to 200,
 * loads the six-exam table, and overrides createFrame to flip the frame buffer of the frame the
 * superclass builds. It sets no data group and does not call initLayout.
 */
package com.mimero.imaging;

public class WcpImagingPresetC extends BaseMode
{
	protected WcpImagingPresetC()
	{}
	
	public WcpImagingPresetC(String path)
	{
		super(path);
		
		buildFullName("WCP");
		imaging.depth = 20;
		imaging.sectorAngle = 1.7435839f;
		imaging.harmonic = false;
		imaging.offset = 0.0f;
		imaging.lineCount = 160;
		imaging.sampleCount = 512;
		
		imaging.lineStarts[0] = 512;
		imaging.lineStarts[1] = 512;
		imaging.lineStarts[2] = 512;
		imaging.lineStarts[3] = 512;
		
		imaging.depths[0] = 90;
		imaging.depths[1] = 130;
		imaging.depths[2] = 160;
		imaging.depths[3] = 200;
		imaging.lookupTable = CurveFactory.getInstance().buildCurve(5);
		imaging.gainScale = 50000000;
		imaging.divisors[0] = 11;
		imaging.divisors[1] = 16;
		imaging.divisors[2] = 20;
		imaging.divisors[3] = 25;
		
		// focus.count 2 matches the two columns filled per row; rows 1 to 3 keep 30 as the near
		// zone while the far zone moves from 70 to 100.
		focus.count = 2;
		focus.positions[0][0] = 20;
		focus.positions[0][1] = 50;
		
		focus.positions[1][0] = 30;
		focus.positions[1][1] = 70;
		
		focus.positions[2][0] = 30;
		focus.positions[2][1] = 80;
		
		focus.positions[3][0] = 30;
		focus.positions[3][1] = 100;
		
		focus.altCount = 2;
		focus.altPositions[0][0] = 20;
		focus.altPositions[0][1] = 50;
		
		focus.altPositions[1][0] = 30;
		focus.altPositions[1][1] = 70;
		
		focus.altPositions[2][0] = 30;
		focus.altPositions[2][1] = 80;
		
		focus.altPositions[3][0] = 30;
		focus.altPositions[3][1] = 100;
		
		focus.frequency = 3.5f;
		focus.altFrequency = 5.0f;
		
		
		
		String exams = "{'abdomen':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':3},"
	            + "'gynecology':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2},"
	            + "'obstetric':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2},"
	            + "'cardiac':{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2},"
	            + "'urology':{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2},"
	            + "'kidney':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2}}";
		loadExamSettings(exams);
	}
	
	
	@Override
	public ScanFrame createFrame()
	{
		ScanFrame dopConfig = super.createFrame();
		// Flips the buffer of the superclass frame in place and returns that same object.
		dopConfig.buffer.setFlipped(true);
		return dopConfig;
	}
}
