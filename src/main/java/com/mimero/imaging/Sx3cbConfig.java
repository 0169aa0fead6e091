package com.mimero.imaging;

/**
 * Configuration for the SX-3CB transducer, the secondary of the SX-3C dual probe.
 */
public class Sx3cbConfig extends ImagingParams {

    protected Sx3cbConfig() {
    }

    public Sx3cbConfig(String model) {
        super(model);
        // Without the "SX-3CB " prefix only the base setup runs.
        if (!model.startsWith("SX-3CB ")) {
            return;
        }

        setTypeCode("WAP");
        ScanConfig.fieldOfView = 20;
        // A literal rather than derived from fieldOfView, so editing one does not change the
        // other.
        ScanConfig.fieldOfViewRad = 1.7453293f;
        ScanConfig.linear = false;
        ScanConfig.lineCount = 160;
        ScanConfig.sampleCount = 512;
        ScanConfig.sampleCounts[0] = 512;
        ScanConfig.sampleCounts[1] = 512;
        ScanConfig.sampleCounts[2] = 512;
        ScanConfig.sampleCounts[3] = 512;
        ScanConfig.depths[0] = 60;
        ScanConfig.depths[1] = 90;
        ScanConfig.depths[2] = 120;
        ScanConfig.depths[3] = 160;
        ScanConfig.curves = CurveFactory.getInstance().create(4);
        ScanConfig.sampleRate = 40e6f;
        ScanConfig.pulseLengths[0] = 6;
        ScanConfig.pulseLengths[1] = 9;
        ScanConfig.pulseLengths[2] = 12;
        ScanConfig.pulseLengths[3] = 16;
        // Two command columns are used, so index 0 and index 1 are filled for every depth row.
        ImagingController.commands = 2;
        ImagingController.decoder[0][0] = 20;
        ImagingController.decoder[0][1] = 40;
        ImagingController.decoder[1][0] = 30;
        ImagingController.decoder[1][1] = 60;
        ImagingController.decoder[2][0] = 40;
        ImagingController.decoder[2][1] = 80;
        ImagingController.decoder[3][0] = 50;
        ImagingController.decoder[3][1] = 100;
        // Both scanMode columns are counted here, unlike SX-2CB.
        ImagingController.dynCommands = 2;
        ImagingController.scanMode[0][0] = 20;
        ImagingController.scanMode[0][1] = 40;
        ImagingController.scanMode[1][0] = 30;
        ImagingController.scanMode[1][1] = 60;
        ImagingController.scanMode[2][0] = 40;
        ImagingController.scanMode[2][1] = 80;
        ImagingController.scanMode[3][0] = 50;
        ImagingController.scanMode[3][1] = 100;
        ImagingController.modeVariant = 5.0f;
        ImagingController.brightnessHold = 7.0f;
        data.zoneCount = 4;
        data.thresholds[0] = 20;
        data.thresholds[1] = 40;
        data.thresholds[2] = 60;
        data.thresholds[3] = 80;
        data.gainBase = 10;
        data.lineCount = 16;
        // Integer division: 512/3 gives 170.
        data.windowSize = ScanConfig.sampleCount/3;
        data.stageCount = 4;
        data.frequencies[0] = 1000;
        data.frequencies[1] = 1250;
        data.frequencies[2] = 1600;
        data.frequencies[3] = 2000;
        // Both scale and gain are 5.0 for this transducer.
        data.scale = 5.0f;
        data.bandCount = 16;
        data.mode = 1;
        data.offsets[0] = 0;
        data.enabled = false;
        data.order = 4;
        data.levels[0] = 20;
        data.levels[1] = 40;
        data.levels[2] = 60;
        data.levels[3] = 80;
        data.channels = 4;
        data.bandFrequencies[0] = 1250;
        data.bandFrequencies[1] = 1600;
        data.bandFrequencies[2] = 2000;
        data.bandFrequencies[3] = 2500;
        data.taps = 8;
        data.gain = 5.0f;
        data.polarity = 1;
        data.phases[0] = 0;
        data.passes = 3;
        data.weights[0] = 255;
        data.weights[1] = 128;
        data.weights[2] = 64;
        data.inverted = false;

        String presets = "{'abdomen':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':3},'gynecology':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2},'obstetric':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2},'cardiac':{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2},'urology':{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2},'kidney':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2}}";
        loadSettings(presets);

        // Called after the static setup because the defaults below read ScanConfig.lineCount.
        initLayout();
    }

    @Override
    protected void initLayout() {
        super.initLayout();
        setDefaultDepth(40);
        setAutoFocus(false);
        Preferences pref = Preferences.getInstance(null);
        // With 160 lines the defaults are start 50, end 110 and position 80, unless preferences
        // override them.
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

}
