package com.mimero.imaging;

/**
 * Same scan grid as DopplerMode, but with deeper depthLimits and a 40 MHz clock.
 */
public class PulsedDopplerMode extends BaseMode
{
    public PulsedDopplerMode(String description)
    {
        super(description);
        buildFullName("WUP");
        ScanConfig.prf = 100000;
        ScanConfig.sectorAngle = computeAngle(180.0f);        
        ScanConfig.sweepEnabled = true;
        ScanConfig.sectorDegrees = 180.0f;
        ScanConfig.lineCount = 256;
        ScanConfig.sampleCount = 256;
		ScanConfig.sampleOffsets[0] = 256;
		ScanConfig.sampleOffsets[1] = 256;
		ScanConfig.sampleOffsets[2] = 256;
		ScanConfig.sampleOffsets[3] = 256;
		ScanConfig.depthLimits[0] = 80;
		ScanConfig.depthLimits[1] = 120;
		ScanConfig.depthLimits[2] = 160;
		ScanConfig.depthLimits[3] = 200;
        ScanConfig.curve = CurveFactory.getInstance().createCurve(1.0f);
        ScanConfig.frequency = 40000000;
		ScanConfig.depthSteps[0] = 16;
		ScanConfig.depthSteps[1] = 24;
		ScanConfig.depthSteps[2] = 32;
		ScanConfig.depthSteps[3] = 40;
        
        // Two decoder commands per depth step, so columns 0 and 1 of each row are set. The scan
        // mode still has only one command, in column 0.
        ImagingController.commands = 2;
        ImagingController.decoder[0][0] = 30.0f;
        ImagingController.decoder[0][1] = 40.0f;
        ImagingController.decoder[1][0] = 40.0f;
        ImagingController.decoder[1][1] = 60.0f;
        ImagingController.decoder[2][0] = 40.0f;
        ImagingController.decoder[2][1] = 70.0f;
        ImagingController.decoder[3][0] = 40.0f;
        ImagingController.decoder[3][1] = 100.0f;
        ImagingController.dynCommands = 1;
        ImagingController.scanMode[0][0] = 40.0f;
        ImagingController.scanMode[1][0] = 60.0f;
        ImagingController.scanMode[2][0] = 80.0f;
        ImagingController.scanMode[3][0] = 100.0f;
        ImagingController.modeVariant = 3.5f;
        ImagingController.brightnessHold = 5.0f;
    }
    
    @Override
    public ScanFrame createFrame() 
    { 
        ImageSettings scanLine = new ImageSettings();
        // The buffer is fixed at 128 entries, which does not match the lineCount of 256.
        scanLine.buffer = new FrameBuffer(128, 0);
        scanLine.scan = this;
        return scanLine;
    }    
}
