/*
 * Configures the KCB probe like KcbImagingPresetA but with steering: focus.steerMode 1 with three
 * steer angles of 0, 7 and -7, mirrored in data.depthValues, plus data.format 1 and extra sample
 * offsets. After filling the parameter groups and loading the exam table, the constructor calls
 * initLayout, which turns auto focus on. The factory overrides return a frame source in mode 2, a
 * 160-line buffer, a post-processor without halfIndex, and a BeamProfile built from the steer
 * angles with the same depth and sector angle as the imaging group.
 */
package com.mimero.imaging;

public class KcbImagingPresetB extends ImagingParams
{
	protected KcbImagingPresetB()
	{}
	
	public KcbImagingPresetB(String path)
	{
		super(path);
		
		buildFullName("KCB");
		imaging.depth = 60;
		imaging.sectorAngle = (float) (Math.PI / 3);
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
		focus.positions[0][0] = 40;
		focus.positions[1][0] = 60;
		focus.positions[2][0] = 80;
		focus.positions[3][0] = 100;		
		
		focus.altCount = 1; 
		focus.altPositions[0][0] = 40;
		focus.altPositions[1][0] = 60;
		focus.altPositions[2][0] = 80;
		focus.altPositions[3][0] = 100;
		
		// steerCount 3 matches the three steerAngles entries; data.depthValues below repeats the
		// same 0, 7, -7 list, so change both together.
		focus.steerCount = 3;
		focus.steerAngles[0] = 0;
		focus.steerAngles[1] = 7;
		focus.steerAngles[2] = -7;
		
		focus.frequency = 3.5f;
		focus.altFrequency = 5.0f;
		
		data.format = 1;
		data.lineCount = 4;
		data.lineValues[0] = 40;
		data.lineValues[1] = 60;
		data.lineValues[2] = 80;
		data.lineValues[3] = 100;
		data.startLine = 20;
		data.endLine = 16;
		// Multiply before dividing: 512 * 2 / 5 is 1024 / 5, which truncates to 204, whereas
		// computing 2 / 5 first would give 0.
		data.maxLineIndex = imaging.sampleCount * 2 /5;
		data.sampleOffset = 16;
		data.sampleStart = 80;
		data.stepCount = 4;
		data.stepValues[0] = 1000;
		data.stepValues[1] = 1250;
		data.stepValues[2] = 1600;
		data.stepValues[3] = 2000;
		data.focusFactor = 2.5f;
		
		data.totalSamples = 16;
		data.depthCount = 3;
		data.depthValues[0] = 0;
		data.depthValues[1] = 7;
		data.depthValues[2] = -7;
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
		
		
		String exams = "{'abdomen':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':3},"
	            + "'gynecology':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2},"
	            + "'obstetric':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2},"
	            + "'cardiac':{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2},"
	            + "'urology':{'gain':80,'harmonic':true,'dr':80,'enhLevel':2,'focuspos':2},"
	            + "'kidney':{'gain':80,'harmonic':false,'dr':80,'enhLevel':2,'focuspos':2}}";
		loadExamSettings(exams);
		
		// Called after every field is set, since the layout defaults derive from
		// imaging.lineCount.
		initLayout();
	}
	@Override
	protected void initLayout()
	{
		super.initLayout();
		
		setBdDynamicRange(40);
		// Unlike preset A, auto focus is enabled, fitting the steered setup above.
		setAutoFocus(true);
		
		Preferences prefs = Preferences.getInstance(null);
		// Saved preferences override the defaults 50, 110 and 80, which are 160 / 2 minus 30, plus
		// 30, and the center.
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
		proc.setInterpolate(true);
		proc.setMode(2);
		return proc;
	}

	@Override
	public FrameBuffer createLineBuffer()
	{
		// Sized from imaging.lineCount, 160 here; the second argument is fixed at 40.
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
		// Collects getSteerAngle for indexes 0 to 3 to pass to the mapper.
		float[] angs = new float[4];
		for (int i = 0; i < 4; i++)
			angs[i] = getSteerAngle(i);
		int numLines = getLineCount();
		int numSamplesPerLine = getSampleCount();
		// steerStep is 7 degrees in radians
		double radius = 60, sectorAngle = Math.PI/3, steerStep = 0.12217304763960307;
		
		BeamProfile mappe = new BeamProfile();		
		mappe.configure(numLines, numSamplesPerLine, radius, sectorAngle, steerStep, angs);
		
		return mappe;
	}
	
	@Override
	public int defaultFilterIndex()
	{
		return 2;
	}
}
