/*
 * Configures a transducer whose constructor writes a 128-line imaging table plus per-exam gain and
 * zoom defaults. Its frames are reversed packet builders positioned on the middle line.
 */
package com.mimero.imaging;

public class MModeImaging extends GainNode
{
    protected MModeImaging() { }
    
    public MModeImaging(String description)
    {
        super(description);
        buildFullName("WMP");
        imaging.depth = 16;
        imaging.sectorAngle = 1.3962634f;        
        imaging.harmonic = false;
        imaging.offset = 0.0f;
        imaging.lineCount = 128;
        imaging.sampleCount = 512;
		// Unlike the other setups here, each lineStarts slot differs, rising from 280 to 512,
		// while all four divisors are 1.
		imaging.lineStarts[0] = 280;
		imaging.lineStarts[1] = 392;
		imaging.lineStarts[2] = 450;
		imaging.lineStarts[3] = 512;
		imaging.depths[0] = 100;
		imaging.depths[1] = 140;
		imaging.depths[2] = 160;
		imaging.depths[3] = 180;
        imaging.lookupTable = CurveFactory.getInstance().buildCurve(-0.026, 1.0, 0.27450980392156865, 1.05);
        imaging.gainScale = 2222222;
		imaging.divisors[0] = 1;
		imaging.divisors[1] = 1;
		imaging.divisors[2] = 1;
		imaging.divisors[3] = 1;
		
        loadExamSettings("{'abdomen':{'gain':80,'zoom':3},'gynecology':{'gain':60,'zoom':2},'obstetric':{'gain':60,'zoom':2},'cardiac':{'gain':60,'zoom':2},'urology':{'gain':60,'zoom':2},'kidney':{'gain':40,'zoom':1}}");
    }
  
    @Override
    public ScanFrame createFrame() 
    { 
		ReversePacketBuilder packetBuilder = new ReversePacketBuilder();
		packetBuilder.setReverse(true);
		ScanFrame frame = packetBuilder;
        // Buffer height follows imaging.lineCount, so that field must be set before createFrame is
        // called.
        frame.buffer = new FrameBuffer(imaging.lineCount, 0);
        frame.scan = this;
        // With 128 lines, the starting position is 128 / 2 = 64.
        frame.setPosition(imaging.lineCount / 2);
        return frame; 
    }    
}
