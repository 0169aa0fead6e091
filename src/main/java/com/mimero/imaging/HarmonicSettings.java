/*
 * Image channel whose status traffic is event-driven: buildStatusCommand returns null until
 * setFrozen, a gain step or a depth change arms the sent flag, then emits packets until the hold
 * counter has run out. Device state comes from a longer status block that handleFrame finds by
 * scanning backwards for its header; it supplies the harmonic flag, gain, compression, boost flag,
 * raw level and a status code. Harmonic and dynamic-range requests that repeat the last value are
 * first sent as a different value, and the requested one is replayed after the next settings
 * packet.
 */
package com.mimero.imaging;

import org.json.JSONException;
import org.json.JSONObject;

public class HarmonicSettings extends ImageSettings {
    
    protected boolean harmonic;
    protected int statusCode;
    protected boolean transmitting2;
    protected int holdCount2;
    protected int code;
    protected int depth2;
    protected int compression;
    protected boolean boostFlag;
    protected int rawLevel;
    protected int compressionLevel2;
    protected boolean sent;

    /**
     * Last harmonic value handed to the parent, used to detect repeated requests.
     */
    protected boolean harmonicState;
    /**
     * Last dynamic range handed to the parent, used the same way.
     */
    protected int rangeState;
    protected boolean harmonicChangePending;
    protected boolean rangeChangePending;
    protected boolean pendingHarmonicValue;
    protected int pendingRangeValue;

    @Override
    public void reset() {
        setFrozen(!harmonic);
    }
    
    @Override
    public void setFrozen(boolean onOff) {
        transmitting2 = onOff;
        holdCount2 = 8;
        
        // Only the first arming call since the last packet run resets the step code and copies the
        // reported compression; later calls keep what is already queued.
        if (!sent) {
            code = 0;
            compressionLevel2 = compression;
            sent = true;
        }
    }
    
    @Override
    public boolean isEnabled() {
        return harmonic;
    }
    
    @Override
    public void increaseGain() {
        // Queues step code 90 for one status packet only; buildStatusCommand clears it after
        // sending.
        code = 90;
        
        if (!sent) {
            transmitting2 = harmonic;
            compressionLevel2 = compression;
        }
        
        sent = true;
    }
    
    @Override
    public void decreaseGain() {
        code = 85;
        
        if (!sent) {
            transmitting2 = harmonic;
            compressionLevel2 = compression;
        }
        
        sent = true;
    }

    @Override
    public void setGain(int gain) { }

    @Override
    public int getGain() {
        // Returns the gain decoded from the device's status block.
        return depth2;
    }

    @Override
    public void increaseDepth() {
        // Steps from the device-reported compression; at 3 (or 0 when decreasing) nothing is
        // queued.
        int value = compression;
        if (value < 3) {
            value++;
            setDepth(value);
        }
    }
    
    @Override
    public void decreaseDepth() {
        int value = compression;
        if (value > 0) {
            value--;
            setDepth(value);
        }
    }

    @Override
    public void setDepth(int gain_level) {
        // Values outside 0..3 are ignored rather than clamped.
        if (gain_level >= 0 && gain_level <= 3) {
            compressionLevel2 = gain_level;
            
            if (!sent) {
                transmitting2 = harmonic;
                code = 0;
            }
            
            sent = true;
        }
    }
    
    @Override
    public int getDepthCount() {
        return compression;
    }
    
    @Override
    public boolean isHarmonic() {
        return boostFlag;
    }
    
    @Override
    public int getDynamicRange() {
        // Rounds the raw level down to a multiple of ten, e.g. 87 gives 80, then narrows the
        // result to a byte.
        byte value = (byte) (0xFF & (rawLevel / 10) * 10);
        return value;
    }
    
    /**
     * Drops data always when harmonic is off; otherwise not while transmitting or once the hold has
     * run out.
     */
    @Override
    public boolean dropsData() {
        if (!harmonic) {
            return true;
        }
        
        if (transmitting2 || holdCount2 <= 0) {
            return false;
        }
        
        return true;
    }
    
    @Override
    public byte[] buildStatusCommand(int counter) {
        // Returns null when no change has been armed.
        if (!sent) {
            return null;
        }

        // Trace after setFrozen: calls one to eight count holdCount2 from 8 down to 0; the ninth
        // sees zero, clears sent, copies harmonic into transmitting2 and still sends, so nine
        // packets go out in all.
        if (holdCount2 <= 0) {
            sent = false;
        }

        byte[] packet = new byte[4];
        packet[0] = 90;
        packet[1] = -91;
        packet[2] = 0;
        packet[3] = 0;
        
        if (holdCount2 > 0) {
            holdCount2--;
        } else {
            transmitting2 = harmonic;
        }

        if (transmitting2) {
            packet[2] |= 0x80;
        }

        packet[2] |= (byte) (compressionLevel2 & 0x3 & 0xFF);
        packet[3] |= (byte) (code & 0x7F & 0xFF);
        
        // The step code goes out in one packet only; later packets carry zero in byte 3.
        if (code != 0) {
            code = 0;
        }

        return packet;
    }
    
