package com.mimero.imaging;

/**
 * Twin transducer without compound imaging or tissue harmonic support.
 */
public class TwinTransducerSystem extends TransducerSwitch
{
    protected TwinTransducerSystem() { }
    
    /**
     * The transducers are only built when the name starts with 'SX-1T '.
     * <p>
     * The two transducers are then named 'SX-1TA ...name...' and 'SX-1TB ...name...' respectively.
     * 
     * @param description - expected to start with 'SX-1T '
     */    
    public TwinTransducerSystem(String description)
    {
        super(description);
        // Any other name leaves the object without transducers.
        if (!description.startsWith("SX-1T "))
            return;
        
		buildFullName("WXP");
		
        // This must find a space, or substring fails. Example: "SX-1T x" becomes "SX-1TA x" and
        // "SX-1TB x".
        int index = this.descriptor.indexOf(" ");
        String descriptorA = description.substring(0, index) + "A" + description.substring(index);
        String descriptorB = description.substring(0, index) + "B" + description.substring(index);
		primary = new Sx1taConfig(descriptorA);
		secondary = new TransducerB(descriptorB);
        
        switchTransducer(0); 
    }
    
    @Override
    public boolean supportsHarmonic()
    { return true; }
    
    @Override
    public boolean supportsColorFlow()
    { return false; }
    
    @Override
    public boolean supportsDoppler()
    { return false; }
    
    @Override
    public ScanFrame createFrame()
    { 
        ProbeFrame frame = new ProbeFrame();
        // The frame from the active head must be an ImagingController, or this cast throws
        // ClassCastException.
        ImagingController scan = (ImagingController)active.createFrame();
        
        // Only the buffer, post-processor, receive settings and commands are copied across. The
        // frame then points back to this system instead of the head.
        frame.buffer = scan.buffer;
        frame.postProcessor = scan.postProcessor;
        frame.beamProfile = scan.beamProfile;
        frame.commands = scan.commands;
        
        frame.scan = this;
        return frame;
    }
}
