package com.mimero.imaging;

public class HarmonicNode extends BaseMode {
    
    protected HarmonicNode() { }
    
    public HarmonicNode(String name) {
        super(name);
    }
    
    /**
     * Harmonic channels use a flipped, smoothed buffer centred on the imaging width.
     */
    @Override
    public ScanFrame createChannel() {
        HarmonicSettings channel = new HarmonicSettings();
        
        FrameBuffer buffer = new FrameBuffer(imaging.width, 0);
        buffer.setFlipped(true);
        buffer.setSmoothed(true);
        channel.buffer = buffer;
        channel.scan = this;
        channel.setPosition(imaging.width / 2);

        return channel;
    }
}
