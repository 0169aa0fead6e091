/*
 * Fills the inherited imaging, focus and data structures for a model string starting with SX-2CB
 * or SX-5CB, loads the exam presets, then runs initLayout. Compared with the SX-2CA setup it has
 * 128 lines, two focus positions per row, a sector angle given as a constant rather than derived
 * from depth, and smaller depth, divisor and line tables. initLayout takes the color-line
 * positions from stored preferences, with defaults around the middle line. The frame source and
 * post-processor factories are not overridden, so they come from the base class as they are.
 */
package com.mimero.imaging;

public class Sx2cbConfig extends ImagingParams {

    protected Sx2cbConfig() {
    }

    public Sx2cbConfig(String model) {
        super(model);
        // Without the "SX-2CB " (or "SX-5CB ") prefix only the base setup runs.
        if (!model.startsWith("SX-2CB ") && !model.startsWith("SX-5CB ")) {
            return;
        }

        buildFullName("WLP");
        imaging.depth = 10;
        // Given as a constant here; it is not computed from depth as in the SX-2CA setup.
        imaging.sectorAngle = 2.5399776f;
        imaging.harmonic = false;
        imaging.lineCount = 128;
        imaging.sampleCount = 512;
        imaging.lineStarts[0] = 512;
        imaging.lineStarts[1] = 512;
        imaging.lineStarts[2] = 512;
        imaging.lineStarts[3] = 512;
        imaging.depths[0] = 30;
        imaging.depths[1] = 60;
        imaging.depths[2] = 90;
        imaging.depths[3] = 120;
        imaging.lookupTable = CurveFactory.getInstance().buildCurve(4);
        imaging.gainScale = 40e6f;
        imaging.divisors[0] = 3;
        imaging.divisors[1] = 6;
        imaging.divisors[2] = 9;
        imaging.divisors[3] = 12;
        // Each of the four focus rows holds two positions, in column 0 and column 1, to match the
        // count of 2.
        focus.count = 2;
        focus.positions[0][0] = 10;
        focus.positions[0][1] = 20;
        focus.positions[1][0] = 10;
        focus.positions[1][1] = 30;
        focus.positions[2][0] = 15;
        focus.positions[2][1] = 40;
        focus.positions[3][0] = 15;
        focus.positions[3][1] = 60;
        // Both harmonic columns are counted, as in the table above.
        focus.altCount = 2;
        focus.altPositions[0][0] = 10;
        focus.altPositions[0][1] = 20;
        focus.altPositions[1][0] = 10;
        focus.altPositions[1][1] = 25;
        focus.altPositions[2][0] = 15;
        focus.altPositions[2][1] = 30;
        focus.altPositions[3][0] = 15;
        focus.altPositions[3][1] = 40;
        focus.frequency = 6.5f;
        focus.altFrequency = 8.0f;
        data.lineCount = 4;
        data.lineValues[0] = 10;
        data.lineValues[1] = 20;
        data.lineValues[2] = 30;
        data.lineValues[3] = 40;
        data.startLine = 10;
        data.endLine = 16;
        // 512/3 rounds down to 170 under integer division.
        data.maxLineIndex = imaging.sampleCount/3;
        data.stepCount = 4;
        data.stepValues[0] = 1250;
        data.stepValues[1] = 2000;
        data.stepValues[2] = 3200;
        data.stepValues[3] = 4000;
        // Float division gives about 6.667.
        data.focusFactor = 20/3.0f;
        data.totalSamples = 16;
        data.depthCount = 1;
        data.depthValues[0] = 0;
        data.colorHarmonic = false;
        data.fieldCount = 4;
        data.fieldValues[0] = 10;
        data.fieldValues[1] = 20;
        data.fieldValues[2] = 30;
        data.fieldValues[3] = 40;
        data.rangeLimit = 4;
        data.steerValues[0] = 1250;
        data.steerValues[1] = 2000;
        data.steerValues[2] = 3200;
        data.steerValues[3] = 4000;
        data.steerScale = 8;
        data.scaleFactor = 20/3.0f;
        data.windowCount = 1;
        data.windowValues[0] = 0;
        data.sampleMax = 3;
        data.sampleValues[0] = 255;
        data.sampleValues[1] = 128;
        data.sampleValues[2] = 64;
        data.pwHarmonic = false;

        String presets = "{'abdomen':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':3},'gynecology':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2},'obstetric':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2},'cardiac':{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2},'urology':{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2},'kidney':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2}}";
        loadExamSettings(presets);

        // Follows the setup because the layout defaults read imaging.lineCount.
        initLayout();
    }

    @Override
    protected void initLayout() {
        super.initLayout();
        setBdDynamicRange(40);
        setAutoFocus(false);
        Preferences pref = Preferences.getInstance(null);
        // With lineCount 128 the defaults are 34, 94 and 64. A stored preference replaces each of
        // them.
        colorBcLineStart = pref.getInt(bcLineStartKey(), (imaging.lineCount/2) - 30);
        colorBcLineEnd = pref.getInt(bcLineEndKey(), (imaging.lineCount/2) + 30);
        colorBdLinePos = pref.getInt(bdLinePosKey(), (imaging.lineCount/2));
    }

    @Override
    public boolean supportsHarmonic() {
        return true;
    }
}
