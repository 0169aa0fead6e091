/*
 * Holds device settings and turns them into a 16-byte command only when a setter has changed
 * something since the last build. Every setter, sendMode included, marks the packet dirty.
 * buildPacket clears the mark, so a second call without changes returns null.
 */
package com.mimero.imaging;

public class CommandPacket
{
    private byte mode;
    private byte gain;
    private int depth;
    private byte focus;
    private byte frequency;
    private byte power;
    private byte angle;
    private byte offset;
    private byte reserved;
    private boolean dirty;

    public void setDirty(boolean dirty)
    {
        this.dirty = dirty;
    }

    public void setGain(byte gain)
    {
        this.gain = gain;
        this.dirty = true;
    }

    public byte getGain()
    {
        return gain;
    }

    public void setDepth(int depth)
    {
        this.depth = depth;
        this.dirty = true;
    }

    public int getDepth()
    {
        return depth;
    }

    public void setFrequency(byte frequency)
    {
        this.frequency = frequency;
        this.dirty = true;
    }

    public void setAngle(byte angle)
    {
        this.angle = angle;
        this.dirty = true;
    }

    public byte getAngle()
    {
        return this.angle;
    }

    public void setOffset(byte offset)
    {
        this.offset = offset;
        this.dirty = true;
    }

    public byte getOffset()
    {
        return this.offset;
    }

    public void sendMode(byte mode)
    {
        this.mode = mode;
        this.dirty = true;
    }

    public byte[] buildPacket()
    {
        if(!dirty)
            return null;
        dirty = false;
        byte[] data = new byte[16];
        data[0] = 0x5f;
        data[1] = (byte) 0xf5;
        data[2] = 0;
        data[3] = 0;
        data[4] = mode;
        data[5] = gain;
        // Only the low byte of depth is sent: 300 goes out as 44.
        data[6] = (byte)(depth & 0xff);
        data[7] = focus;
        data[8] = frequency;
        data[9] = power;
        data[10] = angle;
        data[11] = offset;
        data[12] = reserved;
        data[13] = 0;
        data[14] = 0;
        data[15] = 0;
        int checksum = 0;
        for(int i = 0; i <= 15; i++)
            checksum += data[i] & 0xff;
        // Byte 15 is still zero while summing, and the stored value makes all 16 bytes add to a
        // multiple of 256: a running sum of 0x130 gives 0xD0.
        data[15] = (byte)((0 - (checksum & 0xff)) & 0xff);
        return data;
    }
}
