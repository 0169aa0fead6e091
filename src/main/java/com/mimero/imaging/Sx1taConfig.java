/*
 * Writes one transducer model's scan geometry, gain curve, focus table and exam presets into the
 * inherited imaging and focus structures, but only when the constructor's model string starts with
 * the SX-1TA prefix. The capability queries report harmonic imaging only. The factory overrides
 * take the base frame source, post-processor and line buffer and tune them from imaging values set
 * in the constructor, so they use these values only after a constructor that passed the prefix
 * check.
 */
package com.mimero.imaging;

/**
 * Configuration for the SX-1TA model, written into its own imaging and focus
 * fields by its constructor.
 */
public class Sx1taConfig extends ImagingParams {

    /**
     * Runs only the base no-argument setup and writes none of the model values below.
     */
    protected Sx1taConfig() {
    }

    public Sx1taConfig(String model) {
        super(model);
        // Any model string without the "SX-1TA " prefix leaves only the base setup; none of the
        // fields below are touched.
        if (!model.startsWith("SX-1TA ")) {
            return;
        }

        buildFullName("WSP");
        imaging.depth = 60;
        // The sector angle is derived from depth and converted to radians, so a depth of 60 gives
        // about 1.047.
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
        imaging.depths[2] = 230;
        imaging.depths[3] = 305;
        imaging.lookupTable = CurveFactory.getInstance().buildCurve(4);
        imaging.gainScale = 40e6f;
        imaging.divisors[0] = 9;
        imaging.divisors[1] = 16;
        imaging.divisors[2] = 24;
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

        // Six exam presets in single-quoted JSON-like text. Cardiac and urology turn harmonic on,
        // and focuspos is 3 for abdomen and 2 for the others.
        String presets = "{'abdomen':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':3},'gynecology':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2},'obstetric':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2},'cardiac':{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2},'urology':{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2},'kidney':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2}}";
        loadExamSettings(presets);

    }

    @Override
    public boolean supportsHarmonic() {
        return true;
    }

    @Override
    public boolean supportsColorFlow() {
        return false;
    }

    @Override
    public boolean supportsDoppler() {
        return false;
    }

    @Override
    public ImageProcessor createFrameSource() {
        ImageProcessor source = super.createFrameSource();
        // Decimation and interpolation are switched on over the base processor's settings before
        // it is returned.
        source.setDecimated(true);
        source.setInterpolate(true);
        return source;
    }

    @Override
    public LineReverser createPostProcessor() {
        LineReverser reverser = super.createPostProcessor();
        // Both sizes are read when the method is called, so with sampleCount 512 the block is 512
        // and the slice is 256.
        reverser.blockSize = imaging.sampleCount;
        reverser.sliceSize = imaging.sampleCount/2;
        reverser.blockReverse = true;
        reverser.sliceReverse = true;
        reverser.halfIndex = true;
        return reverser;
    }

    @Override
    public FrameBuffer createLineBuffer() {
        // Sized at one row per scan line, which is 160 after the constructor's setup. The second
        // argument is passed as 0.
        return new FrameBuffer(imaging.lineCount, 0);
    }

}
