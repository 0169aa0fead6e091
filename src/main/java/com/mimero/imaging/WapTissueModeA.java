package com.mimero.imaging;

/**
 * WAP tissue mode A with a 60 degree field of view and 160 lines.
 */
public class WapTissueModeA extends BaseMode {

    protected WapTissueModeA() {
    }

    /**
     * Tissue mode uses the 50 MHz sample rate and curve 5, like WspScanMode, with 160 lines.
     */
    public WapTissueModeA(String name) {
        super(name);
        setModeName("WAP");

        // Scan config
        config.fieldOfView = 60f;
        config.sectorAngle = (float) Math.toRadians(60);
        config.invert = false;
        config.offset = 0f;
        config.lineCount = 160;
        config.sampleCount = 512;
        config.windowSamples[0] = 512;
        config.windowSamples[1] = 512;
        config.windowSamples[2] = 512;
        config.windowSamples[3] = 512;
        // Depth steps top out at 280, shallower than the 305 of the WAP imaging modes.
        config.depthSteps[0] = 90;
        config.depthSteps[1] = 160;
        config.depthSteps[2] = 200;
        config.depthSteps[3] = 280;
        config.curve = CurveFactory.getInstance().createCurve(5);
        config.sampleRate = 50000000f;
        // PRF steps rise with depth and stay index-aligned with depthSteps.
        config.prfSteps[0] = 11;
        config.prfSteps[1] = 20;
        config.prfSteps[2] = 25;
        config.prfSteps[3] = 36;

        // Imaging params
        imaging.commands = 2;
        // Two commands per row; decoder and scanMode hold identical values.
        imaging.decoder[0][0] = 20f;
        imaging.decoder[0][1] = 60f;
        imaging.decoder[1][0] = 30f;
        imaging.decoder[1][1] = 70f;
        imaging.decoder[2][0] = 40f;
        imaging.decoder[2][1] = 80f;
        imaging.decoder[3][0] = 50f;
        imaging.decoder[3][1] = 100f;
        imaging.dynCommands = 2;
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

    @Override
    public ScanFrame createPipeline() {
        // Reuses the superclass pipeline and only flips its buffer; the buffer must already exist
        // when super returns.
        ScanFrame gate = super.createPipeline();
        gate.buffer.setFlipped(true);
        return gate;
    }
}
