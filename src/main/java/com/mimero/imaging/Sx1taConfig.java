package com.mimero.imaging;

/**
 * Configuration for the SX-1TA model, written into shared static ScanConfig and ImagingController
 * fields by its constructor.
 */
public class Sx1taConfig extends ImagingParams {

    protected Sx1taConfig() {
    }

    public Sx1taConfig(String model) {
        super(model);
        // Any model string without the "SX-1TA " prefix leaves only the base setup; none of the
        // static fields below are touched.
        if (!model.startsWith("SX-1TA ")) {
            return;
        }

        setTypeCode("WSP");
        ScanConfig.fieldOfView = 60;
        // Derived from the degree value set just above, so the two stay consistent: 60 degrees
        // gives about 1.047 radians.
        ScanConfig.fieldOfViewRad = (float) Math.toRadians(ScanConfig.fieldOfView);
        ScanConfig.linear = false;
        ScanConfig.lineCount = 160;
        ScanConfig.sampleCount = 512;
        ScanConfig.sampleCounts[0] = 512;
        ScanConfig.sampleCounts[1] = 512;
        ScanConfig.sampleCounts[2] = 512;
        ScanConfig.sampleCounts[3] = 512;
        ScanConfig.depths[0] = 90;
        ScanConfig.depths[1] = 160;
        ScanConfig.depths[2] = 230;
        ScanConfig.depths[3] = 305;
        // One curve per depth step, matching the four entries in depths and pulseLengths.
        ScanConfig.curves = CurveFactory.getInstance().create(4);
        ScanConfig.sampleRate = 40e6f;
        ScanConfig.pulseLengths[0] = 9;
        ScanConfig.pulseLengths[1] = 16;
        ScanConfig.pulseLengths[2] = 24;
        ScanConfig.pulseLengths[3] = 31;
        // One command column is used, so only index 0 of each decoder and scanMode row is filled.
        ImagingController.commands = 1;
        ImagingController.decoder[0][0] = 40;
        ImagingController.decoder[1][0] = 60;
        ImagingController.decoder[2][0] = 80;
        ImagingController.decoder[3][0] = 100;
        ImagingController.dynCommands = 1;
        ImagingController.scanMode[0][0] = 40;
        ImagingController.scanMode[1][0] = 60;
        ImagingController.scanMode[2][0] = 80;
        ImagingController.scanMode[3][0] = 100;
        ImagingController.modeVariant = 3.5f;
        ImagingController.brightnessHold = 5.0f;

        // Every preset shares gain 80 and dr 80; harmonic is on only for cardiac and urology, and
        // focuspos is 3 only for abdomen.
        String presets = "{'abdomen':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':3},'gynecology':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2},'obstetric':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2},'cardiac':{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2},'urology':{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2},'kidney':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2}}";
        loadSettings(presets);

    }

    @Override
    public boolean isCompoundScanEnabled() {
        return true;
    }

    @Override
    public boolean isBiplaneMode() {
        return false;
    }

    @Override
    public boolean isFrameSplit() {
        return false;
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
        reverser.blockSize = ScanConfig.sampleCount;
        // Half a block: 512 samples gives slices of 256.
        reverser.sliceSize = ScanConfig.sampleCount/2;
        reverser.blockReverse = true;
        reverser.sliceReverse = true;
        reverser.halfIndex = true;
        return reverser;
    }

    @Override
    public FrameBuffer createLineBuffer() {
        // One buffer slot per scan line, 160 here.
        return new FrameBuffer(ScanConfig.lineCount, 0);
    }

}
