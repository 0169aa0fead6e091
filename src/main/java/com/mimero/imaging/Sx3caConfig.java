package com.mimero.imaging;

/**
 * Configuration for the SX-3CA transducer; it writes shared static scan and controller settings.
 */
public class Sx3caConfig extends ImagingParams {

    protected Sx3caConfig() {
    }

    public Sx3caConfig(String model) {
        super(model);
        // Without the "SX-3CA " prefix only the base setup runs.
        if (!model.startsWith("SX-3CA ")) {
            return;
        }

        setTypeCode("WAP");
        ScanConfig.fieldOfView = 60;
        // Derived from degrees so the two agree: 60 degrees gives about 1.047 radians.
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
        ScanConfig.depths[2] = 220;
        ScanConfig.depths[3] = 305;
        ScanConfig.curves = CurveFactory.getInstance().create(4);
        ScanConfig.sampleRate = 40e6f;
        ScanConfig.pulseLengths[0] = 9;
        ScanConfig.pulseLengths[1] = 16;
        ScanConfig.pulseLengths[2] = 22;
        ScanConfig.pulseLengths[3] = 31;
        // One command column is used, so only index 0 of decoder and scanMode rows is filled.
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
        data.zoneCount = 4;
        data.thresholds[0] = 40;
        data.thresholds[1] = 60;
        data.thresholds[2] = 80;
        data.thresholds[3] = 100;
        data.gainBase = 10;
        data.lineCount = 16;
        // Integer division: 512/3 gives 170.
        data.windowSize = ScanConfig.sampleCount/3;
        data.stageCount = 4;
        data.frequencies[0] = 1000;
        data.frequencies[1] = 1250;
        data.frequencies[2] = 1600;
        data.frequencies[3] = 2000;
        // Float division, about 3.333.
        data.scale = 10/3.0f;
        data.bandCount = 16;
        data.mode = 1;
        data.offsets[0] = 0;
        data.enabled = false;
        data.order = 4;
        data.levels[0] = 40;
        data.levels[1] = 60;
        data.levels[2] = 80;
        data.levels[3] = 100;
        data.channels = 4;
        data.bandFrequencies[0] = 1250;
        data.bandFrequencies[1] = 1600;
        data.bandFrequencies[2] = 2000;
        data.bandFrequencies[3] = 2500;
        data.taps = 8;
        data.gain = 10/3.0f;
        data.polarity = 1;
        data.phases[0] = 0;
        data.passes = 3;
        data.weights[0] = 255;
        data.weights[1] = 128;
        data.weights[2] = 64;
        data.inverted = false;

        String presets = "{'abdomen':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':3},'gynecology':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2},'obstetric':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2},'cardiac':{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2},'urology':{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2},'kidney':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2}}";
        loadSettings(presets);

        // Must follow the assignments above, since the layout defaults use ScanConfig.lineCount.
        initLayout();
    }

    @Override
    protected void initLayout() {
        super.initLayout();
        setDefaultDepth(40);
        setAutoFocus(false);
        Preferences pref = Preferences.getInstance(null);
        // With 160 lines the defaults are start 50, end 110 and position 80, unless preferences
        // hold saved values.
        colorBcLineStart = pref.getInt(bcLineStartKey(), (ScanConfig.lineCount/2) - 30);
        colorBcLineEnd = pref.getInt(bcLineEndKey(), (ScanConfig.lineCount/2) + 30);
        colorBdLinePos = pref.getInt(bdLinePosKey(), (ScanConfig.lineCount/2));
    }

    @Override
    public boolean isCompoundScanEnabled() {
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
        reverser.blockSize = ScanConfig.sampleCount;
        // Half a block: 512 gives 256.
        reverser.sliceSize = ScanConfig.sampleCount/2;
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
