/*
 * Configures a single-mode transducer in its constructor, writing a 256-line, 256-sample imaging
 * table and a two-position focus table. It supplies frames as ImageSettings objects bound to this
 * transducer.
 */
package com.mimero.imaging;

public class PulsedDopplerMode extends BaseMode
{
    public PulsedDopplerMode(String description)
    {
        super(description);
        buildFullName("WUP");
        imaging.depth = 100000;
        // The angle is derived from the same 180 that is stored as offset.
        imaging.sectorAngle = computeAngle(180.0f);        
        imaging.harmonic = true;
        imaging.offset = 180.0f;
        imaging.lineCount = 256;
        imaging.sampleCount = 256;
		imaging.lineStarts[0] = 256;
		imaging.lineStarts[1] = 256;
		imaging.lineStarts[2] = 256;
		imaging.lineStarts[3] = 256;
		imaging.depths[0] = 80;
		imaging.depths[1] = 120;
		imaging.depths[2] = 160;
		imaging.depths[3] = 200;
        imaging.lookupTable = CurveFactory.getInstance().buildCurve(1.0f);
        // gainScale and the depth and divisor tables differ from DopplerMode's, which otherwise
        // matches this imaging setup.
        imaging.gainScale = 40000000;
		imaging.divisors[0] = 16;
		imaging.divisors[1] = 24;
		imaging.divisors[2] = 32;
		imaging.divisors[3] = 40;
        
        // Two positions per row. Row 0 holds 30 and 40; rows 1-3 start at 40 and end at 60, 70 and
        // 100.
        focus.count = 2;
        focus.positions[0][0] = 30.0f;
        focus.positions[0][1] = 40.0f;
        focus.positions[1][0] = 40.0f;
        focus.positions[1][1] = 60.0f;
        focus.positions[2][0] = 40.0f;
        focus.positions[2][1] = 70.0f;
        focus.positions[3][0] = 40.0f;
        focus.positions[3][1] = 100.0f;
        focus.altCount = 1;
        focus.altPositions[0][0] = 40.0f;
        focus.altPositions[1][0] = 60.0f;
        focus.altPositions[2][0] = 80.0f;
        focus.altPositions[3][0] = 100.0f;
        focus.frequency = 3.5f;
        focus.altFrequency = 5.0f;
    }
    
    @Override
    public ScanFrame createFrame() 
    { 
        ImageSettings scanLine = new ImageSettings();
        // 128 buffer lines of 512 bytes hold the 256 lines of 256 samples.
        scanLine.buffer = new FrameBuffer(128, 0);
        scanLine.scan = this;
        return scanLine;
    }    
}
