/*
 * Probe profile that fills the inherited imaging, focus and data tables with fixed values when the
 * code starts with the tested prefix, then loads per-exam presets and sets up the layout. For
 * other codes, the constructor changes nothing beyond what the superclass constructor set. The
 * overrides always force decimation and interpolation on the frame source and turn on every
 * reversal mode of the post-processor, sized from sampleCount.
 */
package com.mimero.imaging;

public class ScannerProfile extends ImagingParams {

    protected ScannerProfile() {
    }

    public ScannerProfile(String code) {
        super(code);
        if (code.startsWith("SX-5CA ")) {
            buildFullName("WCP");
            imaging.depth = 20F;
            imaging.sectorAngle = 1.7453293F;
            imaging.harmonic = false;
            // lineCount and sampleCount fix the frame layout that other classes read;
            // FrameHistory, for one, copies sampleCount bytes starting at line*sampleCount.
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
            imaging.gainScale = 40000000F;
            imaging.divisors[0] = 6;
            imaging.divisors[1] = 9;
            imaging.divisors[2] = 12;
            imaging.divisors[3] = 16;
            focus.count = 2;
            focus.positions[0][0] = 20F;
            focus.positions[0][1] = 40F;
            focus.positions[1][0] = 30F;
            focus.positions[1][1] = 60F;
            focus.positions[2][0] = 40F;
            focus.positions[2][1] = 80F;
            focus.positions[3][0] = 50F;
            focus.positions[3][1] = 100F;
            focus.altCount = 2;
            focus.altPositions[0][0] = 20F;
            focus.altPositions[0][1] = 40F;
            focus.altPositions[1][0] = 30F;
            focus.altPositions[1][1] = 60F;
            focus.altPositions[2][0] = 40F;
            focus.altPositions[2][1] = 80F;
            focus.altPositions[3][0] = 50F;
            focus.altPositions[3][1] = 100F;
            focus.frequency = 5F;
            focus.altFrequency = 7F;
            data.lineCount = 4;
            data.lineValues[0] = 20F;
            data.lineValues[1] = 40F;
            data.lineValues[2] = 60F;
            data.lineValues[3] = 80F;
            data.startLine = 10;
            data.endLine = 16;
            // This must follow the sampleCount assignment; 512/3 with integer division gives 170.
            data.maxLineIndex = imaging.sampleCount / 3;
            data.stepCount = 4;
            data.stepValues[0] = 1000;
            data.stepValues[1] = 1250;
            data.stepValues[2] = 1600;
            data.stepValues[3] = 2000;
            data.focusFactor = 5F;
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
            data.scaleFactor = 5F;
            data.windowCount = 1;
            data.windowValues[0] = 0;
            data.sampleMax = 3;
            data.sampleValues[0] = 255;
            data.sampleValues[1] = 128;
            data.sampleValues[2] = 64;
            data.pwHarmonic = false;
            // Each exam preset supplies gain, harmonic, dr, enhLevel and focuspos values.
            loadExamSettings("{'abdomen':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':3},"
                     +   "'gynecology':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2},"
                     +   "'obstetric':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2},"
                     +   "'cardiac':{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2},"
                     +   "'urology':{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2},"
                     +   "'kidney':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2}}");
            // Runs after the tables are filled because initLayout derives its defaults from
            // imaging.lineCount.
            initLayout();
        }
    }

    @Override
    protected void initLayout() {
        super.initLayout();
        setBdDynamicRange(40);
        setAutoFocus(false);

        Preferences prefs = Preferences.getInstance(null);
        // These defaults apply only when no value is stored; with lineCount 160 they are 50, 110
        // and 80.
        colorBcLineStart = prefs.getInt(bcLineStartKey(), imaging.lineCount / 2 - 30);
        colorBcLineEnd= prefs.getInt(bcLineEndKey(), imaging.lineCount / 2 + 30);
        colorBdLinePos = prefs.getInt(bdLinePosKey(), imaging.lineCount / 2);
    }

    @Override
    public boolean supportsHarmonic() {
        return true;
    }

    @Override
    public ImageProcessor createFrameSource() {
        ImageProcessor processor = super.createFrameSource();
        // Decimation and interpolation are switched on for this profile whatever the code.
        processor.setDecimated(true);
        processor.setInterpolate(true);
        return processor;
    }

    @Override
    public LineReverser createPostProcessor() {
        LineReverser reverser = super.createPostProcessor();
        // One block is one line, so reverseBlocks reverses the line order. Slices are half a line,
        // and halfIndex halves the range passed to reverseSlice; with sampleCount 512 the sizes
        // are 512 and 256.
        reverser.blockSize = imaging.sampleCount;
        reverser.sliceSize = imaging.sampleCount/2;
        reverser.blockReverse = true;
        reverser.sliceReverse = true;
        reverser.halfIndex = true;
        return reverser;
    }
}
