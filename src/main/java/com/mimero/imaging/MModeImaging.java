package com.mimero.imaging;

/**
 * M-mode setup. The sample offsets grow with the depth step: 280, 392, 450, then 512.
 */
public class MModeImaging extends GainNode
{
    protected MModeImaging() { }
    
    public MModeImaging(String description)
    {
        super(description);
        buildFullName("WMP");
        ScanConfig.prf = 16;
        ScanConfig.sectorAngle = 1.3962634f;        
        ScanConfig.sweepEnabled = false;
        // A sectorDegrees of 0 goes with sweepEnabled being false, since there is no swept sector
        // in this mode.
        ScanConfig.sectorDegrees = 0.0f;
        ScanConfig.lineCount = 128;
        ScanConfig.sampleCount = 512;
		ScanConfig.sampleOffsets[0] = 280;
		ScanConfig.sampleOffsets[1] = 392;
		ScanConfig.sampleOffsets[2] = 450;
		ScanConfig.sampleOffsets[3] = 512;
		ScanConfig.depthLimits[0] = 100;
		ScanConfig.depthLimits[1] = 140;
		ScanConfig.depthLimits[2] = 160;
		ScanConfig.depthLimits[3] = 180;
        ScanConfig.curve = CurveFactory.getInstance().createCurve(-0.026, 1.0, 0.27450980392156865, 1.05);
        ScanConfig.frequency = 2222222;
		// The depth step is 1 at every depth, so each depth limit maps to a single step.
		ScanConfig.depthSteps[0] = 1;
		ScanConfig.depthSteps[1] = 1;
		ScanConfig.depthSteps[2] = 1;
		ScanConfig.depthSteps[3] = 1;
		
        loadExamSettings("{'abdomen':{'gain':80,'zoom':3},'gynecology':{'gain':60,'zoom':2},'obstetric':{'gain':60,'zoom':2},'cardiac':{'gain':60,'zoom':2},'urology':{'gain':60,'zoom':2},'kidney':{'gain':40,'zoom':1}}");
    }
  
    @Override
    public ScanFrame createFrame() 
    { 
		// The builder is set to reverse before it is used as the frame.
		ReversePacketBuilder packetBuilder = new ReversePacketBuilder();
		packetBuilder.setReverse(true);
		ScanFrame frame = packetBuilder;
        frame.buffer = new FrameBuffer(ScanConfig.lineCount, 0);
        frame.scan = this;
        // The M-line starts on the centre line, which is 64 when there are 128 lines.
        frame.setPosition(ScanConfig.lineCount / 2);
        return frame; 
    }    
}
