package com.mimero.imaging;

/**
 * Transducer with two modes. setMode overwrites the shared static ScanConfig and ImagingController
 * fields each time it is called.
 */
public class CombinedImaging extends ModeTransducer
{
    protected CombinedImaging() { }
    
    public CombinedImaging(String description)
    {
        super(description);
        buildFullName("WXP");
        // This picks coarse mode 0 at construction, so the static configuration always matches a
        // valid mode.
        setMode(0);
    }

    @Override
    public void setMode(int mode)
    {
        // Any value other than 0 selects the fine settings. The mode is stored before the settings
        // are applied.
        this.mode = mode;
        if (mode == 0)
            applyCoarseSettings();
        else
            applyFineSettings();
    }
    
    /**
     * Shallow, swept 33.6-degree sector with depthLimits from 20 to 60.
     */
    protected void applyCoarseSettings()
    {
        ScanConfig.prf = 100000;
        // The sector angle is derived from 33.6 degrees, the same value that is stored in
        // sectorDegrees just below, so the two must change together.
        ScanConfig.sectorAngle = computeAngle(33.6f);
        ScanConfig.sweepEnabled = true;
        ScanConfig.sectorDegrees = 33.6f;
        ScanConfig.lineCount = 160;
        ScanConfig.sampleCount = 512;
		ScanConfig.sampleOffsets[0] = 512;
		ScanConfig.sampleOffsets[1] = 512;
		ScanConfig.sampleOffsets[2] = 512;
		ScanConfig.sampleOffsets[3] = 512;
		ScanConfig.depthLimits[0] = 20;
		ScanConfig.depthLimits[1] = 30;
		ScanConfig.depthLimits[2] = 40;
		ScanConfig.depthLimits[3] = 60;
        ScanConfig.curve = CurveFactory.getInstance().createCurve(5);
        ScanConfig.frequency = 50000000;
		ScanConfig.depthSteps[0] = 3;
		ScanConfig.depthSteps[1] = 4;
		ScanConfig.depthSteps[2] = 5;
		ScanConfig.depthSteps[3] = 8;
        
        // Three decoder commands and two scan-mode commands per depth step, so columns 0 to 2 and
        // 0 to 1 are set.
        ImagingController.commands = 3;
        ImagingController.decoder[0][0] = 6.0f;
        ImagingController.decoder[0][1] = 15.0f;
        ImagingController.decoder[0][2] = 25.0f;
        ImagingController.decoder[1][0] = 10.0f;
        ImagingController.decoder[1][1] = 20.0f;
        ImagingController.decoder[1][2] = 30.0f;
        ImagingController.decoder[2][0] = 10.0f;
        ImagingController.decoder[2][1] = 25.0f;
        ImagingController.decoder[2][2] = 35.0f;    
        ImagingController.decoder[3][0] = 10.0f;
        ImagingController.decoder[3][1] = 25.0f;
        ImagingController.decoder[3][2] = 40.0f;    
        ImagingController.dynCommands = 2;
        ImagingController.scanMode[0][0] = 6.0f;
        ImagingController.scanMode[0][1] = 15.0f;
        ImagingController.scanMode[1][0] = 10.0f;
        ImagingController.scanMode[1][1] = 20.0f;
        ImagingController.scanMode[2][0] = 10.0f;
        ImagingController.scanMode[2][1] = 25.0f;
        ImagingController.scanMode[3][0] = 10.0f;
        ImagingController.scanMode[3][1] = 35.0f;
        ImagingController.modeVariant = 7.5f;
        ImagingController.brightnessHold = 10.0f;
    }

    /**
     * Deeper 60-degree sector without sweep. Its depth limits run from 90 to 240.
     */
    protected void applyFineSettings()
    {
        ScanConfig.prf = 60;
        ScanConfig.sectorAngle = 1.0471976f;        
        ScanConfig.sweepEnabled = false;
        ScanConfig.sectorDegrees = 0.0f;
        ScanConfig.lineCount = 160;
        ScanConfig.sampleCount = 512;
		ScanConfig.sampleOffsets[0] = 512;
		ScanConfig.sampleOffsets[1] = 512;
		ScanConfig.sampleOffsets[2] = 512;
		ScanConfig.sampleOffsets[3] = 512;
		ScanConfig.depthLimits[0] = 90;
		ScanConfig.depthLimits[1] = 160;
		ScanConfig.depthLimits[2] = 200;
		ScanConfig.depthLimits[3] = 240;
        ScanConfig.curve = CurveFactory.getInstance().createCurve(5);
        ScanConfig.frequency = 50000000;
		ScanConfig.depthSteps[0] = 11;
		ScanConfig.depthSteps[1] = 20;
		ScanConfig.depthSteps[2] = 25;
		ScanConfig.depthSteps[3] = 30;
        
        // Three decoder commands per depth step, but only one scan-mode command, because
        // dynCommands is 1.
        ImagingController.commands = 3;
        ImagingController.decoder[0][0] = 20.0f;
        ImagingController.decoder[0][1] = 40.0f;
        ImagingController.decoder[0][2] = 60.0f;
        ImagingController.decoder[1][0] = 30.0f;
        ImagingController.decoder[1][1] = 50.0f;
        ImagingController.decoder[1][2] = 70.0f;
        ImagingController.decoder[2][0] = 30.0f;
        ImagingController.decoder[2][1] = 60.0f;
        ImagingController.decoder[2][2] = 80.0f;
        ImagingController.decoder[3][0] = 30.0f;
        ImagingController.decoder[3][1] = 60.0f;
        ImagingController.decoder[3][2] = 100.0f;
        ImagingController.dynCommands = 1;
        ImagingController.scanMode[0][0] = 30.0f;
        ImagingController.scanMode[1][0] = 50.0f;
        ImagingController.scanMode[2][0] = 60.0f;
        ImagingController.scanMode[3][0] = 80.0f;
        ImagingController.modeVariant = 3.5f;
        ImagingController.brightnessHold = 5.0f;
    }
    
    @Override
    public ScanFrame createFrame()
   {
        ScanFrame frame = super.createFrame();
        // This flips the buffer that super.createFrame built, so the image from both modes is
        // mirrored.
        frame.buffer.setFlipped(true);
        return frame;
    }
}
