/*
 * Configures a steered WCP preset with the same structure as the KCB B preset but a shallower
 * geometry: imaging.depth 20, focal positions 20 to 80 and frequencies of 5.0 and 7.0. The
 * constructor fills the imaging, focus and data groups, loads the six-exam table and then calls
 * initLayout, which enables auto focus and reads layout defaults from preferences. The factory
 * overrides set frame source mode 2, a 160-line buffer, a post-processor with 512-sample blocks
 * and 256-sample slices, and a BeamProfile whose radius and sector angle repeat the imaging
 * values.
 */
package com.mimero.imaging;

public class WcpImagingPresetB extends ImagingParams
{
	protected WcpImagingPresetB()
	{}
	
	public WcpImagingPresetB(String path)
	{
		super(path);
		
		buildFullName("WCP");
		imaging.depth = 20;
		// Stored as a float; createColorMapper repeats it as the double 1.7435839227423353, so
		// change both.
		imaging.sectorAngle = 1.7435839f;
		imaging.harmonic = false;
		imaging.lineCount = 160;
		imaging.sampleCount = 512;
		
		imaging.lineStarts[0] = 512;
		imaging.lineStarts[1] = 512;
		imaging.lineStarts[2] = 512;
		imaging.lineStarts[3] = 512;
		
		imaging.depths[0] = 60;
		imaging.depths[1] = 90;
		imaging.depths[2] = 120;
		imaging.depths[3] = 160;
		imaging.lookupTable = CurveFactory.getInstance().buildCurve(4);
		imaging.gainScale = 40000000;
		imaging.divisors[0] = 6;
		imaging.divisors[1] = 9;
		imaging.divisors[2] = 12;
		imaging.divisors[3] = 16;
		
		focus.steerMode = 1;
		focus.count = 1;
		focus.positions[0][0] = 20;
		focus.positions[1][0] = 40;
		focus.positions[2][0] = 60;
		focus.positions[3][0] = 80;		
		
		focus.altCount = 1; 
		focus.altPositions[0][0] = 20;
		focus.altPositions[1][0] = 40;
		focus.altPositions[2][0] = 60;
		focus.altPositions[3][0] = 80;
		
		// Three steer angles of 0, 7 and -7, repeated in data.depthValues; the mapper step below
		// matches the 7.
		focus.steerCount = 3;
		focus.steerAngles[0] = 0;
		focus.steerAngles[1] = 7;
		focus.steerAngles[2] = -7;
		
		focus.frequency = 5.0f;
		focus.altFrequency = 7.0f;
		
		data.format = 1;
		data.lineCount = 4;
		data.lineValues[0] = 20;
		data.lineValues[1] = 40;
		data.lineValues[2] = 60;
		data.lineValues[3] = 80;
		data.startLine = 20;
		data.endLine = 16;
		// 1024 / 5 truncates to 204 with sampleCount 512; multiplying first keeps 2 / 5 from
		// becoming 0.
		data.maxLineIndex = imaging.sampleCount * 2 /5;
		data.sampleOffset = 16;
		data.sampleStart = 80;
		data.stepCount = 4;
		data.stepValues[0] = 1250;
		data.stepValues[1] = 1600;
		data.stepValues[2] = 2000;
		data.stepValues[3] = 2500;
		// focusFactor and scaleFactor are both 5.0 here, against 2.5 in the KCB presets.
		data.focusFactor = 5.0f;
		
		data.totalSamples = 16;
		data.depthCount = 3;
		data.depthValues[0] = 0;
		data.depthValues[1] = 7;
		data.depthValues[2] = -7;
		data.colorHarmonic = false;
		
		data.fieldCount = 4;
		data.fieldValues[0] = 20;
		data.fieldValues[1] = 40;
		data.fieldValues[2] = 60;
		data.fieldValues[3] = 80;
		data.rangeLimit = 4;
		data.steerValues[0] = 1250;
		data.steerValues[1] = 1600;
		data.steerValues[2] = 2000;
		data.steerValues[3] = 2500;
		
		data.steerScale = 8;
		data.scaleFactor = 5.0f;
		data.windowCount = 1;
		data.windowValues[0] = 0;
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
		loadExamSettings(exams);
		
		// Must come last, because the layout defaults read imaging.lineCount.
		initLayout();
	}
	
	@Override
	protected void initLayout()
	{
		super.initLayout();
		
		setBdDynamicRange(40);
		setAutoFocus(true);
		
		Preferences prefs = Preferences.getInstance(null);
		// With no saved preference the defaults are 50, 110 and 80 for 160 lines.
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
	public int defaultFilterIndex()
	{
		return 2;
	}
	
	@Override
	public ImageProcessor createFrameSource()
	{
		ImageProcessor proc = super.createFrameSource();
		proc.setInterpolate(true);
		proc.setMode(2);
		return proc;
	}

	@Override
	public FrameBuffer createLineBuffer()
	{
		// The buffer size follows imaging.lineCount, which is 160 here.
		return new FrameBuffer(imaging.lineCount, 40);
	}

	@Override
	public LineReverser createPostProcessor()
	{
		LineReverser proc = super.createPostProcessor();
		proc.blockSize = imaging.sampleCount;
		proc.sliceSize = imaging.sampleCount / 2;
		proc.blockReverse = true;
		proc.sliceReverse = true;
		proc.halfIndex = false;
		return proc;
	}
	
	@Override
	public BeamProfile createColorMapper()
	{
		// Gathers getSteerAngle for indexes 0 to 3 as the mapper's angle list.
		float[] angs = new float[4];
		for (int i = 0; i < 4; i++)
			angs[i] = getSteerAngle(i);
		int numLines = getLineCount();
		int numSamplesPerLine = getSampleCount();
		// steerStep is 7 degrees in radians
		double radius = 20, sectorAngle = 1.7435839227423353, steerStep = 0.12217304763960307;
		
		BeamProfile mappe = new BeamProfile();
		mappe.configure(numLines, numSamplesPerLine, radius, sectorAngle, steerStep, angs);
		
		return mappe;
	}
}
