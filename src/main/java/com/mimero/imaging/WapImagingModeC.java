package com.mimero.imaging;

/**
 * WAP imaging mode C with color parameters.
 */
public class WapImagingModeC extends ImagingParams {

    protected WapImagingModeC() {
    }

    /**
     * Settings match WapImagingModeA; keep the two in step when editing either.
     */
    public WapImagingModeC(String name) {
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
        // Curve 4 matches the other imaging modes, unlike the curve 5 of the scan modes.
        config.curve = CurveFactory.getInstance().createCurve(4);
        config.sampleRate = 40000000f;
        config.prfSteps[0] = 9;
        config.prfSteps[1] = 16;
        config.prfSteps[2] = 22;
        config.prfSteps[3] = 31;

        // Imaging params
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
        imaging.modeVariant = 3.5f;
        imaging.brightnessHold = 5f;

        // Color params
        colorParams.blockCount = 4;
        colorParams.depthStops[0] = 40f;
        colorParams.depthStops[1] = 60f;
        colorParams.depthStops[2] = 80f;
        colorParams.depthStops[3] = 100f;
        colorParams.tapCount = 10;
        colorParams.windowLength = 16;
        // Integer division: 512 / 3 gives 170.
        colorParams.bufferLength = config.sampleCount / 3;
        colorParams.bandCount = 4;
        colorParams.bands[0] = 1000;
        colorParams.bands[1] = 1250;
        colorParams.bands[2] = 1600;
        colorParams.bands[3] = 2000;
        colorParams.gainStep = 2.5f;
        colorParams.blockSize = 16;
        colorParams.shift = 1;
        colorParams.offsets[0] = 0;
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
        // Color processing starts disabled.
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
        // Must follow the config setup because the preference defaults read lineCount.
        initLayout();
    }

    @Override
    protected void initLayout() {
        // Superclass layout must run first; the values below overwrite what it sets.
        super.initLayout();
        setMode(40);
        setInterpolate(false);
        // Color beam overlap from preferences
        Preferences prefs = Preferences.getInstance(null);
        // With 160 lines the default band runs from 50 to 110, centred on 80.
        colorBcLineStart = prefs.getInt(getColorBcLineStartKey(), config.lineCount / 2 - 30);
        colorBcLineEnd = prefs.getInt(getColorBcLineEndKey(), config.lineCount / 2 + 30);
        colorBdLinePos = prefs.getInt(getColorBdLinePosKey(), config.lineCount / 2);
    }

    @Override
    public boolean supportsDualFocus() {
        return true;
    }

    // Add decimation and interpolation to the B-mode processing chain.
    @Override
    public ImageProcessor createFrameSource() {
        // Decimation and interpolation are added to the chain the superclass builds.
        ImageProcessor beam = super.createFrameSource();
        beam.setDecimated(true);
        beam.setInterpolate(true);
        return beam;
    }

    @Override
    public LineReverser createPostProcessor() {
        LineReverser b = super.createPostProcessor();
        // A 512-sample block splits into two 256-sample slices, both reversed.
        b.blockSize = config.sampleCount;
        b.sliceSize = config.sampleCount / 2;
        b.blockReverse = true;
        b.sliceReverse = true;
        b.halfIndex = true;
        return b;
    }

    @Override
    public int defaultFilterIndex() {
        return 1;
    }
}
