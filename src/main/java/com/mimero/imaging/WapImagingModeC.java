/*
 * Builds a sector imaging mode with exactly the same scan, focus, color and per-exam settings,
 * layout and factory overrides as WapImagingModeA. The constructor fills the inherited imaging,
 * focus and data settings, loads the exam table, then calls initLayout, which reads the color line
 * window from preferences with defaults derived from lineCount. The factories adjust
 * superclass-built objects, sizing the post-processor from sampleCount. The two classes hold
 * separate copies of these values, so a change to one has to be made in the other to keep them
 * equal.
 */
package com.mimero.imaging;

/**
 * WAP imaging mode C with color parameters.
 */
public class WapImagingModeC extends ImagingParams {

    /**
     * Only the superclass no-arg constructor runs here, so none of the scan, focus or color values
     * set below are applied.
     */
    protected WapImagingModeC() {
    }

    public WapImagingModeC(String name) {
        super(name);
        buildFullName("WAP");

        // Scan config
        imaging.depth = 60f;
        imaging.sectorAngle = (float) Math.toRadians(60);
        imaging.harmonic = false;
        imaging.lineCount = 160;
        imaging.sampleCount = 512;
        imaging.lineStarts[0] = 512;
        imaging.lineStarts[1] = 512;
        imaging.lineStarts[2] = 512;
        imaging.lineStarts[3] = 512;
        imaging.depths[0] = 90;
        imaging.depths[1] = 160;
        imaging.depths[2] = 220;
        imaging.depths[3] = 305;
        imaging.lookupTable = CurveFactory.getInstance().buildCurve(4);
        imaging.gainScale = 40000000f;
        imaging.divisors[0] = 9;
        imaging.divisors[1] = 16;
        imaging.divisors[2] = 22;
        imaging.divisors[3] = 31;

        // Imaging params
        focus.count = 1;
        // Each of the four rows gets a single focus position in column 0, matching focus.count of
        // 1.
        focus.positions[0][0] = 40f;
        focus.positions[1][0] = 60f;
        focus.positions[2][0] = 80f;
        focus.positions[3][0] = 100f;
        focus.altCount = 1;
        focus.altPositions[0][0] = 40f;
        focus.altPositions[1][0] = 60f;
        focus.altPositions[2][0] = 80f;
        focus.altPositions[3][0] = 100f;
        focus.frequency = 3.5f;
        focus.altFrequency = 5f;

        // Color params
        data.lineCount = 4;
        data.lineValues[0] = 40f;
        data.lineValues[1] = 60f;
        data.lineValues[2] = 80f;
        data.lineValues[3] = 100f;
        data.startLine = 10;
        data.endLine = 16;
        // Must follow the sampleCount assignment; 512 / 3 = 170 with integer division.
        data.maxLineIndex = imaging.sampleCount / 3;
        data.stepCount = 4;
        data.stepValues[0] = 1000;
        data.stepValues[1] = 1250;
        data.stepValues[2] = 1600;
        data.stepValues[3] = 2000;
        data.focusFactor = 2.5f;
        data.totalSamples = 16;
        data.depthCount = 1;
        data.depthValues[0] = 0;
        data.colorHarmonic = false;
        data.fieldCount = 4;
        data.fieldValues[0] = 40;
        data.fieldValues[1] = 60;
        data.fieldValues[2] = 80;
        data.fieldValues[3] = 100;
        data.rangeLimit = 4;
        data.steerValues[0] = 1250;
        data.steerValues[1] = 1600;
        data.steerValues[2] = 2000;
        data.steerValues[3] = 2500;
        data.steerScale = 8;
        data.scaleFactor = 2.5f;
        data.windowCount = 1;
        data.windowValues[0] = 0;
        data.sampleMax = 3;
        data.sampleValues[0] = 0xFF;
        data.sampleValues[1] = 0x80;
        data.sampleValues[2] = 0x40;
        data.pwHarmonic = false;
        // Load per-exam default settings
        loadExamSettings(
            "{'abdomen':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':3},"
            + "'gynecology':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2},"
            + "'obstetric':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2},"
            + "'cardiac':{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2},"
            + "'urology':{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2},"
            + "'kidney':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2}}"
        );
        // Runs last so the lineCount-based defaults it computes see the 160 assigned above.
        initLayout();
    }

    @Override
    protected void initLayout() {
        super.initLayout();
        setBdDynamicRange(40);
        // Runs after super.initLayout, so these values (dynamic range 40, autofocus off) take
        // effect even if the base layout sets the same options.
        setAutoFocus(false);
        // Color beam overlap from preferences
        Preferences prefs = Preferences.getInstance(null);
        // The fallbacks center the window on the middle line: 50 to 110, with the D line at 80.
        colorBcLineStart = prefs.getInt(bcLineStartKey(), imaging.lineCount / 2 - 30);
        colorBcLineEnd = prefs.getInt(bcLineEndKey(), imaging.lineCount / 2 + 30);
        colorBdLinePos = prefs.getInt(bdLinePosKey(), imaging.lineCount / 2);
    }

    @Override
    public boolean supportsHarmonic() {
        return true;
    }

    // Add decimation and interpolation to the B-mode processing chain.
    @Override
    public ImageProcessor createFrameSource() {
        // Keeps the superclass frame source and adds decimation and interpolation, as mode A does.
        ImageProcessor beam = super.createFrameSource();
        beam.setDecimated(true);
        beam.setInterpolate(true);
        return beam;
    }

    @Override
    public LineReverser createPostProcessor() {
        LineReverser b = super.createPostProcessor();
        // 512-sample block and 256-sample slice, both read from sampleCount at call time.
        b.blockSize = imaging.sampleCount;
        b.sliceSize = imaging.sampleCount / 2;
        b.blockReverse = true;
        b.sliceReverse = true;
        // Mode B sets this false.
        b.halfIndex = true;
        return b;
    }

    @Override
    public int defaultFilterIndex() {
        // Mode B returns 2 instead.
        return 1;
    }
}
