/*
 * Builds a preset by filling the inherited imaging and focus settings with fixed values after the
 * superclass constructor runs with the title. Each focus.positions row sets focus.count entries,
 * and each altPositions row sets focus.altCount entries.
 */
package com.mimero.imaging;

public class WhpAdvancedPreset extends ControllerScanner {

	/**
	 * Only the superclass no-argument constructor runs here; no settings are filled.
	 */
	protected WhpAdvancedPreset()
	{

	}

	public WhpAdvancedPreset( String title ) {
		super( title );

		// Runs before the settings below are filled in.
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
		imaging.depths[3] = 55;

		imaging.lookupTable = CurveFactory.getInstance().buildCurve( 5 );

		imaging.gainScale = 50000000;
		imaging.divisors[0] = 3;
		imaging.divisors[1] = 4;
		imaging.divisors[2] = 5;
		imaging.divisors[3] = 7;

		// Each of the four position rows below sets exactly this many entries.
		focus.count = 2;

		focus.positions[0][0] = 6;
		focus.positions[0][1] = 12;

		focus.positions[1][0] = 9;
		focus.positions[1][1] = 15;

		focus.positions[2][0] = 9;
		focus.positions[2][1] = 20;

		focus.positions[3][0] = 9;
		focus.positions[3][1] = 25;

		focus.altCount = 1;

		focus.altPositions[0][0] = 6;
		focus.altPositions[1][0] = 9;
		focus.altPositions[2][0] = 12;
        focus.altPositions[3][0] = 15;

		focus.frequency = 8;
		focus.altFrequency = 12;
	}
}
