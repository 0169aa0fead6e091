package com.mimero.imaging;

/**
 * Configuration for the SX-2CB transducer, the secondary of the SX-2C dual probe.
 */
public class Sx2cbConfig extends ImagingParams {

    protected Sx2cbConfig() {
    }

    public Sx2cbConfig(String model) {
        super(model);
        // Without the "SX-2CB " prefix only the base setup runs.
        if (!model.startsWith("SX-2CB ")) {
            return;
        }

        setTypeCode("WLP");
        ScanConfig.fieldOfView = 10;
        // Set as a literal, not derived from fieldOfView, so changing either one does not update
        // the other.
        ScanConfig.fieldOfViewRad = 2.5399776f;
        ScanConfig.linear = false;
        ScanConfig.lineCount = 128;
        ScanConfig.sampleCount = 512;
        ScanConfig.sampleCounts[0] = 512;
        ScanConfig.sampleCounts[1] = 512;
        ScanConfig.sampleCounts[2] = 512;
        ScanConfig.sampleCounts[3] = 512;
        ScanConfig.depths[0] = 30;
        ScanConfig.depths[1] = 60;
        ScanConfig.depths[2] = 90;
        ScanConfig.depths[3] = 120;
        ScanConfig.curves = CurveFactory.getInstance().create(4);
        ScanConfig.sampleRate = 40e6f;
        ScanConfig.pulseLengths[0] = 3;
        ScanConfig.pulseLengths[1] = 6;
        ScanConfig.pulseLengths[2] = 9;
        ScanConfig.pulseLengths[3] = 12;
        // Two command columns are used, so both index 0 and index 1 of each decoder row are
        // filled.
        ImagingController.commands = 2;
        ImagingController.decoder[0][0] = 10;
        ImagingController.decoder[0][1] = 20;
        ImagingController.decoder[1][0] = 10;
        ImagingController.decoder[1][1] = 30;
        ImagingController.decoder[2][0] = 15;
        ImagingController.decoder[2][1] = 40;
        ImagingController.decoder[3][0] = 15;
        ImagingController.decoder[3][1] = 60;
        // Only column 0 of scanMode is counted here, though column 1 is also written.
        ImagingController.dynCommands = 1;
        ImagingController.scanMode[0][0] = 10;
        ImagingController.scanMode[0][1] = 20;
        ImagingController.scanMode[1][0] = 10;
        ImagingController.scanMode[1][1] = 25;
        ImagingController.scanMode[2][0] = 15;
        ImagingController.scanMode[2][1] = 30;
        ImagingController.scanMode[3][0] = 15;
        ImagingController.scanMode[3][1] = 40;
        ImagingController.modeVariant = 6.5f;
        ImagingController.brightnessHold = 8.0f;
        data.zoneCount = 4;
        data.thresholds[0] = 10;
        data.thresholds[1] = 20;
        data.thresholds[2] = 30;
        data.thresholds[3] = 40;
        data.gainBase = 10;
        data.lineCount = 16;
        // Integer division: 512/3 gives 170.
        data.windowSize = ScanConfig.sampleCount/3;
        data.stageCount = 4;
        data.frequencies[0] = 1250;
        data.frequencies[1] = 2000;
        data.frequencies[2] = 3200;
        data.frequencies[3] = 4000;
        // Float division, about 6.667.
        data.scale = 20/3.0f;
        data.bandCount = 16;
        data.mode = 1;
        data.offsets[0] = 0;
        data.enabled = false;
        data.order = 4;
        data.levels[0] = 10;
        data.levels[1] = 20;
        data.levels[2] = 30;
        data.levels[3] = 40;
        data.channels = 4;
        data.bandFrequencies[0] = 1250;
        data.bandFrequencies[1] = 2000;
        data.bandFrequencies[2] = 3200;
        data.bandFrequencies[3] = 4000;
        data.taps = 8;
        data.gain = 20/3.0f;
        data.polarity = 1;
        data.phases[0] = 0;
        data.passes = 3;
        data.weights[0] = 255;
        data.weights[1] = 128;
        data.weights[2] = 64;
        data.inverted = false;

        String presets = "{'abdomen':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':3},'gynecology':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2},'obstetric':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2},'cardiac':{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2},'urology':{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2},'kidney':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2}}";
        loadSettings(presets);

        // Called last so the layout defaults see this model's line count.
        initLayout();
    }

    @Override
    protected void initLayout() {
        super.initLayout();
        setDefaultDepth(40);
        setAutoFocus(false);
        Preferences pref = Preferences.getInstance(null);
        // With 128 lines the defaults are start 34, end 94 and position 64, unless saved
        // preferences override them.
        colorBcLineStart = pref.getInt(bcLineStartKey(), (ScanConfig.lineCount/2) - 30);
        colorBcLineEnd = pref.getInt(bcLineEndKey(), (ScanConfig.lineCount/2) + 30);
        colorBdLinePos = pref.getInt(bdLinePosKey(), (ScanConfig.lineCount/2));
    }

    @Override
    public boolean isCompoundScanEnabled() {
        return true;
    }
}
