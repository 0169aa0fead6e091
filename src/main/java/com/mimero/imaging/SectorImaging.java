/*
 * Configures a steered sector probe. Unlike the prefixed single-head setups here, its constructor
 * applies the tables for any name, then loads per-exam defaults and calls initLayout. initLayout
 * reads imaging.lineCount, so it must come last. The overrides build processing objects from these
 * tables: an interpolating frame source, a line buffer sized to the line count, a block-reversing
 * post-processor, and a color mapper built from the steer angles plus fixed geometry.
 */
package com.mimero.imaging;

/**
 * Sector probe setup. The constructor writes this probe's imaging, focus and data tables.
 */
public class SectorImaging extends ImagingParams
{
    protected SectorImaging() { }
    
    public SectorImaging(String description)
    {
        super(description);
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
        
        // steerMode 1 is written before steerCount and steerAngles; ProbeA leaves steerMode unset.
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
        // Three steer angles, ordered 0, 7, -7; SplitProbeA lists the same angles as 0, -7, 7.
        focus.steerCount = 3;
        focus.steerAngles[0] = 0;
        focus.steerAngles[1] = 7;
        focus.steerAngles[2] = -7;
        focus.frequency = 3.5f;
        focus.altFrequency = 5.0f;
        
        data.format = 1;
        data.lineCount = 4;
        data.lineValues[0] = 40.0f;
        data.lineValues[1] = 60.0f;
        data.lineValues[2] = 80.0f;
        data.lineValues[3] = 100.0f;
        data.startLine = 10;
        data.endLine = 16;
        // 512 / 3 is 170 in integer division.
        data.maxLineIndex = imaging.sampleCount / 3;
        // sampleOffset and sampleStart are written here and in SplitProbeA but not in ProbeA.
        data.sampleOffset = 16;
        data.sampleStart = 80;
        data.stepCount = 4;
        data.stepValues[0] = 1000;
        data.stepValues[1] = 1250;
        data.stepValues[2] = 1600;
        data.stepValues[3] = 2000;
        // 2.5 here and in scaleFactor, against 10 / 3 in ProbeA.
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
        
        initLayout();
    }

    @Override
    protected void initLayout()
    {
        super.initLayout();
        
        setBdDynamicRange(40);
        // Autofocus is on here and off in ProbeA.
        setAutoFocus(true);

        // get stored settings
        Preferences prefs = Preferences.getInstance(null);
        colorBcLineStart = prefs.getInt(bcLineStartKey(), imaging.lineCount / 2 - 30);
        colorBcLineEnd = prefs.getInt(bcLineEndKey(), imaging.lineCount / 2 + 30);
        // Stored positions take precedence; with 160 lines the fallbacks are 50, 110 and 80.
        colorBdLinePos = prefs.getInt(bdLinePosKey(), imaging.lineCount / 2);
    }
    
    @Override
    public boolean supportsHarmonic()
    { return true; }
    
    @Override
    public ImageProcessor createFrameSource() 
    { 
        ImageProcessor processor = super.createFrameSource();
        processor.setInterpolate(true);
        return processor;        
    }    

    @Override
    public FrameBuffer createLineBuffer() 
    {
        // Sized from imaging.lineCount (160 here) with a second argument of 40, the same as
        // SplitProbeA.
        return new FrameBuffer(imaging.lineCount, 40);
    }    
 
    @Override
    public LineReverser createPostProcessor() 
    { 
        LineReverser processor = super.createPostProcessor();
        processor.blockSize = imaging.sampleCount;
        processor.sliceSize = imaging.sampleCount / 2;
        processor.blockReverse = true;
        processor.sliceReverse = true;
        // halfIndex is false, unlike ProbeA, with 512-sample blocks and 256-sample slices.
        processor.halfIndex = false;
        return processor;        
    }    

    @Override
    public BeamProfile createColorMapper()
    {
        // BeamProfile.configure receives four angles, taken from getSteerAngle(0) through
        // getSteerAngle(3).
        float angle[] = new float[4];
        for (int i = 0; i < 4; i++)
            angle[i] = getSteerAngle(i);
        
        int lines = getLineCount();
        int samples = getSampleCount();
        // Depth, sector and sweep are literals, so changing imaging.depth or imaging.sectorAngle
        // does not reach the mapper. The sector literal equals the float sectorAngle 1.0471976f to
        // float precision.
        double depth = 60;
        double sector = 1.0471975511965976;
        double sweep = 0.12217304763960307;
        
        BeamProfile mapper = new BeamProfile();
        mapper.configure(lines, samples, depth, sector, sweep, angle);
        return mapper;
    }
    
    /**
     * Filter index 2, shared with SplitProbeA.
     */
    @Override
    public int defaultFilterIndex() { return 2; }
}
