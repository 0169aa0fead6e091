package com.mimero.imaging;

/**
 * WHP configuration with focus and gain controller settings.
 */
public class WhpAdvancedPreset extends ControllerScanner {

	/**
	 * Leaves config and controller unset, for subclasses that configure themselves.
	 */
	protected WhpAdvancedPreset()
	{

	}

	public WhpAdvancedPreset( String title ) {
		super( title );

		setCode("WHP");

		config.radius = 100000;
		config.angle = computeAngle( 25.6f );
		config.convex = true;
		config.offset = 25.6f;

		config.lineCount = 128;
		config.sampleCount = 512;
		config.sampleCounts[0] = 512;
		config.sampleCounts[1] = 512;
		config.sampleCounts[2] = 512;
		config.sampleCounts[3] = 512;

		config.depthLimits[0] = 20;
		config.depthLimits[1] = 30;
		config.depthLimits[2] = 40;
		config.depthLimits[3] = 55;

		config.curve = CurveFactory.getInstance().create( 5 );

		config.sampleRate = 50000000;
		config.kernels[0] = 3;
		config.kernels[1] = 4;
		config.kernels[2] = 5;
		config.kernels[3] = 7;

		// Each depth step lists focusCount focus positions. With steerCount at 1, only
		// focusLimits[n][0] is filled.
		controller.focusCount = 2;

		controller.focusPositions[0][0] = 6;
		controller.focusPositions[0][1] = 12;

		controller.focusPositions[1][0] = 9;
		controller.focusPositions[1][1] = 15;

		controller.focusPositions[2][0] = 9;
		controller.focusPositions[2][1] = 20;

		controller.focusPositions[3][0] = 9;
		controller.focusPositions[3][1] = 25;

		controller.steerCount = 1;

		controller.focusLimits[0][0] = 6;
		controller.focusLimits[1][0] = 9;
		controller.focusLimits[2][0] = 12;
        controller.focusLimits[3][0] = 15;

		controller.gainMin = 8;
		controller.gainMax = 12;
	}
}
