package com.mimero.imaging;

/**
 * Primary head of SplitProbeSystem. It is close to SectorImaging, but the brightness signs,
 * threshold and window differ.
 */
public class SplitProbeA extends ImagingParams
{
    protected SplitProbeA() { }
    
    /**
     * The probe is only configured when the name starts with 'SX-1CSA '.
     * 
     * @param description - expected to start with 'SX-1CSA '
     */    
    public SplitProbeA(String description)
    {
        super(description);
        // A name without the "SX-1CSA " prefix leaves every static value untouched.
        if (!description.startsWith("SX-1CSA "))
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
        
        ImagingController.postProcessor = 1;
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
        ImagingController.brightness = 3;
        ImagingController.deviceBrightness[0] = 0;
        // The deviceBrightness signs are the reverse of SectorImaging, which uses 0, 7, -7.
        ImagingController.deviceBrightness[1] = -7;
        ImagingController.deviceBrightness[2] = 7;
        ImagingController.modeVariant = 3.5f;
        ImagingController.brightnessHold = 5.0f;
        
        data.mode = 1;
        data.channels = 4;
        data.gainLevels[0] = 40.0f;
        data.gainLevels[1] = 60.0f;
        data.gainLevels[2] = 80.0f;
        data.gainLevels[3] = 100.0f;
        // The threshold is 20, double the value of 10 used by the sister probes.
        data.threshold = 20;
        data.blockSize = 16;
        // 512 * 2 / 5 is 1024 / 5, which is 204 after integer division. The multiplication is done
        // first, so no precision is lost before the divide.
        data.windowSize = ScanConfig.sampleCount * 2 / 5;
        data.kernelSize = 16;
        data.maxValue = 80;
        data.stages = 4;
        data.bins[0] = 1000;
        data.bins[1] = 1250;
        data.bins[2] = 1600;
        data.bins[3] = 2000;
        data.sigma = 2.5f;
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
        data.scale = 2.5f;
        data.rate = 1;
        data.taps[0] = 0;
        data.order = 3;
        data.weights[0] = 255;
        data.weights[1] = 128;
        data.weights[2] = 64;
        data.invert = false;

        loadExamSettings("{'abdomen':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':3},'gynecology':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2},'obstetric':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2},'cardiac':{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2},'urology':{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2},'kidney':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2}}");
        
        // This runs last, because layoutControls reads lineCount for its default line positions.
        layoutControls();
    }
    
    @Override
    protected void layoutControls()
    {
        super.layoutControls();
        
        setBdDynamicRange(40);
        setEnabled(true);

        // get stored settings
        Preferences prefs = Preferences.getInstance(null);
        // With 160 lines the defaults are lines 50 to 110 and line 80. Stored preferences override
        // these defaults.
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
        // The processor is set to mode 2 here instead of being decimated.
        processor.setMode(2);
        processor.setInterpolate(true);
        return processor;        
    }    

    @Override
    public FrameBuffer createLineBuffer() 
    {
        // One entry per scan line, with 40 as the second argument, the same as SectorImaging.
        return new FrameBuffer(ScanConfig.lineCount, 40);
    }
    
    @Override
    public LineReverser createPostProcessor() 
    { 
        LineReverser processor = super.createPostProcessor();
        processor.blockSize = ScanConfig.sampleCount;
        // Each block is reversed as a whole and in two halves of 256 samples.
        processor.sliceSize = ScanConfig.sampleCount / 2;
        processor.blockReverse = true;
        processor.sliceReverse = true;
        processor.halfIndex = false;
        return processor;        
    }    
    
    @Override
    public BeamProfile createColorMapper()
    {
        float angle[] = new float[4];
        for (int i = 0; i < 4; i++)
            angle[i] = getSteerAngle(i);
        
        int lines = getLineCount();
        int samples = getSampleCount();
        // These values are fixed and independent of ScanConfig. The sector is 60 degrees and the
        // sweep is 7 degrees.
        double depth = 60;
        double sector = 1.0471975511965976;
        double sweep = 0.12217304763960307;
        
        BeamProfile mapper = new BeamProfile();
        mapper.configure(lines, samples, depth, sector, sweep, angle);
        return mapper;
    }

    @Override
    public int defaultFilterIndex() { return 2; }
}
