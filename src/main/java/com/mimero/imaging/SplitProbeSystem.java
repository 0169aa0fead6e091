package com.mimero.imaging;

/**
 * Split variant of the dual head. Its primary probe is SplitProbeA and its secondary is ProbeB.
 */
public class SplitProbeSystem extends TransducerSwitch
{
    protected SplitProbeSystem() { }
    
    /**
     * The probes are only built when the name starts with 'SX-1CS '.
     * The first probe is named 'SX-1CSA ...', the second 'SX-1CB ...'.
     * 
     * @param description - expected to start with 'SX-1CS '
     */    
    public SplitProbeSystem(String description)
    {
        super(description);
        if (!description.startsWith("SX-1CS "))
            return;
        
        buildFullName("WXP");
        
        // The B name drops the character just before the space. Example: "SX-1CS x" becomes
        // "SX-1CSA x" and "SX-1CB x".
        int index = this.descriptor.indexOf(" ");
        String descriptorA = description.substring(0, index) + "A" + description.substring(index);
        String descriptorB = description.substring(0,index-1) + "B" + description.substring(index);
		primary = new SplitProbeA(descriptorA);
		secondary = new ProbeB(descriptorB);
        
        // Head 0 is switched in last, so the active configuration belongs to SplitProbeA.
        switchTransducer(0); 
    }
    
    @Override
    public boolean supportsHarmonic()
    { return true; }
}
