/*
 * Configures a single-mode transducer entirely in its constructor. It writes a 256-line,
 * 256-sample imaging table whose angle is derived from the same 180 stored as offset, and it
 * supplies frames as GainChannel objects tied back to this transducer.
 */
package com.mimero.imaging;

public class DopplerMode extends GainNode
{
    public DopplerMode(String description)
    {
        super(description);
        buildFullName("WUP");
        imaging.depth = 100000;
        imaging.sectorAngle = computeAngle(180.0f);        
        imaging.harmonic = true;
        imaging.offset = 180.0f;
        imaging.lineCount = 256;
        imaging.sampleCount = 256;
		imaging.lineStarts[0] = 256;
		imaging.lineStarts[1] = 256;
		imaging.lineStarts[2] = 256;
		imaging.lineStarts[3] = 256;
		imaging.depths[0] = 70;
		imaging.depths[1] = 100;
		imaging.depths[2] = 120;
		imaging.depths[3] = 160;
        imaging.lookupTable = CurveFactory.getInstance().buildCurve(1.0f);
        imaging.gainScale = 50000000;
		imaging.divisors[0] = 18;
		imaging.divisors[1] = 26;
		imaging.divisors[2] = 32;
		imaging.divisors[3] = 40;
    }
    
    @Override
    public ScanFrame createFrame() 
    { 
        GainChannel frame = new GainChannel();
        // The buffer line count is the literal 128, not imaging.lineCount.
        frame.buffer = new FrameBuffer(128, 0);
        frame.scan = this;
        return frame; 
    }    
}
