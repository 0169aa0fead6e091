/*
 * Fills the head's imaging geometry, transmit focus tables, colour/PW table and exam presets, but
 * only for model strings starting "SX-1CB " or "SX-1TB ". Other models get just the base
 * constructor's setup. The constructor calls initLayout last, after every table is filled. The
 * overrides then adjust the inherited layout, frame source and post-processor. initLayout sets a
 * fixed dynamic range, turns auto focus off and restores the colour box lines from preferences.
 * createFrameSource turns on decimation and interpolation. createPostProcessor sets the
 * LineReverser block and slice sizes from the sample count.
 */
package com.mimero.imaging;

/**
 * Secondary head of DualProbeSystem, SplitProbeSystem and (as SX-1TB) TwinTransducerSystem: the
 * linear head of the SX-1 line. The code holds no table for it; geometry and transmit table are
 * those of the linear mode of CombinedImaging (SX-1), the colour/PW table that of the small SX-2CB
 * head with the colour steer angles of the steered heads.
 */
public class ProbeB extends ImagingParams {

    public ProbeB(String model) {
        super(model);
        // Without the "SX-1CB " (or "SX-1TB ") prefix only the base setup runs.
        if (!model.startsWith("SX-1CB ") && !model.startsWith("SX-1TB ")) {
            return;
        }

        buildFullName("WLP");
        imaging.depth = 100000;
        // The sector angle and the offset below both derive from the same width of 33.6.
        imaging.sectorAngle = computeAngle(33.6f);
        imaging.harmonic = true;
        // With 160 lines, BaseMode.getPixelSize gives 33.6 / 160 = 0.21 as the line spacing.
        imaging.offset = 33.6f;
        imaging.lineCount = 160;
        imaging.sampleCount = 512;
        imaging.lineStarts[0] = 512;
        imaging.lineStarts[1] = 512;
        imaging.lineStarts[2] = 512;
        imaging.lineStarts[3] = 512;
        imaging.depths[0] = 20;
        imaging.depths[1] = 30;
        imaging.depths[2] = 40;
        imaging.depths[3] = 60;
        // Preset 5 is a gamma of 1 + 5/10 = 1.5 in CurveFactory, so input level 128 maps to about
        // (128/255)^1.5 * 65535, roughly 23300.
        imaging.lookupTable = CurveFactory.getInstance().buildCurve(5);
        imaging.gainScale = 50000000;
        imaging.divisors[0] = 3;
        imaging.divisors[1] = 4;
        imaging.divisors[2] = 5;
        imaging.divisors[3] = 8;
        // There are four rows, matching getAngleCount, with three zones each. getProfile(false,
        // row) copies only the first focus.count entries of a row, so the fourth column of each
        // row is never returned.
        focus.count = 3;
        focus.positions[0][0] = 6.0f;
        focus.positions[0][1] = 15.0f;
        focus.positions[0][2] = 25.0f;
        focus.positions[1][0] = 10.0f;
        focus.positions[1][1] = 20.0f;
        focus.positions[1][2] = 30.0f;
        focus.positions[2][0] = 10.0f;
        focus.positions[2][1] = 25.0f;
        focus.positions[2][2] = 35.0f;
        focus.positions[3][0] = 10.0f;
        focus.positions[3][1] = 25.0f;
        focus.positions[3][2] = 40.0f;
        // With harmonic on, getProfile copies two zones per row from the alternative table
        // instead.
        focus.altCount = 2;
        focus.altPositions[0][0] = 6.0f;
        focus.altPositions[0][1] = 15.0f;
        focus.altPositions[1][0] = 10.0f;
        focus.altPositions[1][1] = 20.0f;
        focus.altPositions[2][0] = 10.0f;
        focus.altPositions[2][1] = 25.0f;
        focus.altPositions[3][0] = 10.0f;
        focus.altPositions[3][1] = 35.0f;
        focus.frequency = 7.5f;
        focus.altFrequency = 10.0f;
        data.lineCount = 4;
        data.lineValues[0] = 10;
        data.lineValues[1] = 20;
        data.lineValues[2] = 30;
        data.lineValues[3] = 40;
        data.startLine = 10;
        data.endLine = 16;
        // Integer division: 512 / 3 gives 170.
        data.maxLineIndex = imaging.sampleCount/3;
        data.stepCount = 4;
        data.stepValues[0] = 1250;
        data.stepValues[1] = 2000;
        data.stepValues[2] = 3200;
        data.stepValues[3] = 4000;
        // The float literal keeps the fraction: 20 / 3.0f is about 6.667, while 20 / 3 would give
        // 6.
        data.focusFactor = 20/3.0f;
        data.totalSamples = 16;
        // A linear head steers its colour box: the three steer angles of the steered colour heads.
        data.depthCount = 3;
        data.depthValues[0] = 0;
        data.depthValues[1] = 7;
        data.depthValues[2] = -7;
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

        // Six exam presets, written with single quotes. Cardiac and urology turn harmonic on, and
        // abdomen uses focus position 3 where the others use 2.
        String presets = "{'abdomen':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':3},'gynecology':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2},'obstetric':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2},'cardiac':{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2},'urology':{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2},'kidney':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2}}";
        loadExamSettings(presets);

        // This has to come after the tables are filled, because the override reads
        // imaging.lineCount to place the default colour lines.
        initLayout();
    }

    @Override
    protected void initLayout() {
        super.initLayout();
        setBdDynamicRange(40);
        setAutoFocus(false);
        Preferences pref = Preferences.getInstance(null);
        // With 160 lines the defaults are start 50, end 110 and position 80, unless saved
        // preferences override them.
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
        // The base source is built first, and only these two switches are changed on it.
        ImageProcessor source = super.createFrameSource();
        source.setDecimated(true);
        source.setInterpolate(true);
        return source;
    }

    @Override
    public LineReverser createPostProcessor() {
        LineReverser reverser = super.createPostProcessor();
        // Both sizes follow the 512 samples per line: the block is 512 and the slice is 256.
        reverser.blockSize = imaging.sampleCount;
        reverser.sliceSize = imaging.sampleCount/2;
        reverser.blockReverse = true;
        reverser.sliceReverse = true;
        reverser.halfIndex = true;
        return reverser;
    }
}
