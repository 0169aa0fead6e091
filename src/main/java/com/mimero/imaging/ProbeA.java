package com.mimero.imaging;

/**
 * Primary head of DualProbeSystem. Its static configuration is written only when the name matches.
 */
public class ProbeA extends ImagingParams
{
    protected ProbeA() { }
    
    /**
     * The probe is only configured when the name starts with 'SX-1CA '.
     * 
     * @param description - expected to start with 'SX-1CA '
     */    
    public ProbeA(String description)
    {
        super(description);
        // Any other name leaves the object unconfigured and skips layoutControls.
        if (!description.startsWith("SX-1CA "))
            return;
        buildFullName("WAP");
        ScanConfig.prf = 60;
        ScanConfig.sectorAngle = 1.0471976f;        
        ScanConfig.sweepEnabled = false;
        ScanConfig.lineCount = 160;
        ScanConfig.sampleCount = 512;
		ScanConfig.sampleOffsets[0] = 512;
		ScanConfig.sampleOffsets[1] = 512;
		ScanConfig.sampleOffsets[2] = 512;
		ScanConfig.sampleOffsets[3] = 512;
		ScanConfig.depthLimits[0] = 90;
		ScanConfig.depthLimits[1] = 160;
		ScanConfig.depthLimits[2] = 220;
		ScanConfig.depthLimits[3] = 305;
        ScanConfig.curve = CurveFactory.getInstance().createCurve(4);
        ScanConfig.frequency = 40000000;
		ScanConfig.depthSteps[0] = 9;
		ScanConfig.depthSteps[1] = 16;
		ScanConfig.depthSteps[2] = 22;
		ScanConfig.depthSteps[3] = 31;
        
        // Unlike SectorImaging, this class sets neither postProcessor nor brightness.
        ImagingController.commands = 1;
        ImagingController.decoder[0][0] = 40.0f;
        ImagingController.decoder[1][0] = 60.0f;
        ImagingController.decoder[2][0] = 80.0f;
        ImagingController.decoder[3][0] = 100.0f;
        ImagingController.dynCommands = 1;
        ImagingController.scanMode[0][0] = 40.0f;
        ImagingController.scanMode[1][0] = 60.0f;
        ImagingController.scanMode[2][0] = 80.0f;
        ImagingController.scanMode[3][0] = 100.0f;
        ImagingController.modeVariant = 3.5f;
        ImagingController.brightnessHold = 5.0f;
        
        data.channels = 4;
        // These hexadecimal values are 40, 60, 80 and 100, the same as gainStops.
        data.gainLevels[0] = 0x28;
        data.gainLevels[1] = 0x3c;
        data.gainLevels[2] = 0x50;
        data.gainLevels[3] = 0x64;
        data.threshold = 10;
        data.blockSize = 16;
        // 512 / 3 is 170 after integer division, and sampleCount must already be set before this
        // line.
        data.windowSize = ScanConfig.sampleCount / 3;
        data.stages = 4;
        data.bins[0] = 1000;
        data.bins[1] = 1250;
        data.bins[2] = 1600;
        data.bins[3] = 2000;
        // Both sigma and scale are 10/3, about 3.33, where the sister probes use 2.5.
        data.sigma = 10.0f / 3.0f;
        data.radius = 16;
        data.iterations = 1;
        data.offsets[0] = 0;
        data.enabled = false;
        data.depthSteps = 4;
        data.gainStops[0] = 40;
        data.gainStops[1] = 60;
        data.gainStops[2] = 80;
        data.gainStops[3] = 100;
        data.passes = 4;
        data.cutoffs[0] = 1250;
        data.cutoffs[1] = 1600;
        data.cutoffs[2] = 2000;
        data.cutoffs[3] = 2500;
        data.spacing = 8;
        data.scale = 10.0f / 3.0f;
        data.rate = 1;
        data.taps[0] = 0;
        data.order = 3;
        data.weights[0] = 255;
        data.weights[1] = 128;
        data.weights[2] = 64;
        data.invert = false;

        // default exam settings
        loadExamSettings("{'abdomen':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':3},'gynecology':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2},'obstetric':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2},'cardiac':{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2},'urology':{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2},'kidney':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2}}");
        
        // This runs after ScanConfig is set, because layoutControls reads lineCount for its
        // defaults.
        layoutControls();
    }
    
    @Override
    protected void layoutControls()
    {
        super.layoutControls();
        
        setBdDynamicRange(40);
        // This probe starts disabled, where SectorImaging and SplitProbeA pass true.
        setEnabled(false);

        // get stored settings
        Preferences prefs = Preferences.getInstance(null);
        // With 160 lines the defaults are lines 50 to 110 and line 80. Stored preferences take
        // priority over these defaults.
        colorBcLineStart = prefs.getInt(bcLineStartKey(), ScanConfig.lineCount / 2 - 30);
        colorBcLineEnd = prefs.getInt(bcLineEndKey(), ScanConfig.lineCount / 2 + 30);
        colorBdLinePos = prefs.getInt(bdLinePosKey(), ScanConfig.lineCount / 2);    // middle line
    }
    
    @Override
    public boolean isDualHead()
    { return true; }
    
    @Override
    public ImageProcessor createFrameSource() 
    { 
        ImageProcessor processor = super.createFrameSource();
        // Decimation is turned on here, which the other sector probes leave off.
        processor.setDecimated(true);
        processor.setInterpolate(true);        
        return processor;        
    }    

    @Override
    public LineReverser createPostProcessor() 
    { 
        LineReverser processor = super.createPostProcessor();
        processor.blockSize = ScanConfig.sampleCount;
        processor.sliceSize = ScanConfig.sampleCount / 2;
        processor.blockReverse = true;
        processor.sliceReverse = true;
        // halfIndex is true here, while the otherwise identical SectorImaging and SplitProbeA set
        // it to false.
        processor.halfIndex = true;
        return processor;        
    }    

    @Override
    public int defaultFilterIndex() { return 1; }
}
