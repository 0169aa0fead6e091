package com.mimero.imaging;

/**
 * WAP imaging mode B with color parameters.
 */
public class WapImagingModeB extends ImagingParams {

    protected WapImagingModeB() {
    }

    /**
     * Mode B differs from A in modeType, brightness offsets, tap count, buffer length and the
     * post-processing index.
     */
    public WapImagingModeB(String name) {
        super(name);
        setModeName("WAP");

        // Scan config
        config.fieldOfView = 60f;
        config.sectorAngle = (float) Math.toRadians(60);
        config.invert = false;
        config.lineCount = 160;
        config.sampleCount = 512;
        config.windowSamples[0] = 512;
        config.windowSamples[1] = 512;
        config.windowSamples[2] = 512;
        config.windowSamples[3] = 512;
        config.depthSteps[0] = 90;
        config.depthSteps[1] = 160;
        config.depthSteps[2] = 220;
        config.depthSteps[3] = 305;
        config.curve = CurveFactory.getInstance().createCurve(4);
        config.sampleRate = 40000000f;
        config.prfSteps[0] = 9;
        config.prfSteps[1] = 16;
        config.prfSteps[2] = 22;
        config.prfSteps[3] = 31;

        // Imaging params
        imaging.modeType = 1;
        imaging.commands = 1;
        imaging.decoder[0][0] = 40f;
        imaging.decoder[1][0] = 60f;
        imaging.decoder[2][0] = 80f;
        imaging.decoder[3][0] = 100f;
        imaging.dynCommands = 1;
        imaging.scanMode[0][0] = 40f;
        imaging.scanMode[1][0] = 60f;
        imaging.scanMode[2][0] = 80f;
        imaging.scanMode[3][0] = 100f;
        // deviceBrightness mirrors colorParams.offsets below: 0, +7, -7.
        imaging.brightness = 3;
        imaging.deviceBrightness[0] = 0;
        imaging.deviceBrightness[1] = 7;
        imaging.deviceBrightness[2] = -7;
        imaging.modeVariant = 3.5f;
        imaging.brightnessHold = 5f;

        // Color params
        colorParams.stageCount = 1;
        colorParams.blockCount = 4;
        colorParams.depthStops[0] = 40f;
        colorParams.depthStops[1] = 60f;
        colorParams.depthStops[2] = 80f;
        colorParams.depthStops[3] = 100f;
        colorParams.tapCount = 20;
        colorParams.windowLength = 16;
        // Multiply before dividing so the integer result stays exact: 512 * 2 / 5 = 1024 / 5 =
        // 204.
        colorParams.bufferLength = config.sampleCount * 2 / 5;
        colorParams.overlap = 16;
        colorParams.threshold = 80;
        colorParams.bandCount = 4;
        colorParams.bands[0] = 1000;
        colorParams.bands[1] = 1250;
        colorParams.bands[2] = 1600;
        colorParams.bands[3] = 2000;
        colorParams.gainStep = 2.5f;
        colorParams.blockSize = 16;
        // shift 3 matches the three offsets set next.
        colorParams.shift = 3;
        colorParams.offsets[0] = 0;
        colorParams.offsets[1] = 7;
        colorParams.offsets[2] = -7;
        colorParams.smoothed = false;
        colorParams.levels = 4;
        colorParams.thresholds[0] = 40;
        colorParams.thresholds[1] = 60;
        colorParams.thresholds[2] = 80;
        colorParams.thresholds[3] = 100;
        colorParams.rangeCount = 4;
        colorParams.cutoffs[0] = 1250;
        colorParams.cutoffs[1] = 1600;
        colorParams.cutoffs[2] = 2000;
        colorParams.cutoffs[3] = 2500;
        colorParams.sampleSpan = 8;
        colorParams.ratio = 2.5f;
        colorParams.mode = 1;
        colorParams.windows[0] = 0;
        colorParams.order = 3;
        colorParams.gains[0] = 0xFF;
        colorParams.gains[1] = 0x80;
        colorParams.gains[2] = 0x40;
        colorParams.enabled = false;
        // Load per-exam default settings
        loadExamSettings(
            "{'abdomen':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':3},"
            + "'gynecology':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2},"
            + "'obstetric':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2},"
            + "'cardiac':{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2},"
            + "'urology':{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2},"
            + "'kidney':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2}}"
        );
        // Called last because initLayout reads config.lineCount.
        initLayout();
    }

    // Configure the acquisition/beamformer chain for the current operating mode.
    @Override
    protected void initLayout() {
        super.initLayout();
        setMode(40);
        // Interpolation is on here, unlike modes A and C.
        setInterpolate(true);
        // Color beam overlap from preferences
        Preferences prefs = Preferences.getInstance(null);
        colorBcLineStart = prefs.getInt(getColorBcLineStartKey(), config.lineCount / 2 - 30);
        colorBcLineEnd = prefs.getInt(getColorBcLineEndKey(), config.lineCount / 2 + 30);
        colorBdLinePos = prefs.getInt(getColorBdLinePosKey(), config.lineCount / 2);
    }

    @Override
    public boolean supportsDualFocus() {
        return true;
    }

    // Enable interpolation and switch the B-mode processing chain to mode 2.
    @Override
    public ImageProcessor createFrameSource() {
        ImageProcessor beam = super.createFrameSource();
        beam.setInterpolate(true);
        // Mode 2 replaces decimation, which modes A and C use.
        beam.setMode(2);
        return beam;
    }

    @Override
    public FrameBuffer createLineBuffer() {
        // 160 lines wide with a depth of 40, deeper than the 32 used in WapScanMode.
        return new FrameBuffer(config.lineCount, 40);
    }

    @Override
    public LineReverser createPostProcessor() {
        LineReverser b = super.createPostProcessor();
        b.blockSize = config.sampleCount;
        b.sliceSize = config.sampleCount / 2;
        b.blockReverse = true;
        b.sliceReverse = true;
        // Unlike A and C, the half index is off.
        b.halfIndex = false;
        return b;
    }

    @Override
    public BeamProfile createColorMapper() {
        float[] depthValues = new float[4];
        // Fixed at four entries, one per depth step.
        for (int i = 0; i < 4; i++) depthValues[i] = getSteerAngle(i);
        int lines = getLineCount();
        int samples = getSampleCount();
        double angleParam = 60.0;
        // 60 degrees in radians, matching sectorAngle; angleParam passes the same angle in
        // degrees.
        double angleRad = 1.0471975511965976;
        // A tilt of 7 degrees in radians.
        double tiltRad = 0.12217304763960307;
        BeamProfile processor = new BeamProfile();
        processor.configure(lines, samples, angleParam, angleRad, tiltRad, depthValues);
        return processor;
    }

    @Override
    public int defaultFilterIndex() {
        return 2;
    }
}
