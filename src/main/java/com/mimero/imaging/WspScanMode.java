/*
 * Configures a mode on BaseMode with 128 lines and a shorter scan table ending at depth 200, with
 * divisors 11 to 25, plus the same two-position primary and alternate focus sets as the WAP tissue
 * modes. The constructor fills these fields and then loads the per-exam defaults. It does not
 * override createFrame, so unlike the WAP tissue modes no buffer flip is added to the base frame.
 */
package com.mimero.imaging;

/**
 * WSP scan mode with a 60 degree field of view.
 */
public class WspScanMode extends BaseMode {

    /**
     * Only the superclass no-arg constructor runs here, so none of the values set below are
     * applied.
     */
    protected WspScanMode() {
    }

    public WspScanMode(String name) {
        super(name);
        buildFullName("WSP");

        // Scan config
        imaging.depth = 60f;
        imaging.sectorAngle = (float) Math.toRadians(60);
        imaging.harmonic = false;
        imaging.offset = 0f;
        // 128 lines here against 160 in every WAP mode in this package.
        imaging.lineCount = 128;
        imaging.sampleCount = 512;
        imaging.lineStarts[0] = 512;
        imaging.lineStarts[1] = 512;
        imaging.lineStarts[2] = 512;
        imaging.lineStarts[3] = 512;
        imaging.depths[0] = 90;
        imaging.depths[1] = 120;
        imaging.depths[2] = 160;
        imaging.depths[3] = 200;
        imaging.lookupTable = CurveFactory.getInstance().buildCurve(5);
        imaging.gainScale = 50000000f;
        imaging.divisors[0] = 11;
        imaging.divisors[1] = 16;
        imaging.divisors[2] = 20;
        imaging.divisors[3] = 25;

        // Imaging params
        focus.count = 2;
        // Two positions per row, matching focus.count of 2; row 1 focuses at 30 and 70, and the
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
}