    // Repeating the last value sends a different one first; the requested value follows with the next settings packet.
    @Override
    public void setDynamicRange(int level_value) {
        if (level_value != rangeState) {
            super.setDynamicRange(level_value);
            rangeState = level_value;
        } else {
            rangeChangePending = true;
            pendingRangeValue = level_value;
            rangeState++;
            super.setDynamicRange(rangeState);
        }
    }
    
    // Repeating the last value sends the opposite first; the requested value follows with the next settings packet.
    @Override
    public void setHarmonic(boolean on_off) {
        if (on_off != harmonicState) {
            super.setHarmonic(on_off);
            harmonicState = on_off;
        } else {
            harmonicChangePending = true;
            pendingHarmonicValue = on_off;
            harmonicState = !harmonicState;
            super.setHarmonic(harmonicState);
        }
    }

    @Override
    protected byte[] buildSettingsPacket(int counter) {
        byte[] array = super.buildSettingsPacket(counter);
        
        if (array != null) {
            // The packet just built still carries the temporary value; the replay updates the
            // register so the requested value goes out with a later settings packet. E.g. with
            // rangeState 5, setDynamicRange(5) sends 6 first, and this replay then sets 5.
            if (harmonicChangePending) {
                setHarmonic(pendingHarmonicValue);
                harmonicChangePending = false;
            }
            
            if (rangeChangePending) {
                setDynamicRange(pendingRangeValue);
                rangeChangePending = false;
            }
        }
        
        return array;
    }
    
    @Override
    public void handleFrame(byte[] data) {
        boolean before = harmonic;
        int status = statusCode;

        // Shorter replies carry no status block, so only the change checks below run, and they
        // find nothing changed.
        if (data.length >= 12) {
            int total = data.length;
            int len = total - 12;

            // search backwards for the last 0xAB 0xBA status header
            int idx = len;
            boolean found = false;
            // The search starts twelve bytes before the end, so the copied block has at least
            // twelve bytes and indexes 2 to 7 stay in range.
            while (idx >= 0) {
                if (data[idx] != -85) {
                    idx--;
                    continue;
                }

                if (data[idx + 1] != -70) {
                    idx--;
                    continue;
                }

                found = true;
                break;
            }
            
            if (found) {
                byte[] subset = new byte[total - idx];
                for (int i = 0; i < total - idx; i++) {
                    subset[i] = data[idx + i];
                }         
                data = subset;
                
                // Block layout: bit 7 of byte 2 is the harmonic flag, byte 3 the status code, the
                // low six bits of byte 4 the gain (raw 63 gives 105, raw 0 gives 30), the low two
                // bits of byte 5 the compression, byte 6 the boost flag and byte 7 the raw level.
                if ((data[2] & 0x80) != 0) {
                    harmonic = true;
                } else {
                    harmonic = false;
                }
                
                float t = data[4] & 0x3F;
                t /= 63.0;
                int value = (int) (t * 75 + 30 + 0.5);
                depth2 = value;
                
                value = data[5];
                compression = (byte) (value & 0x03);
                
                if (data[6] != 0) {
                    boostFlag = true;
                } else {
                    boostFlag = false;
                }

                rawLevel = data[7] & 0xFF;
                statusCode = data[3] & 0xFF;
            }
        }
        
        if (before != harmonic) {
            onEnabledChanged(harmonic);
            if (listener != null) {
                listener.notifyPaused(harmonic);
            }
        }

        // Step notices go out only when the status code changes.
        if (status != statusCode && listener != null) {
            listener.notifyStep(statusCode);
        }
    }

    @Override
    public void loadSettings(JSONObject json) {
        // Unlike the parent, this does not call super.loadSettings.
        try {
            int gain = json.getInt("gain");
            setGain(gain);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        try {
            boolean harmonic = json.getBoolean("harmonic");
            // The request is compared with the device-reported boost flag, not with harmonicState.
            if (isHarmonic() != harmonic) {
                setHarmonic(harmonic);
            }
            
            // A missing key aborts the rest of this block, so the keys after it are not applied.
            int dr = json.getInt("dr");
            setDynamicRange(dr);
            
            int enhLevel = json.getInt("enhLevel");
            setEnhancementLevel(enhLevel);
            
            int focuspos = json.getInt("focuspos");
            setFocusPosition(focuspos);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
