/*
 * Extends the gain channel with image settings: a CommandPacket register for harmonic, dynamic
 * range, steering, adaptive and focus values, an eight-value curve, an enhancement level and mode,
 * and an optional beam profile. Each setter updates local state and mirrors the value to the
 * BaseMode scan. getLineData appends to the base packets a sixteen-byte config packet on counters
 * divisible by ten when the curve has changed, and the register packet on every fourth counter.
 * handleData passes incoming pixels through the scan filter, the beam profile and the shared
 * ImageEnhancer before handing an ImageFrame to the listener.
 */
package com.mimero.imaging;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class ImageSettings extends GainChannel {
    
    /**
     * Body of the config packet; curve holds the eight values written by setCurveValue.
     */
    public static class ImageConfig {
        byte lead = 0;
        byte tail = 0;
        int[] curve = new int[8];
        byte[] extra = new byte[2];
    }
    
    protected CommandPacket register = new CommandPacket();
    protected ImageConfig config = new ImageConfig();

    /**
     * Set by curve changes; buildConfigPacket sends the curve and clears it.
     */
    protected boolean dirty;
    protected int enhLevel;
    protected int enhanceMode = 0;
    public BeamProfile beamProfile;

    /**
     * Casts scan, so every setter that mirrors to the scanner needs a BaseMode scan.
     */
    public BaseMode getScanner() {
        return (BaseMode) scan;
    }
    
    public void setCurveValue(int value, int index) {
        // Indexes outside 0..7 are ignored.
        if (index < 0 || index >= 8) {
            return;
        }
        config.curve[index] = value;
        dirty = true;
        getScanner().setCurveValue(value, index);
    }
    
    public void setDynamicRange(int level_value) {
        register.setDepth(level_value);
        getScanner().setDynRangeValue(level_value);
    }

    public int getDynamicRange() {
        return register.getDepth();
    }

    public void setHarmonic(boolean on_off) {
        if (on_off) {
            register.setAngle((byte) 1);
        } else {
            register.setAngle((byte) 0);
        }
        getScanner().setHarmonicValue(on_off);
    }
    
    public boolean isHarmonic() {
        if (register.getAngle() == 1) {
            return true;
        }
        return false;
    }
    
    public void applySteering(boolean enabled, float local_degree, int the_delta) {
        float degree = local_degree;
        int delta = the_delta;

        // Steering is accepted only for delta in -76..-50; anything else turns it off and zeroes
        // degree and delta.
        if (enabled && (delta < -76 || delta > -50)) {
            enabled = false;
            degree = 0.0F;
            delta = 0;
        }
        
        byte value = 0;
        if (enabled) {
            // Packs delta+90 into the low seven bits with bit 7 as the on flag, e.g. delta -60
            // gives 30 | 0x80 = 0x9E.
            byte nibble = (byte) ((byte) (0xFF & (delta + 90)) & 0x7F);
            value = (byte) (value | nibble | 0x80);
        }
        
        if (beamProfile != null) {
            beamProfile.setEnhance(enabled);
        }

        register.setGain(value);
        
        if (enabled && beamProfile != null) {
            beamProfile.setEnhanceParams(degree, delta);
        }
    }
    
    /**
     * Returns the register byte only when its on bit is set, otherwise zero.
     */
    public byte getSteeringFlags() {
        byte result = register.getGain();
        if ((result & 0x80) != 0) {
            return result;
        }
        return 0;
    }
    
    public void setAdaptive(boolean on_off) {
        if (on_off) {
            register.setFrequency((byte) 1);
        } else {
            register.setFrequency((byte) 0);
        }
    }
    
    public void setFocusPosition(int value) {
        // Only the low eight bits reach the register, while the scanner gets the full value; e.g.
        // 300 reads back as 44.
        register.setOffset((byte) (value & 0xFF));
        getScanner().setFocusValue(value);
    }
    
    public int getFocusPosition() {
        return register.getOffset() & 0xFF;
    }
    
    public void setEnhancementLevel(int level) {
        // Levels outside 0..4 are ignored.
        if (level < 0 || level > 4) {
            return;
        }
        enhLevel = level;
        getScanner().setEnhanceValue(level);
    }
    
    public int getEnhancementLevel() {
        return enhLevel;
    }
    
    public void setEnhanceMode(int value) {
        enhanceMode = value;
    }
    
    public int getEnhanceMode() {
        return enhanceMode;
    }

    @Override
    public void setActive(boolean active) {
        // The base call pushes gain and depth first; the code below pushes the scanner's stored
        // image settings and all eight curve values, which marks the config dirty for resending.
        super.setActive(active);
        if (!active) {
            return;
        }
        
        BaseMode base = (BaseMode) scan;
        boolean harmonic = base.isHarmonicOn();
        int dynamicRange = base.getDynRange();
        int focusValue = base.getFocusPos();
        int enhanceLevel = base.getEnhanceLevel();
        boolean adaptive = base.isAdaptive();
        
        setHarmonic(harmonic);
        setDynamicRange(dynamicRange);
        setFocusPosition(focusValue);
        setEnhancementLevel(enhanceLevel);
        setAdaptive(adaptive);
        
        for (int idx = 0; idx < 8; idx++) {
            int value = base.getCurveValue(idx);
            setCurveValue(value, idx);
        }
    }

    protected byte[] buildConfigPacket(int counter) {
        // Counter 0 qualifies, so the first cycle can already carry a pending config.
        if (counter % 10 != 0) {
            return null;
        }
        
        if (!dirty) {
            return null;
        }
        
        // Cleared before building, so one packet covers every change made since the last one.
        dirty = false;
        
        byte[] packet = new byte[16];
        packet[0] = 94;
        packet[1] = -27;
        packet[2] = config.lead;
        packet[3] = config.tail;
        packet[4] = (byte) (0xFF & config.curve[0]);
        packet[5] = (byte) (0xFF & config.curve[1]);
        packet[6] = (byte) (0xFF & config.curve[2]);
        packet[7] = (byte) (0xFF & config.curve[3]);
        packet[8] = (byte) (0xFF & config.curve[4]);
        packet[9] = (byte) (0xFF & config.curve[5]);
        packet[10] = (byte) (0xFF & config.curve[6]);
        packet[11] = (byte) (0xFF & config.curve[7]);
        packet[12] = (byte) (0xFF & config.extra[0]);
        packet[13] = (byte) (0xFF & config.extra[1]);
        packet[14] = 0;
        packet[15] = 0;
        
        return packet;
    }

    protected byte[] buildSettingsPacket(int counter) {
        // Sent on every fourth counter whether or not anything changed.
        if (counter % 4 != 0) {
            return null;
        }
        return register.buildPacket();
    }

    public boolean isHarmonicSupported() {
        return true;
    }
    
    @Override
    public byte[] getLineData(int counter) {
        // Packet order: base pulse and status packets, then config, then settings.
        byte[] array1 = super.getLineData(counter);
        byte[] array2 = buildConfigPacket(counter);
        byte[] array3 = buildSettingsPacket(counter);
        
        byte[] result = concat(array1, array2);
        result = concat(result, array3);
        return result;
    }
    
    @Override
    public void handleData(byte[] data) {
        // Data is dropped while dropsData() is true, as in the base class.
        if (dropsData()) {
            return;
        }
        
        if (buffer.feed(data) < 2) {
            return;
        }
        
        ImageFrame frame = new ImageFrame();
        frame.timestamp = buffer.timestamp;
        frame.settings = scan;
        frame.rows = getDepthCount();
        frame.columns = getGain();
        frame.harmonic = isHarmonic();
        frame.dynamicRange = getDynamicRange();
        frame.focusPosition = getFocusPosition();
        frame.enhLevel = getEnhancementLevel();
        
        byte[] pixels = buffer.getImageData();
        pixels = scan.filter(pixels);

        if (beamProfile != null) {
            byte info = buffer.getFrameId();
            int depth = getDepthCount();

            // Bit 3 of the frame id selects the biopsy path: the low three bits pick the biopsy
            // angle, the beam profile takes the rotated frame, and this call delivers nothing.
            // Otherwise bits 4 to 6 give the compound index, e.g. id 0x25 gives 2, and push may
            // return null, in which case nothing is delivered.
            if ((info & 8) != 0) {
                byte idx = (byte) (0x7 & info);
                float angle = getScanner().getBiopsyPosition(idx);
                Log.d("AAA", "BIOPSY: " + idx + " : " + (int) angle);

                beamProfile.rotateFrame(pixels, (int) angle, depth);
                pixels = null;
            } else {
                byte idx = (byte) ((info & 0x70) >> 4);

                Log.d("AAA", "CMPOUND: " + (idx & 0xFF));
                pixels = beamProfile.push(pixels, idx, depth);
            }
        }
        
        if (pixels != null) {
            frame.offset = 0;
            byte status = getSteeringFlags();
            // The offset comes from the beam profile only when steering is on and its enhance mode
            // is set.
            if ((status & 0x80) != 0 && beamProfile != null && beamProfile.isEnhance()) {
                frame.offset = beamProfile.getLastLevel();
            }
            
            // The enhancer instance is shared, so its level and mode are set again before every
            // frame.
            ImageEnhancer enhancer = ImageEnhancer.getInstance();
            enhancer.setEnhanceLevel(frame.enhLevel);
            enhancer.setEnhanceMode(getEnhanceMode());
            
            int w = scan.imaging.lineCount;
            int h = scan.imaging.sampleCount;
            frame.data = enhancer.enhance(pixels, w, h);

            if (state == 1) {
                WaterfallFrame frame2 = WaterfallFrame.fromSource(frame, getPosition());
                if (listener != null) {
                    listener.notifyData(frame2);
                }
            } else if (listener != null) {
                listener.notifyData(frame);
            }
        }
    }

    @Override
    public void loadSettings(JSONObject json) {
        // super.loadSettings applies "gain"; a missing key among the rest skips every key after
        // it.
        super.loadSettings(json);
        try {
            boolean harmonic = json.getBoolean("harmonic");
            setHarmonic(harmonic);
            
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
