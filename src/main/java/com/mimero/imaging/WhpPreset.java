/*
 * Fills the inherited imaging settings with fixed values and loads per-exam gain and zoom
 * settings; no focus fields are set here, so they keep whatever the superclass constructor leaves.
 */
package com.mimero.imaging;

public class WhpPreset extends DefaultDeviceModel {

	public WhpPreset(String title) {
		super( title );

		buildFullName("WHP");

		imaging.depth = 100000;
		imaging.sectorAngle = computeAngle( 25.6f );
		imaging.harmonic = true;
		imaging.offset = 25.6f;

		imaging.lineCount = 128;
		imaging.sampleCount = 512;
		imaging.lineStarts[0] = 512;
		imaging.lineStarts[1] = 512;
		imaging.lineStarts[2] = 512;
		imaging.lineStarts[3] = 512;

		imaging.depths[0] = 20;
		imaging.depths[1] = 30;
		imaging.depths[2] = 40;
        imaging.depths[3] = 50;

		imaging.lookupTable = CurveFactory.getInstance().buildCurve( 1.0f );



		imaging.gainScale = 50000000;
		imaging.divisors[0] = 3;
		imaging.divisors[1] = 4;
		imaging.divisors[2] = 5;
		imaging.divisors[3] = 7;


		// This preset string is passed as is to loadExamSettings.
		loadExamSettings("{'thyroid':{'gain':80,'zoom':3},'smallparts':{'gain':60,'zoom':2},'pediatrics':{'gain':60,'zoom':2},'vascular':{'gain':60,'zoom':2},'carotid':{'gain':60,'zoom':2},'breast':{'gain':60,'zoom':2},'msk':{'gain':40,'zoom':1}}");
	}
}
