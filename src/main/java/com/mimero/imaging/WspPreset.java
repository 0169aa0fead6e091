/*
 * Fills the inherited imaging and focus settings with fixed values, loads per-exam settings, and
 * flips the buffer of every frame it creates. Each focus.positions row sets focus.count entries,
 * and each altPositions row sets focus.altCount entries.
 */
package com.mimero.imaging;

public class WspPreset extends BaseMode {

    /**
     * Only the superclass no-argument constructor runs here, so this path sets no imaging or focus
     * values.
     */
    protected WspPreset()
    {

    }

    public WspPreset(String title) {
        super( title );

        buildFullName("WSP");

        imaging.depth = 60;
        // The sector angle is given directly in radians as pi/3, instead of through computeAngle.
        imaging.sectorAngle = (float)Math.PI / 3.0f;
        imaging.harmonic = false;
        imaging.offset = 0.0f;

        imaging.lineCount = 160;
        imaging.sampleCount = 512;
        imaging.lineStarts[0] = 512;
        imaging.lineStarts[1] = 512;
        imaging.lineStarts[2] = 512;
        imaging.lineStarts[3] = 512;

        imaging.depths[0] = 90;
        imaging.depths[1] = 130;
        imaging.depths[2] = 160;
        imaging.depths[3] = 200;

        imaging.lookupTable = CurveFactory.getInstance().buildCurve( 5 );

        imaging.gainScale = 50000000;
        imaging.divisors[0] = 11;
        imaging.divisors[1] = 16;
        imaging.divisors[2] = 20;
        imaging.divisors[3] = 25;

        focus.count = 3;

        focus.positions[0][0] = 20;
        focus.positions[0][1] = 40;
        focus.positions[0][2] = 60;


        focus.positions[1][0] = 30;
        focus.positions[1][1] = 50;
        focus.positions[1][2] = 70;


        focus.positions[2][0] = 30;
        focus.positions[2][1] = 50;
        focus.positions[2][2] = 80;

        focus.positions[3][0] = 30;
        focus.positions[3][1] = 60;
        focus.positions[3][2] = 100;

        // Each of the four alternate rows below sets exactly two entries, matching this count.
        focus.altCount = 2;

        focus.altPositions[0][0] = 30;
        focus.altPositions[0][1] = 50;

        focus.altPositions[1][0] = 30;
        focus.altPositions[1][1] = 70;

        focus.altPositions[2][0] = 40;
        focus.altPositions[2][1] = 80;

        focus.altPositions[3][0] = 50;
        focus.altPositions[3][1] = 100;


        focus.frequency = 3.5f;
        focus.altFrequency = 5.0f;


        // The string lists six exams, each with gain, harmonic, dr, enhLevel and focuspos entries,
        // and is passed unchanged.
        loadExamSettings("{'abdomen':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':3},'gynecology':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2},'obstetric':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2},'cardiac':{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2},'urology':{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2},'kidney':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2}}");
    }


    /**
     * Returns the superclass frame after setting its buffer to flipped, so every frame created
     * through this preset is flipped.
     */
    @Override
    public ScanFrame createFrame() {
        ScanFrame frame = super.createFrame();
        frame.buffer.setFlipped( true );
        return frame;
    }
}
