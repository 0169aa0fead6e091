package com.mimero.imaging;

/**
 * Wide-sweep Doppler head covering 180 degrees with a square 256 by 256 grid.
 */
public class DopplerMode extends GainNode
{
    public DopplerMode(String description)
    {
        super(description);
        buildFullName("WUP");
        ScanConfig.prf = 100000;
        // The sector angle is derived from the same 180 degrees that is stored in sectorDegrees
        // just below, so the two must be changed together.
        ScanConfig.sectorAngle = computeAngle(180.0f);        
        ScanConfig.sweepEnabled = true;
        ScanConfig.sectorDegrees = 180.0f;
        ScanConfig.lineCount = 256;
        ScanConfig.sampleCount = 256;
		ScanConfig.sampleOffsets[0] = 256;
		ScanConfig.sampleOffsets[1] = 256;
		ScanConfig.sampleOffsets[2] = 256;
		ScanConfig.sampleOffsets[3] = 256;
		ScanConfig.depthLimits[0] = 70;
		ScanConfig.depthLimits[1] = 100;
		ScanConfig.depthLimits[2] = 120;
		ScanConfig.depthLimits[3] = 160;
        ScanConfig.curve = CurveFactory.getInstance().createCurve(1.0f);
        ScanConfig.frequency = 50000000;
		ScanConfig.depthSteps[0] = 18;
		ScanConfig.depthSteps[1] = 26;
		ScanConfig.depthSteps[2] = 32;
		ScanConfig.depthSteps[3] = 40;
    }
    
    @Override
    public ScanFrame createFrame() 
    { 
        GainChannel frame = new GainChannel();
        // The frame buffer is fixed at 128 entries rather than following lineCount, which is 256
        // here.
        frame.buffer = new FrameBuffer(128, 0);
        frame.scan = this;
        return frame; 
    }    
}
