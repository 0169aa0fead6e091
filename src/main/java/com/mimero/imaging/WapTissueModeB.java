/*
 * Configures a tissue mode on BaseMode with exactly the same scan table, two-position primary and
 * alternate focus sets, per-exam defaults and flipped-buffer frame as WapTissueModeA. The
 * constructor fills the scan and focus settings then loads the exam table, and createFrame flips
 * the buffer of the frame the base class builds. The two classes keep separate copies of these
 * values, so an edit to one must be repeated in the other to keep them equal.
 */
package com.mimero.imaging;

/**
 * WAP tissue mode B with a 60 degree field of view and 160 lines.
 */
public class WapTissueModeB extends BaseMode {

    /**
     * Only the superclass no-arg constructor runs here, so none of the values set below are
     * applied.
     */
    protected WapTissueModeB() {
    }

    public WapTissueModeB(String name) {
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
        imaging.depths[2] = 200;
        imaging.depths[3] = 280;
        imaging.lookupTable = CurveFactory.getInstance().buildCurve(5);
        imaging.gainScale = 50000000f;
        imaging.divisors[0] = 11;
        imaging.divisors[1] = 20;
        imaging.divisors[2] = 25;
        imaging.divisors[3] = 36;

        // Imaging params
        focus.count = 2;
        // Two positions per row, matching focus.count of 2; row 0 focuses at 20 and 60, and the
        // alternate set repeats the same pairs.
        focus.positions[0][0] = 20f;
        focus.positions[0][1] = 60f;
        focus.positions[1][0] = 30f;
        focus.positions[1][1] = 70f;
        focus.positions[2][0] = 40f;
        focus.positions[2][1] = 80f;
        focus.positions[3][0] = 50f;
        focus.positions[3][1] = 100f;
        focus.altCount = 2;
        focus.altPositions[0][0] = 20f;
        focus.altPositions[0][1] = 60f;
        focus.altPositions[1][0] = 30f;
        focus.altPositions[1][1] = 70f;
        focus.altPositions[2][0] = 40f;
        focus.altPositions[2][1] = 80f;
        focus.altPositions[3][0] = 50f;
        focus.altPositions[3][1] = 100f;
        focus.frequency = 3.5f;
        focus.altFrequency = 5f;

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
        // Keeps the base frame and only flips its buffer; the frame's buffer must be non-null or
        // this throws a NullPointerException.
        ScanFrame bp = super.createFrame();
        bp.buffer.setFlipped(true);
        return bp;
    }
}
