/*
 * Fills the inherited imaging, focus and data parameter groups with fixed values for the KCB
 * probe, loads a per-exam settings table, then runs initLayout to set layout defaults that depend
 * on imaging.lineCount. The factory overrides adjust objects built by the superclass: the frame
 * source is decimated and interpolated, and the post-processor reverses blocks of
 * imaging.sampleCount samples and slices of half that size. The protected no-argument constructor
 * assigns nothing, so only the path constructor yields a configured preset.
 */
package com.mimero.imaging;

/**
 * Sets the scan, beam and Doppler settings for a KCB convex probe.
 */
public class KcbImagingPresetA extends ImagingParams 
{
	protected KcbImagingPresetA()
	{}
	
	public KcbImagingPresetA(String path)
	{
		// The superclass constructor runs first, so every assignment below overwrites any value it
		// stored in the shared groups.
		super(path);
		
		buildFullName("KCB");
		imaging.depth = 60;
		imaging.sectorAngle = (float) (Math.PI / 3); 
		imaging.harmonic = false;
		imaging.lineCount = 160;
		imaging.sampleCount = 512;
		
		// lineStarts, depths and divisors are all filled at the same indexes 0 to 3.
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
		
		// A count of 1 matches the single column filled in each positions row below; a larger
		// count needs the extra columns set too.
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
		
		data.lineCount = 4;
		data.lineValues[0] = 40;
		data.lineValues[1] = 60;
		data.lineValues[2] = 80;
		data.lineValues[3] = 100;
		data.startLine = 10;
		data.endLine = 16;
		// Integer division: 512 / 3 gives 170, so sampleCount must already be assigned above this
		// line.
		data.maxLineIndex = imaging.sampleCount / 3;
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
		// sampleMax equals the three sampleValues entries filled below, each half the one before:
		// 255, 128, 64.
		data.sampleMax = 3;
		data.sampleValues[0] = 255;
		data.sampleValues[1] = 128;
		data.sampleValues[2] = 64;
		data.pwHarmonic = false;
		
		String exams = "{'abdomen':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':3},"
                + "'gynecology':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2},"
                + "'obstetric':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2},"
                + "'cardiac':{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2},"
                + "'urology':{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2},"
                + "'kidney':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2}}";
		// Every exam carries the same five keys; harmonic is true only for cardiac and urology.
		loadExamSettings(exams);
		
		// Runs last because its defaults read imaging.lineCount, which is 160 only after the
		// assignments above.
		initLayout();		
	}
	
	@Override
	protected void initLayout()
	{
		super.initLayout();
		
		setBdDynamicRange(40);
		// Auto focus stays off here, while the KCB B preset turns it on.
		setAutoFocus(false);
		
		Preferences prefs = Preferences.getInstance(null);
		colorBcLineStart = prefs.getInt(bcLineStartKey(), imaging.lineCount / 2 - 30);
		colorBcLineEnd = prefs.getInt(bcLineEndKey(), imaging.lineCount / 2 + 30);
		colorBdLinePos = prefs.getInt(bdLinePosKey(), imaging.lineCount / 2);
	}
	
	@Override
	public boolean supportsHarmonic()
	{
		return true;
	}
	
	@Override
	public ImageProcessor createFrameSource()
	{
		ImageProcessor proc = super.createFrameSource();
		proc.setDecimated(true);
		proc.setInterpolate(true);
		return proc;
	}
	
	@Override
	public LineReverser createPostProcessor()
	{
		LineReverser proc = super.createPostProcessor();
		// With sampleCount 512, blocks are 512 samples and slices 256; halfIndex is true here,
		// unlike the KCB B preset.
		proc.blockSize = imaging.sampleCount;
		proc.sliceSize = imaging.sampleCount/2;
		proc.blockReverse = true;
		proc.sliceReverse = true;
		proc.halfIndex = true;
		return proc;
	}
	
	@Override
	public int defaultFilterIndex()
	{
		return 1;
	}
}
