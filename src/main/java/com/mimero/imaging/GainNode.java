package com.mimero.imaging;

/**
 * Examination whose channels are plain gain channels.
 */
public class GainNode extends Examination {
    
    protected GainNode() { }
    
    public GainNode(String name) {
        super(name);
    }

    @Override
    protected void initLayout() { }
    
    @Override
    public ScanFrame createFrame() {
        GainChannel channel = new GainChannel();
        
        // Buffer width follows the imaging width and the channel starts at its centre column.
        FrameBuffer buffer = new FrameBuffer(imaging.lineCount, 0);
        channel.buffer = buffer;
        channel.scan = this;
        channel.setPosition(imaging.lineCount / 2);

        return channel;
    }
}
