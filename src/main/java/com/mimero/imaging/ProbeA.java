/*
 * Configures one head of a two-head probe. The constructor stops early unless the name carries the
 * expected prefix. Otherwise it writes the imaging, focus and data tables, loads per-exam defaults
 * from a single-quoted JSON-style string, and calls initLayout, which layers dynamic range,
 * autofocus and stored color-line positions on top of the base layout. The remaining overrides
 * adjust how frame sources and post-processors are built from these tables.
 */
package com.mimero.imaging;

/**
 * Primary head of DualProbeSystem. Its configuration is written only when the name matches.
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
        // A mismatched name returns before buildFullName, so this constructor sets up neither the
        // tables nor initLayout.
        if (!description.startsWith("SX-1CA "))
            return;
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
        focus.frequency = 3.5f;
        focus.altFrequency = 5.0f;
        
        // The hex line values are 40, 60, 80 and 100, the same as fieldValues below.
        data.lineCount = 4;
        data.lineValues[0] = 0x28;
        data.lineValues[1] = 0x3c;
        data.lineValues[2] = 0x50;
        data.lineValues[3] = 0x64;
        data.startLine = 10;
        data.endLine = 16;
        // Integer division: 512 / 3 gives 170.
        data.maxLineIndex = imaging.sampleCount / 3;
        data.stepCount = 4;
        data.stepValues[0] = 1000;
        data.stepValues[1] = 1250;
        data.stepValues[2] = 1600;
        data.stepValues[3] = 2000;
        // 10 / 3 is about 3.333 as a float; scaleFactor uses the same value.
        data.focusFactor = 10.0f / 3.0f;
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
        data.scaleFactor = 10.0f / 3.0f;
        data.windowCount = 1;
        data.windowValues[0] = 0;
        data.sampleMax = 3;
        data.sampleValues[0] = 255;
        data.sampleValues[1] = 128;
        data.sampleValues[2] = 64;
        data.pwHarmonic = false;

        // default exam settings
        loadExamSettings("{'abdomen':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':3},'gynecology':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2},'obstetric':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2},'cardiac':{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2},'urology':{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2},'kidney':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2}}");
        
        // Called after the tables because the defaults it computes read imaging.lineCount.
        initLayout();
    }
    
    @Override
    protected void initLayout()
    {
        // The base layout runs first, so the two settings below are applied after it.
        super.initLayout();
        
        setBdDynamicRange(40);
        setAutoFocus(false);

        // get stored settings
        Preferences prefs = Preferences.getInstance(null);
        // A stored value is used when present. Otherwise, with 160 lines, the defaults are 50, 110
        // and 80.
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
        // Both decimation and interpolation are switched on; SectorImaging enables only
        // interpolation.
        processor.setDecimated(true);
        processor.setInterpolate(true);        
        return processor;        
    }    

    @Override
    public LineReverser createPostProcessor() 
    { 
        LineReverser processor = super.createPostProcessor();
        // Blocks span sampleCount (512) and slices span half of that (256). halfIndex is true here
        // but false in SectorImaging.
        processor.blockSize = imaging.sampleCount;
        processor.sliceSize = imaging.sampleCount / 2;
        processor.blockReverse = true;
        processor.sliceReverse = true;
        processor.halfIndex = true;
        return processor;        
    }    

    /**
     * Picks filter 1, where SectorImaging and SplitProbeA pick 2.
     */
    @Override
    public int defaultFilterIndex() { return 1; }
}
