/*
 * Configures a mode built on ColorSource with two focus positions per depth row, a four-stage PW
 * table and a narrower color line window than the imaging modes, and supplies a frame renderer
 * tied to itself. The constructor sets scan, focus and PW fields, calls initLayout, then loads the
 * color window and B/D start point from preferences with defaults derived from lineCount, applies
 * setBdStartPoint(60) and finally loads the per-exam defaults. createFrame returns a renderer
 * whose flipped buffer covers every line and whose position starts at the middle line.
 */
package com.mimero.imaging;

/**
 * WAP scan mode with a 60 degree field of view.
 */
public class WapScanMode extends ColorSource {

    /**
     * Only the superclass no-arg constructor runs here, so none of the scan, focus or PW values
     * set below are applied.
     */
    protected WapScanMode() {
    }

    public WapScanMode(String name) {
        super(name);
        buildFullName("WAP");

        // Scan config
        imaging.depth = 60f;
        imaging.sectorAngle = (float) Math.toRadians(60);
        imaging.harmonic = false;
        imaging.offset = 0f;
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
        imaging.lookupTable = CurveFactory.getInstance().buildCurve(5);
        imaging.gainScale = 40000000f;
        imaging.divisors[0] = 9;
        imaging.divisors[1] = 16;
        imaging.divisors[2] = 22;
        imaging.divisors[3] = 31;

        // Imaging params
        focus.count = 2;
        // Each row holds two focus positions, matching focus.count of 2; row 0 focuses at 30 and
        // 60 and row 3 at 40 and 120.
        focus.positions[0][0] = 30f;
        focus.positions[0][1] = 60f;
        focus.positions[1][0] = 40f;
        focus.positions[1][1] = 80f;
        focus.positions[2][0] = 40f;
        focus.positions[2][1] = 100f;
        focus.positions[3][0] = 40f;
        focus.positions[3][1] = 120f;
        focus.altCount = 1;
        focus.altPositions[0][0] = 40f;
        focus.altPositions[1][0] = 60f;
        focus.altPositions[2][0] = 80f;
        focus.altPositions[3][0] = 120f;
        focus.frequency = 3.5f;
        focus.altFrequency = 5f;

        // PW params
        pwParams.stageCount = 4;
        // rateSteps has one entry per depth-stop index: stops 40 and 60 get 2000, stops 80 and 120
        // get 1600.
        pwParams.depthStops[0] = 40f;
        pwParams.depthStops[1] = 60f;
        pwParams.depthStops[2] = 80f;
        pwParams.depthStops[3] = 120f;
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
        initLayout();
        Preferences prefs = Preferences.getInstance(null);
        // The window is half as wide as in the imaging modes: 160 / 2 - 16 = 64 to 160 / 2 + 16 =
        // 96, with the start point defaulting to 80.
        colorBcLineStart = prefs.getInt(bcLineStartKey(), imaging.lineCount / 2 - 16);
        colorBcLineEnd = prefs.getInt(bcLineEndKey(), imaging.lineCount / 2 + 16);
        colorBdStartPoint = prefs.getInt(bdStartPointKey(), imaging.lineCount / 2);
        // Called after colorBdStartPoint is loaded, so 60 is applied on top of the preference
        // value.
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
    public ScanFrame createFrame() {
        // Builds the renderer directly and does not call super.createFrame.
        FrameRenderer cdi = new FrameRenderer();
        // 32-line buffer spanning the full line count
        cdi.buffer = new FrameBuffer(imaging.lineCount, 32);
        cdi.buffer.setFlipped(true);
        // Links the renderer back to this mode and starts it at the middle line, 160 / 2 = 80.
        cdi.scan = this;
        cdi.setPosition(imaging.lineCount / 2);
        return cdi;
    }
}
