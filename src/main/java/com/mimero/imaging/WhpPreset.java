package com.mimero.imaging;

/**
 * WHP device configuration with a convex geometry of radius 100000 and four depth steps.
 */
public class WhpPreset extends DefaultDeviceModel {

	public WhpPreset(String title) {
		super( title );

		setCode("WHP");

		// A radius this large next to convex = true makes the array nearly flat.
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
        config.depthLimits[3] = 50;

		config.curve = CurveFactory.getInstance().create( 1.0f );



		config.sampleRate = 50000000;
		config.kernels[0] = 3;
		config.kernels[1] = 4;
		config.kernels[2] = 5;
		config.kernels[3] = 7;


		// This preset string is passed as is to loadPresets. Several entries end with a stray
		// quote.
		loadPresets("{'thyroid':{'gain':80,'zoom':3},'smallparts':{'gain':60,'zoom':2,'},'pediatrics':{'gain':60,'zoom':2,'},'vascular':{'gain':60,'zoom':2,'},'carotid':{'gain':60,'zoom':2,'},'breast':{'gain':60,'zoom':2,'},'msk':{'gain':40,'zoom':1,'}}");
	}
}
