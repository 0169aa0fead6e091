package com.mimero.imaging;

/**
 * WSP scan mode with a 60 degree field of view.
 */
public class WspScanMode extends BaseMode {

    protected WspScanMode() {
    }

    /**
     * Values set here overwrite whatever the superclass constructor left in config and imaging, so
     * super(name) must run first.
     */
    public WspScanMode(String name) {
        super(name);
        setModeName("WSP");

        // Scan config
        config.fieldOfView = 60f;
        // Keep this equal to fieldOfView; 60 degrees converts to about 1.0472 radians.
        config.sectorAngle = (float) Math.toRadians(60);
        config.invert = false;
        config.offset = 0f;
        config.lineCount = 128;
        config.sampleCount = 512;
        // All four window sizes match sampleCount, so each depth step reads the full 512-sample
        // line.
        config.windowSamples[0] = 512;
        config.windowSamples[1] = 512;
        config.windowSamples[2] = 512;
        config.windowSamples[3] = 512;
        // The four depth steps rise in order and are indexed in step with prfSteps below.
        config.depthSteps[0] = 90;
        config.depthSteps[1] = 120;
        config.depthSteps[2] = 160;
        config.depthSteps[3] = 200;
        config.curve = CurveFactory.getInstance().createCurve(5);
        config.sampleRate = 50000000f;
        config.prfSteps[0] = 11;
        config.prfSteps[1] = 16;
        config.prfSteps[2] = 20;
        config.prfSteps[3] = 25;

        // Imaging params
        imaging.commands = 2;
        // With commands set to 2, each row holds two values; row index follows the same four-step
        // layout as depthSteps.
        imaging.decoder[0][0] = 20f;
        imaging.decoder[0][1] = 60f;
        imaging.decoder[1][0] = 30f;
        imaging.decoder[1][1] = 70f;
        imaging.decoder[2][0] = 40f;
        imaging.decoder[2][1] = 80f;
        imaging.decoder[3][0] = 50f;
        imaging.decoder[3][1] = 100f;
        imaging.dynCommands = 2;
        // These rows repeat the decoder table entry for entry; change both together.
        imaging.scanMode[0][0] = 20f;
        imaging.scanMode[0][1] = 60f;
        imaging.scanMode[1][0] = 30f;
        imaging.scanMode[1][1] = 70f;
        imaging.scanMode[2][0] = 40f;
        imaging.scanMode[2][1] = 80f;
        imaging.scanMode[3][0] = 50f;
        imaging.scanMode[3][1] = 100f;
        imaging.modeVariant = 3.5f;
        imaging.brightnessHold = 5f;

        // Load per-exam default settings
        loadExamSettings(
            "{'abdomen':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':3},"
            + "'gynecology':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2},"
            + "'obstetric':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2},"
            + "'cardiac':{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2},"
            + "'urology':{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2},"
            + "'kidney':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2}}"
        );
    }
}
