/*
 * Collects byte-sized scan control values and turns them into a 16-byte command frame. Every
 * setter except setSequence marks the packet dirty. buildPacket returns a frame only when
 * something changed since the last build, and it clears the flag, so repeated calls yield null
 * until another setter or setDirty(true) runs.
 */
package com.mimero.imaging;

import android.util.Log;

public class ControlPacket
{
    /**
     * Set by the value setters and cleared only by buildPacket or setDirty(false).
     */
    private boolean dirty;
    private byte mode;
    private byte frequency;
    private byte gain;
    private byte power;
    private byte persistence;
    private byte dynamicRange;
    private byte lineDensity;
    private byte harmonic;
    private byte colorGain;
    
    private int sequence;
    
    public void setDirty(boolean dirty)
    {
        this.dirty = dirty;
    }
    
    public void setMode(byte mode) 
    {
        this.mode = mode;
        dirty = true;
    }
    
    public byte getMode() { return this.mode; }

    public void setFrequency(byte frequency)  
    {
        this.frequency = frequency;
        dirty = true;
    }
    
    public byte getFrequency() { return this.frequency; } 

    public void setGain(byte gain) 
    {
        this.gain = gain;
        dirty = true;
    }
    
    public byte getGain() { return this.gain; }

    public void setPower(byte power)    
    { 
        this.power = power;
        dirty = true;
    }
    
    public byte getPower() { return this.power; } 

    public void setPersistence(byte persistence)
    {
        this.persistence = persistence;
        dirty = true;
    }

    public void setDynamicRange(byte dynamicRange)
    {
        this.dynamicRange = dynamicRange;
        dirty = true;
    }

    public void setLineDensity(byte lineDensity)
    {
        this.lineDensity = lineDensity;
        dirty = true;
    }
    
    public byte getLineDensity() { return this.lineDensity; }

    public byte getHarmonic()
    { return this.harmonic; }
    
    public void setHarmonic(byte harmonic)
    { 
        this.harmonic = harmonic;
        dirty = true;
    }

    public byte getColorGain()
    { return this.colorGain; }
    
    public void setColorGain(byte colorGain)
    { 
        this.colorGain = colorGain;
        dirty = true;
    }

    public void setSequence(int sequence) { this.sequence = sequence; }
    public int getSequence() { return this.sequence; }
    
    byte[] buildPacket()
    {
        // Returning null for an unchanged packet lets a caller poll without resending. The flag is
        // cleared before the bytes are built.
        if (!dirty)
            return null;
        dirty = false;

        byte[] packet = new byte[16];
        packet[0] = 'Y';
        packet[1] = (byte)0x95;
        // Bytes 2-3 and 12-15 are fixed at zero. Byte 15 must be zero at this point because the
        // checksum loop below includes it.
        packet[2] = 0x00;
        packet[3] = 0x00;
        packet[4] = mode;
        packet[5] = frequency;
        packet[6] = gain;
        packet[7] = persistence;
        packet[8] = dynamicRange;
        packet[9] = lineDensity;
        packet[10] = harmonic;
        packet[11] = colorGain;
        packet[12] = 0x00;
        packet[13] = 0x00;
        packet[14] = 0x00;
        packet[15] = 0x00;
         
        // last byte makes the sum of all bytes zero modulo 256
        int sum = 0;
        for (int index = 0; index <= 15; index++)
            sum += (packet[index] & 0xff);
        // Example: if bytes 0-14 sum to 499, then sum & 0xff is 243, (byte)243 is -13, and 0 -
        // (-13) gives 13. Since 499 + 13 = 512, the total is a multiple of 256.
        packet[15] = (byte)((0 - (byte)(sum & 0xff)) & 0xff);
        
        // Logs the dynamic range on each successful build.
        Log.d("PPP", "DR: "+dynamicRange);
        return packet;
    }
}
