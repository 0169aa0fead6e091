package com.mimero.imaging;

/**
 * WAP scan mode with a 60 degree field of view.
 */
public class WapScanMode extends ColorSource {

    protected WapScanMode() {
    }

    /**
     * This class sets offset, unlike the imaging modes that leave it to the superclass.
     */
    public WapScanMode(String name) {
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
        // WAP depth steps reach 305, deeper than WSP, and pair with the slower 40 MHz sample rate
        // below.
        config.depthSteps[0] = 90;
        config.depthSteps[1] = 160;
        config.depthSteps[2] = 220;
        config.depthSteps[3] = 305;
        config.curve = CurveFactory.getInstance().createCurve(5);
        config.sampleRate = 40000000f;
        config.prfSteps[0] = 9;
        config.prfSteps[1] = 16;
        config.prfSteps[2] = 22;
        config.prfSteps[3] = 31;

        // Imaging params
        imaging.commands = 2;
        imaging.decoder[0][0] = 30f;
        imaging.decoder[0][1] = 60f;
        imaging.decoder[1][0] = 40f;
        imaging.decoder[1][1] = 80f;
        imaging.decoder[2][0] = 40f;
        imaging.decoder[2][1] = 100f;
        imaging.decoder[3][0] = 40f;
        imaging.decoder[3][1] = 120f;
        // dynCommands is 1, so only column 0 of each scanMode row is filled.
        imaging.dynCommands = 1;
        imaging.scanMode[0][0] = 40f;
        imaging.scanMode[1][0] = 60f;
        imaging.scanMode[2][0] = 80f;
        imaging.scanMode[3][0] = 120f;
        imaging.modeVariant = 3.5f;
        imaging.brightnessHold = 5f;

        // PW params
        pwParams.stageCount = 4;
        pwParams.depthStops[0] = 40f;
        pwParams.depthStops[1] = 60f;
        pwParams.depthStops[2] = 80f;
        pwParams.depthStops[3] = 120f;
        // rateSteps line up with the four depthStops; the deeper two stops drop to 1600.
        pwParams.pulseRate = 2000;
        pwParams.rateSteps[0] = 2000;
        pwParams.rateSteps[1] = 2000;
        pwParams.rateSteps[2] = 1600;
        pwParams.rateSteps[3] = 1600;
        pwParams.gainStep = 2.5f;
        pwParams.lowPass = false;
        pwParams.highPass = false;

        // Color params
        // Color beam overlap boundaries from preferences
        Preferences prefs = Preferences.getInstance(null);
        // Defaults centre a 32-line band on the middle line: with 160 lines, 64 to 96. Stored
        // preferences override these and are not range-checked here.
        colorBcLineStart = prefs.getInt(getColorBcLineStartKey(), config.lineCount / 2 - 16);
        colorBcLineEnd = prefs.getInt(getColorBcLineEndKey(), config.lineCount / 2 + 16);
        // setBdStartPoint(60) runs after this read and may replace the value just loaded.
        colorBdStartPoint = prefs.getInt(getColorBdStartPointKey(), config.lineCount / 2);
        setBdStartPoint(60);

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
        // A new renderer is built here instead of extending the superclass pipeline.
        FrameRenderer cdi = new FrameRenderer();
        // 32-line buffer spanning the full line count
        cdi.buffer = new FrameBuffer(config.lineCount, 32);
        cdi.buffer.setFlipped(true);
        cdi.scan = this;
        // Starts at the middle line, 80 for 160 lines.
        cdi.setPosition(config.lineCount / 2);
        return cdi;
    }
}
