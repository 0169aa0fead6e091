/*
 * Fills the inherited imaging, focus and data structures for a model string starting with SX-3CB
 * or SX-4CB, loads the exam presets and runs initLayout last. It uses two focus positions per row
 * in both focus tables and a sector angle given as a constant, and its data tables start from 20
 * rather than 40. initLayout fixes the B/D dynamic range and autofocus, then reads color-line
 * positions from stored preferences with defaults around the middle line. Only the frame source
 * factory is overridden, turning on decimation and interpolation.
 */
package com.mimero.imaging;

public class Sx3cbConfig extends ImagingParams {

    protected Sx3cbConfig() {
    }

    public Sx3cbConfig(String model) {
        super(model);
        // Without the "SX-3CB " (or "SX-4CB ") prefix only the base setup runs.
        if (!model.startsWith("SX-3CB ") && !model.startsWith("SX-4CB ")) {
            return;
        }

        buildFullName("WAP");
        imaging.depth = 20;
        // A constant sector angle, not derived from depth as in the SX-3CA setup.
        imaging.sectorAngle = 1.7453293f;
        imaging.harmonic = false;
        imaging.lineCount = 160;
        imaging.sampleCount = 512;
        imaging.lineStarts[0] = 512;
        imaging.lineStarts[1] = 512;
        imaging.lineStarts[2] = 512;
        imaging.lineStarts[3] = 512;
        imaging.depths[0] = 60;
        imaging.depths[1] = 90;
        imaging.depths[2] = 120;
        imaging.depths[3] = 160;
        imaging.lookupTable = CurveFactory.getInstance().buildCurve(4);
        imaging.gainScale = 40e6f;
        imaging.divisors[0] = 6;
        imaging.divisors[1] = 9;
        imaging.divisors[2] = 12;
        imaging.divisors[3] = 16;
        // Two focus positions per row, in columns 0 and 1. For example, row 3 holds 50 and 100.
        focus.count = 2;
        focus.positions[0][0] = 20;
        focus.positions[0][1] = 40;
        focus.positions[1][0] = 30;
        focus.positions[1][1] = 60;
        focus.positions[2][0] = 40;
        focus.positions[2][1] = 80;
        focus.positions[3][0] = 50;
        focus.positions[3][1] = 100;
        // Both harmonic columns are counted here, as for SX-2CB.
        focus.altCount = 2;
        focus.altPositions[0][0] = 20;
        focus.altPositions[0][1] = 40;
        focus.altPositions[1][0] = 30;
        focus.altPositions[1][1] = 60;
        focus.altPositions[2][0] = 40;
        focus.altPositions[2][1] = 80;
        focus.altPositions[3][0] = 50;
        focus.altPositions[3][1] = 100;
        focus.frequency = 5.0f;
        focus.altFrequency = 7.0f;
        data.lineCount = 4;
        data.lineValues[0] = 20;
        data.lineValues[1] = 40;
        data.lineValues[2] = 60;
        data.lineValues[3] = 80;
        data.startLine = 10;
        data.endLine = 16;
        // Integer division: 512/3 gives 170.
        data.maxLineIndex = imaging.sampleCount/3;
        data.stepCount = 4;
        data.stepValues[0] = 1000;
        data.stepValues[1] = 1250;
        data.stepValues[2] = 1600;
        data.stepValues[3] = 2000;
        // Written as 5.0f directly; here the same value also goes to scaleFactor below.
        data.focusFactor = 5.0f;
        data.totalSamples = 16;
        data.depthCount = 1;
        data.depthValues[0] = 0;
        data.colorHarmonic = false;
        data.fieldCount = 4;
        data.fieldValues[0] = 20;
        data.fieldValues[1] = 40;
        data.fieldValues[2] = 60;
        data.fieldValues[3] = 80;
        data.rangeLimit = 4;
        data.steerValues[0] = 1250;
        data.steerValues[1] = 1600;
        data.steerValues[2] = 2000;
        data.steerValues[3] = 2500;
        data.steerScale = 8;
        data.scaleFactor = 5.0f;
        data.windowCount = 1;
        data.windowValues[0] = 0;
        data.sampleMax = 3;
        data.sampleValues[0] = 255;
        data.sampleValues[1] = 128;
        data.sampleValues[2] = 64;
        data.pwHarmonic = false;

        String presets = "{'abdomen':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':3},'gynecology':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2},'obstetric':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2},'cardiac':{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2},'urology':{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2},'kidney':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2}}";
        loadExamSettings(presets);

        // Called after the setup because the defaults below read imaging.lineCount.
        initLayout();
    }

    @Override
    protected void initLayout() {
        super.initLayout();
        setBdDynamicRange(40);
        setAutoFocus(false);
        // With lineCount 160 the default color line runs from 50 to 110, with the B/D line at 80.
        // Stored preferences replace any of these.
        Preferences pref = Preferences.getInstance(null);
        colorBcLineStart = pref.getInt(bcLineStartKey(), (imaging.lineCount/2) - 30);
        colorBcLineEnd = pref.getInt(bcLineEndKey(), (imaging.lineCount/2) + 30);
        colorBdLinePos = pref.getInt(bdLinePosKey(), (imaging.lineCount/2));
    }

    @Override
    public boolean supportsHarmonic() {
        return true;
    }

    @Override
    public ImageProcessor createFrameSource() {
        // Decimation and interpolation are turned on over the base processor's settings. No
        // post-processor override exists here, so that one comes from the base class.
        ImageProcessor source = super.createFrameSource();
        source.setDecimated(true);
        source.setInterpolate(true);
        return source;
    }

}
