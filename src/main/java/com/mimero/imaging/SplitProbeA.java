/*
 * Configures the first head of a split probe. The constructor ignores names without its prefix.
 * Otherwise it writes tables that mostly match SectorImaging, loads per-exam defaults, and calls
 * initLayout last, since the layout defaults read imaging.lineCount. Its overrides mirror
 * SectorImaging except that the frame source also gets setMode(2). The data table differs in
 * startLine, maxLineIndex and the order of the steer angles.
 */
package com.mimero.imaging;

public class SplitProbeA extends ImagingParams
{
    /**
     * The protected constructor writes none of these tables.
     */
    protected SplitProbeA() { }
    
    /**
     * The probe is only configured when the name starts with 'SX-1CSA '.
     * 
     * @param description - expected to start with 'SX-1CSA '
     */    
    public SplitProbeA(String description)
    {
        super(description);
        // A name without the "SX-1CSA " prefix leaves every value untouched.
        if (!description.startsWith("SX-1CSA "))
            return;
        // Naming happens only after the prefix check passes.
        buildFullName("WAP");
        imaging.depth = 60;
        imaging.sectorAngle = 1.0471976f;        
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
        imaging.gainScale = 40000000;
		imaging.divisors[0] = 9;
		imaging.divisors[1] = 16;
		imaging.divisors[2] = 22;
		imaging.divisors[3] = 31;
        
        focus.steerMode = 1;
        focus.count = 1;
        focus.positions[0][0] = 40.0f;
        focus.positions[1][0] = 60.0f;
        focus.positions[2][0] = 80.0f;
        focus.positions[3][0] = 100.0f;
        focus.altCount = 1;
        focus.altPositions[0][0] = 40.0f;
        focus.altPositions[1][0] = 60.0f;
        focus.altPositions[2][0] = 80.0f;
        focus.altPositions[3][0] = 100.0f;
        // Angles run 0, -7, 7, the reverse side order of SectorImaging's 0, 7, -7.
        focus.steerCount = 3;
        focus.steerAngles[0] = 0;
        focus.steerAngles[1] = -7;
        focus.steerAngles[2] = 7;
        focus.frequency = 3.5f;
        focus.altFrequency = 5.0f;
        
        data.format = 1;
        data.lineCount = 4;
        data.lineValues[0] = 40.0f;
        data.lineValues[1] = 60.0f;
        data.lineValues[2] = 80.0f;
        data.lineValues[3] = 100.0f;
        // startLine is 20 here, against 10 in SectorImaging and ProbeA.
        data.startLine = 20;
        data.endLine = 16;
        // Multiplying first keeps the fraction: 512 * 2 / 5 is 1024 / 5 = 204, whereas 512 * (2 /
        // 5) would be 0 in integer math.
        data.maxLineIndex = imaging.sampleCount * 2 / 5;
        data.sampleOffset = 16;
        data.sampleStart = 80;
        data.stepCount = 4;
        data.stepValues[0] = 1000;
        data.stepValues[1] = 1250;
        data.stepValues[2] = 1600;
        data.stepValues[3] = 2000;
        data.focusFactor = 2.5f;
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
        data.scaleFactor = 2.5f;
        data.windowCount = 1;
        data.windowValues[0] = 0;
        data.sampleMax = 3;
        data.sampleValues[0] = 255;
        data.sampleValues[1] = 128;
        data.sampleValues[2] = 64;
        data.pwHarmonic = false;

        loadExamSettings("{'abdomen':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':3},'gynecology':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2},'obstetric':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2},'cardiac':{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2},'urology':{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2},'kidney':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2}}");
        
        // Must follow the table writes, since initLayout reads imaging.lineCount.
        initLayout();
    }
    
    @Override
    protected void initLayout()
    {
        // The base layout runs first; dynamic range 40 and autofocus on are then applied over it.
        super.initLayout();
        
        setBdDynamicRange(40);
        setAutoFocus(true);

        // get stored settings
        Preferences prefs = Preferences.getInstance(null);
        // With 160 lines the defaults are start 50, end 110 and line position 80; stored
        // preferences take precedence.
        colorBcLineStart = prefs.getInt(bcLineStartKey(), imaging.lineCount / 2 - 30);
        colorBcLineEnd = prefs.getInt(bcLineEndKey(), imaging.lineCount / 2 + 30);
        colorBdLinePos = prefs.getInt(bdLinePosKey(), imaging.lineCount / 2);    // middle line
    }
    
    @Override
    public boolean supportsHarmonic()
    { return true; }
    
    @Override
    public ImageProcessor createFrameSource() 
    { 
        ImageProcessor processor = super.createFrameSource();
        // setMode(2) is applied before interpolation; neither ProbeA nor SectorImaging calls
        // setMode on the frame source.
        processor.setMode(2);
        processor.setInterpolate(true);
        return processor;        
    }    

    @Override
    public FrameBuffer createLineBuffer() 
    {
        // 160 lines with a second argument of 40, as in SectorImaging.
        return new FrameBuffer(imaging.lineCount, 40);
    }
    
    @Override
    public LineReverser createPostProcessor() 
    { 
        LineReverser processor = super.createPostProcessor();
        // 512-sample blocks are split into 256-sample slices, both reversed, with halfIndex off.
        processor.blockSize = imaging.sampleCount;
        processor.sliceSize = imaging.sampleCount / 2;
        processor.blockReverse = true;
        processor.sliceReverse = true;
        processor.halfIndex = false;
        return processor;        
    }    
    
    @Override
    public BeamProfile createColorMapper()
    {
        // All four slots are filled from getSteerAngle, in the order 0 to 3.
        float angle[] = new float[4];
        for (int i = 0; i < 4; i++)
            angle[i] = getSteerAngle(i);
        
        int lines = getLineCount();
        int samples = getSampleCount();
        // These are fixed literals, so they do not follow edits to imaging.depth or
        // imaging.sectorAngle.
        double depth = 60;
        double sector = 1.0471975511965976;
        double sweep = 0.12217304763960307;
        
        BeamProfile mapper = new BeamProfile();
        mapper.configure(lines, samples, depth, sector, sweep, angle);
        return mapper;
    }

    /**
     * Filter index 2, as in SectorImaging.
     */
    @Override
    public int defaultFilterIndex() { return 2; }
}
