package com.mimero.imaging;

/**
 * Two heads selected through TransducerSwitch. Both probes are built in the constructor, and head
 * 0 is active when it returns.
 */
public class DualProbeSystem extends TransducerSwitch
{
    protected DualProbeSystem() { }
    
    /**
     * The probes are only built when the name starts with 'SX-1C '.
     * The two probes are named by inserting 'A' or 'B' before the first space.
     * 
     * @param description - expected to start with 'SX-1C '
     */    
    public DualProbeSystem(String description)
    {
        super(description);
        // For any other name the object stays unconfigured and has no probes.
        if (!description.startsWith("SX-1C "))
            return;
        
		buildFullName("WXP");
		
        // The name must contain a space, and descriptor must share its prefix with description.
        // Example: "SX-1C x" becomes "SX-1CA x" and "SX-1CB x".
        int index = this.descriptor.indexOf(" ");
        String descriptorA = description.substring(0, index) + "A" + description.substring(index);
        String descriptorB = description.substring(0, index) + "B" + description.substring(index);
		primary = new ProbeA(descriptorA);
		secondary = new ProbeB(descriptorB);
        
        // Head 0 is switched in last, so the configuration ends up matching the primary
        // probe rather than the probe built second.
        switchTransducer(0); 
    }
    
    @Override
    public boolean supportsHarmonic()
    { return true; }
}
