/*
 * Configures a transducer that can switch between two complete parameter sets at runtime. The
 * public constructor names the transducer and then calls setMode. setMode stores the mode number
 * and rewrites the inherited imaging and focus tables through one of two helpers: 0 selects the
 * coarse set, and every other value selects the fine set. Frames come from the superclass with
 * their buffer flipped.
 */
package com.mimero.imaging;

/**
 * Transducer with two modes. setMode overwrites this transducer's imaging and focus
 * fields each time it is called.
 */
public class CombinedImaging extends ModeTransducer
{
    /**
     * Skips naming and setMode, so this class writes no mode's settings until setMode is called.
     */
    protected CombinedImaging() { }
    
    public CombinedImaging(String description)
    {
        super(description);
        buildFullName("WXP");
        // This picks coarse mode 0 at construction, so the configuration always matches a
        // valid mode.
        setMode(0);
    }

    @Override
    public void setMode(int mode)
    {
        // The mode is stored before the tables are rewritten. Any non-zero value, such as 1 or -1,
        // falls through to applyFineSettings.
        this.mode = mode;
        if (mode == 0)
            applyCoarseSettings();
        else
            applyFineSettings();
    }
    
    protected void applyCoarseSettings()
    {
        // Writes the coarse set. Each imaging field written here is also written by
        // applyFineSettings, so switching modes replaces every one of them.
        imaging.depth = 100000;
        // The angle is derived from the same 33.6 that is stored as offset, whereas the fine set
        // writes a literal angle and a zero offset.
        imaging.sectorAngle = computeAngle(33.6f);
        imaging.harmonic = true;
        imaging.offset = 33.6f;
        imaging.lineCount = 160;
        imaging.sampleCount = 512;
		imaging.lineStarts[0] = 512;
		imaging.lineStarts[1] = 512;
		imaging.lineStarts[2] = 512;
		imaging.lineStarts[3] = 512;
		imaging.depths[0] = 20;
		imaging.depths[1] = 30;
		imaging.depths[2] = 40;
		imaging.depths[3] = 60;
        // The lookup table is rebuilt with argument 5 on every call, in both modes.
        imaging.lookupTable = CurveFactory.getInstance().buildCurve(5);
        imaging.gainScale = 50000000;
		imaging.divisors[0] = 3;
		imaging.divisors[1] = 4;
		imaging.divisors[2] = 5;
		imaging.divisors[3] = 8;
        
        // Three positions per row for each of the four rows, rising along the row; for example,
        // row 0 holds 6, 15, 25 and row 3 holds 10, 25, 40.
        focus.count = 3;
        focus.positions[0][0] = 6.0f;
        focus.positions[0][1] = 15.0f;
        focus.positions[0][2] = 25.0f;
        focus.positions[1][0] = 10.0f;
        focus.positions[1][1] = 20.0f;
        focus.positions[1][2] = 30.0f;
        focus.positions[2][0] = 10.0f;
        focus.positions[2][1] = 25.0f;
        focus.positions[2][2] = 35.0f;    
        focus.positions[3][0] = 10.0f;
        focus.positions[3][1] = 25.0f;
        focus.positions[3][2] = 40.0f;    
        // altCount 2 matches the two columns of altPositions filled per row below.
        focus.altCount = 2;
        focus.altPositions[0][0] = 6.0f;
        focus.altPositions[0][1] = 15.0f;
        focus.altPositions[1][0] = 10.0f;
        focus.altPositions[1][1] = 20.0f;
        focus.altPositions[2][0] = 10.0f;
        focus.altPositions[2][1] = 25.0f;
        focus.altPositions[3][0] = 10.0f;
        focus.altPositions[3][1] = 35.0f;
        focus.frequency = 7.5f;
        focus.altFrequency = 10.0f;
    }

    protected void applyFineSettings()
    {
        imaging.depth = 60;
        imaging.sectorAngle = 1.0471976f;        
        imaging.harmonic = false;
        imaging.offset = 0.0f;
        imaging.lineCount = 160;
        imaging.sampleCount = 512;
		imaging.lineStarts[0] = 512;
		imaging.lineStarts[1] = 512;
		imaging.lineStarts[2] = 512;
		imaging.lineStarts[3] = 512;
		imaging.depths[0] = 90;
		imaging.depths[1] = 160;
		imaging.depths[2] = 200;
		imaging.depths[3] = 240;
        imaging.lookupTable = CurveFactory.getInstance().buildCurve(5);
        imaging.gainScale = 50000000;
		imaging.divisors[0] = 11;
		imaging.divisors[1] = 20;
		imaging.divisors[2] = 25;
		imaging.divisors[3] = 30;
        
        focus.count = 3;
        focus.positions[0][0] = 20.0f;
        focus.positions[0][1] = 40.0f;
        focus.positions[0][2] = 60.0f;
        focus.positions[1][0] = 30.0f;
        focus.positions[1][1] = 50.0f;
        focus.positions[1][2] = 70.0f;
        focus.positions[2][0] = 30.0f;
        focus.positions[2][1] = 60.0f;
        focus.positions[2][2] = 80.0f;
        focus.positions[3][0] = 30.0f;
        focus.positions[3][1] = 60.0f;
        focus.positions[3][2] = 100.0f;
        // Only column 0 of altPositions is written here, matching altCount 1.
        focus.altCount = 1;
        focus.altPositions[0][0] = 30.0f;
        focus.altPositions[1][0] = 50.0f;
        focus.altPositions[2][0] = 60.0f;
        focus.altPositions[3][0] = 80.0f;
        focus.frequency = 3.5f;
        focus.altFrequency = 5.0f;
    }
    
    @Override
    public ScanFrame createFrame()
   {
        // The flip is applied whichever mode is current, since createFrame does not read mode.
        ScanFrame frame = super.createFrame();
        frame.buffer.setFlipped(true);
        return frame;
    }
}
