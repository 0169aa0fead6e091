/*
 * Builds HarmonicSettings the same way as GainNode, but over a flipped, smoothed buffer, again
 * sized to the line count with the cursor on the middle line.
 */
package com.mimero.imaging;

public class HarmonicNode extends BaseMode {
    
    protected HarmonicNode() { }
    
    public HarmonicNode(String name) {
        super(name);
    }
    
    @Override
    public ScanFrame createFrame() {
        HarmonicSettings channel = new HarmonicSettings();
        
        FrameBuffer buffer = new FrameBuffer(imaging.lineCount, 0);
        buffer.setFlipped(true);
        buffer.setSmoothed(true);
        channel.buffer = buffer;
        channel.scan = this;
        channel.setPosition(imaging.lineCount / 2);

        return channel;
    }
}
