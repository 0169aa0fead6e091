package com.mimero.imaging;

/**
 * WSP linear configuration: 160 lines across a 60-degree span, with three focus points per depth
 * step.
 */
public class WspPreset extends BaseMode {

    /**
     * Leaves config and controller unset, for subclasses that configure themselves.
     */
    protected WspPreset()
    {

    }

    public WspPreset(String title) {
        super( title );

        setCode("WSP");

        config.radius = 60;
        // Math.PI / 3 is 60 degrees, written in radians.
        config.angle = (float)Math.PI / 3.0f;
        config.convex = false;
        config.offset = 0.0f;

        config.lineCount = 160;
        config.sampleCount = 512;
        config.sampleCounts[0] = 512;
        config.sampleCounts[1] = 512;
        config.sampleCounts[2] = 512;
        config.sampleCounts[3] = 512;

        config.depthLimits[0] = 90;
        config.depthLimits[1] = 130;
        config.depthLimits[2] = 160;
        config.depthLimits[3] = 200;

        config.curve = CurveFactory.getInstance().create( 5 );

        config.sampleRate = 50000000;
        config.kernels[0] = 11;
        config.kernels[1] = 16;
        config.kernels[2] = 20;
        config.kernels[3] = 25;

        controller.focusCount = 3;

        // The row index is the depth step matching depthLimits. Each row holds focusCount
        // positions, and they increase with depth.
        controller.focusPositions[0][0] = 20;
        controller.focusPositions[0][1] = 40;
        controller.focusPositions[0][2] = 60;


        controller.focusPositions[1][0] = 30;
        controller.focusPositions[1][1] = 50;
        controller.focusPositions[1][2] = 70;


        controller.focusPositions[2][0] = 30;
        controller.focusPositions[2][1] = 50;
        controller.focusPositions[2][2] = 80;

        controller.focusPositions[3][0] = 30;
        controller.focusPositions[3][1] = 60;
        controller.focusPositions[3][2] = 100;

        // With steerCount at 2, each depth step defines two focus limits.
        controller.steerCount = 2;

        controller.focusLimits[0][0] = 30;
        controller.focusLimits[0][1] = 50;

        controller.focusLimits[1][0] = 30;
        controller.focusLimits[1][1] = 70;

        controller.focusLimits[2][0] = 40;
        controller.focusLimits[2][1] = 80;

        controller.focusLimits[3][0] = 50;
        controller.focusLimits[3][1] = 100;


        controller.gainMin = 3.5f;
        controller.gainMax = 5.0f;


        // Each key is an exam preset. It sets gain, harmonic mode, dynamic range ('dr'),
        // enhancement level and focus position.
        loadPresets("{'abdomen':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':3},'gynecology':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2},'obstetric':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2},'cardiac':{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2},'urology':{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2},'kidney':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2}}");
    }


    /**
     * Frames from this preset start with their buffer active.
     */
    @Override
    public ScanFrame createFrame() {
        ScanFrame frame = super.createFrame();
        frame.buffer.setActive( true );
        return frame;
    }
}
