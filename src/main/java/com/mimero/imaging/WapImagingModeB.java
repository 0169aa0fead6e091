/*
 * Builds a steered variant of the sector imaging mode: with the same scan table as modes A and C,
 * it adds three steer angles (0, 7, -7) to both the focus and color data settings, turns autofocus
 * on, and supplies its own line buffer and color mapper. The constructor fills imaging, focus and
 * data, loads the per-exam defaults and then calls initLayout, which reads the color line window
 * from preferences with defaults derived from lineCount. The factories read line count, sample
 * count and steer angles when they are called, so they reflect the values left by the constructor
 * and any later setters.
 */
package com.mimero.imaging;

/**
 * WAP imaging mode B with color parameters.
 */
public class WapImagingModeB extends ImagingParams {

    /**
     * Only the superclass no-arg constructor runs here, so none of the scan, focus or color values
     * set below are applied.
     */
    protected WapImagingModeB() {
    }

    public WapImagingModeB(String name) {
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
        focus.steerMode = 1;
        focus.count = 1;
        focus.positions[0][0] = 40f;
        focus.positions[1][0] = 60f;
        focus.positions[2][0] = 80f;
        focus.positions[3][0] = 100f;
        focus.altCount = 1;
        focus.altPositions[0][0] = 40f;
        focus.altPositions[1][0] = 60f;
        focus.altPositions[2][0] = 80f;
        focus.altPositions[3][0] = 100f;
        focus.steerCount = 3;
        // The steer order is center first, then +7, then -7; steerCount of 3 matches the three
        // entries.
        focus.steerAngles[0] = 0;
        focus.steerAngles[1] = 7;
        focus.steerAngles[2] = -7;
        focus.frequency = 3.5f;
        focus.altFrequency = 5f;

        // Color params
        data.format = 1;
        data.lineCount = 4;
        data.lineValues[0] = 40f;
        data.lineValues[1] = 60f;
        data.lineValues[2] = 80f;
        data.lineValues[3] = 100f;
        data.startLine = 20;
        data.endLine = 16;
        // Evaluated after sampleCount is set: 512 * 2 / 5 = 1024 / 5 = 204 in integer arithmetic,
        // a wider limit than the 170 used by modes A and C.
        data.maxLineIndex = imaging.sampleCount * 2 / 5;
        data.sampleOffset = 16;
        data.sampleStart = 80;
        data.stepCount = 4;
        data.stepValues[0] = 1000;
        data.stepValues[1] = 1250;
        data.stepValues[2] = 1600;
        data.stepValues[3] = 2000;
        data.focusFactor = 2.5f;
        data.totalSamples = 16;
        data.depthCount = 3;
        // The color depth list repeats the three steer angles in the same order, with depthCount 3
        // matching them.
        data.depthValues[0] = 0;
        data.depthValues[1] = 7;
        data.depthValues[2] = -7;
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
        // Runs last so the lineCount-based defaults in initLayout see the 160 assigned above.
        initLayout();
    }

    // Configure the acquisition/beamformer chain for the current operating mode.
    @Override
    protected void initLayout() {
        super.initLayout();
        setBdDynamicRange(40);
        // Unlike modes A and C, autofocus is enabled; this runs after super.initLayout, so it wins
        // if the base layout sets the same option.
        setAutoFocus(true);
        // Color beam overlap from preferences
        Preferences prefs = Preferences.getInstance(null);
        // The fallbacks give a window from 160 / 2 - 30 = 50 to 160 / 2 + 30 = 110, with the D
        // line at 80.
        colorBcLineStart = prefs.getInt(bcLineStartKey(), imaging.lineCount / 2 - 30);
        colorBcLineEnd = prefs.getInt(bcLineEndKey(), imaging.lineCount / 2 + 30);
        colorBdLinePos = prefs.getInt(bdLinePosKey(), imaging.lineCount / 2);
    }

    @Override
    public boolean supportsHarmonic() {
        return true;
    }

    // Enable interpolation and switch the B-mode processing chain to mode 2.
    @Override
    public ImageProcessor createFrameSource() {
        // Starts from the superclass frame source; unlike modes A and C no decimation flag is set,
        // and the processor is put in mode 2 instead.
        ImageProcessor beam = super.createFrameSource();
        beam.setInterpolate(true);
        beam.setMode(2);
        return beam;
    }

    @Override
    public FrameBuffer createLineBuffer() {
        // The buffer spans all 160 lines with 40 as its second size argument, where WapScanMode
        // passes 32.
        return new FrameBuffer(imaging.lineCount, 40);
    }

    @Override
    public LineReverser createPostProcessor() {
        LineReverser b = super.createPostProcessor();
        b.blockSize = imaging.sampleCount;
        b.sliceSize = imaging.sampleCount / 2;
        b.blockReverse = true;
        b.sliceReverse = true;
        // Matches mode A's post-processor except that halfIndex is false; the 512 block and 256
        // slice again come from sampleCount at call time.
        b.halfIndex = false;
        return b;
    }

    @Override
    public BeamProfile createColorMapper() {
        // Collects the steer angles for indices 0 to 3 through getSteerAngle into the array passed
        // to configure.
        float[] depthValues = new float[4];
        for (int i = 0; i < 4; i++) depthValues[i] = getSteerAngle(i);
        // Both counts come from getters at call time rather than from the constructor's literals.
        int lines = getLineCount();
        int samples = getSampleCount();
        double angleParam = 60.0;
        // angleRad equals Math.toRadians(60), the same value as sectorAngle, and tiltRad equals
        // Math.toRadians(7); both are literals, so changing sectorAngle or the 7-degree steer
        // angles does not update them.
        double angleRad = 1.0471975511965976;
        double tiltRad = 0.12217304763960307;
        BeamProfile processor = new BeamProfile();
        processor.configure(lines, samples, angleParam, angleRad, tiltRad, depthValues);
        return processor;
    }

    @Override
    public int defaultFilterIndex() {
        // Modes A and C return 1.
        return 2;
    }
}
