/*
 * Sets up the SX-3CA transducer. After the base constructor, a matching model string fills the
 * imaging, focus and data structures with fixed tables and loads six exam presets. It then calls
 * initLayout, whose color-line defaults depend on the line count written first. initLayout sets
 * the B/D dynamic range to 40, turns autofocus off and reads stored line positions. The factory
 * overrides turn on decimation and interpolation, size the post-processor's block and slice from
 * sampleCount, and defaultFilterIndex returns 1.
 */
package com.mimero.imaging;

/**
 * Configuration for the SX-3CA transducer; it writes its own scan and controller settings.
 */
public class Sx3caConfig extends ImagingParams {

    protected Sx3caConfig() {
    }

    public Sx3caConfig(String model) {
        super(model);
        if (!model.startsWith("SX-3CA ")) {
            return;
        }

        buildFullName("WAP");
        imaging.depth = 60;
        // With depth 60, toRadians yields a sector angle of about 1.047.
        imaging.sectorAngle = (float) Math.toRadians(imaging.depth);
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
        imaging.gainScale = 40e6f;
        imaging.divisors[0] = 9;
        imaging.divisors[1] = 16;
        imaging.divisors[2] = 22;
        imaging.divisors[3] = 31;
        focus.count = 1;
        focus.positions[0][0] = 40;
        focus.positions[1][0] = 60;
        focus.positions[2][0] = 80;
        focus.positions[3][0] = 100;
        focus.altCount = 1;
        focus.altPositions[0][0] = 40;
        focus.altPositions[1][0] = 60;
        focus.altPositions[2][0] = 80;
        focus.altPositions[3][0] = 100;
        focus.frequency = 3.5f;
        focus.altFrequency = 5.0f;
        data.lineCount = 4;
        data.lineValues[0] = 40;
        data.lineValues[1] = 60;
        data.lineValues[2] = 80;
        data.lineValues[3] = 100;
        data.startLine = 10;
        data.endLine = 16;
        // Uses integer division on the sampleCount assigned above: 512/3 is 170.
        data.maxLineIndex = imaging.sampleCount/3;
        data.stepCount = 4;
        data.stepValues[0] = 1000;
        data.stepValues[1] = 1250;
        data.stepValues[2] = 1600;
        data.stepValues[3] = 2000;
        // Dividing by 3.0f keeps the fraction, about 3.333, where integer 10/3 would give 3.
        data.focusFactor = 10/3.0f;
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
        data.scaleFactor = 10/3.0f;
        data.windowCount = 1;
        data.windowValues[0] = 0;
        data.sampleMax = 3;
        data.sampleValues[0] = 255;
        data.sampleValues[1] = 128;
        data.sampleValues[2] = 64;
        data.pwHarmonic = false;

        String presets = "{'abdomen':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':3},'gynecology':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2},'obstetric':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2},'cardiac':{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2},'urology':{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2},'kidney':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2}}";
        loadExamSettings(presets);

        // Must come after the setup, because the defaults in initLayout are taken from
        // imaging.lineCount.
        initLayout();
    }

    @Override
    protected void initLayout() {
        super.initLayout();
        setBdDynamicRange(40);
        setAutoFocus(false);
        // Each getInt falls back to its default only when no value is stored. For lineCount 160
        // the defaults are 50, 110 and 80.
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
        ImageProcessor source = super.createFrameSource();
        source.setDecimated(true);
        source.setInterpolate(true);
        return source;
    }

    @Override
    public LineReverser createPostProcessor() {
        LineReverser reverser = super.createPostProcessor();
        // The block spans all 512 samples and the slice half of them, 256. Both reverse flags and
        // halfIndex are switched on.
        reverser.blockSize = imaging.sampleCount;
        reverser.sliceSize = imaging.sampleCount/2;
        reverser.blockReverse = true;
        reverser.sliceReverse = true;
        reverser.halfIndex = true;
        return reverser;
    }

    @Override
    public int defaultFilterIndex() {
    	return 1;
    }
}
