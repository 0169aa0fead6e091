/*
 * Drives a gain-and-depth scan channel over a request/reply link: getLineData builds the outgoing
 * command packets each cycle, handleFrame decodes the device's four-byte status reply, and
 * handleData assembles incoming lines into frames for the listener. Requested values (gainIndex,
 * compressionLevel) travel in the status packet, while the device's reports (reportedGain,
 * reportedDepth, enabled) are what getGain, getDepthCount and the depth steps read back. setFrozen
 * starts a hold of eight status packets during which image data is dropped unless transmitting is
 * set. release stops the poller that prepare started.
 */
package com.mimero.imaging;

import org.json.JSONException;
import org.json.JSONObject;

public class GainChannel extends ScanFrame {
    
    protected int mode = 0;
    /**
     * Gain decoded from the last status reply, in 30..105; getGain returns this rather than the
     * requested value.
     */
    protected int reportedGain;
    /**
     * Requested gain, clamped to 30..105 by setGain and scaled into the low seven bits of each
     * status packet.
     */
    protected int gainIndex;
    protected boolean transmitting;
    /**
     * Status packets still to go before the hold ends; setFrozen sets it to 8 and
     * buildStatusCommand counts it down.
     */
    protected int holdCount;
    /**
     * Channel code queued by setChannel; zero means nothing is queued, and buildPulseCommand
     * clears it once sent.
     */
    protected int pendingCode;
    protected int reportedDepth;
    /**
     * Requested depth 0..3, written into the low two bits of each status packet.
     */
    protected int compressionLevel;
    protected boolean enabled;

    protected ScanConnection poller;

    @Override
    public void setActive(boolean active) {
        super.setActive(active);
        if (active) {
            // Pushes the scan's stored gain and zoom back through the setters so both sides agree,
            // then clears transmitting and restarts the eight-packet hold.
            int gain = scan.getGain();
            int zoomIndex = scan.getZoom();
            setGain(gain);
            setDepth(zoomIndex);
            setFrozen(false);
        }
    }
    
    /**
     * Keeps data only when the device reports enabled and either the hold has run out or
     * transmitting is set; e.g. after reset with enabled true, transmitting is false and holdCount
     * is 8, so lines are dropped until eight status packets have gone out.
     */
    protected boolean dropsData() {
        if (enabled && (holdCount <= 0 || transmitting)) {
            return false;
        }
        return true;
    }
    
    @Override
    public void handleData(byte[] data) {
        if (dropsData()) {
            return;
        }
        
        // feed returns less than 2 while the frame is still incomplete, so nothing is delivered
        // yet.
        if (buffer.feed(data) < 2) {
            return;
        }
        
        Frame frame = new Frame();
        frame.timestamp = buffer.timestamp;
        frame.settings = scan;
        frame.data = buffer.getImageData();
        frame.rows = getDepthCount();
        frame.columns = getGain();
        
        // State 1 wraps the frame as a waterfall view at the current position.
        if (state == 1) {
            frame = WaterfallFrame.fromSource(frame, getPosition());
        }

        if (listener != null) {
            listener.notifyData(frame);
        }
    }
    
    @Override
    public void handleFrame(byte[] data) {
        if (data.length < 4) {
            return;
        }
        
        // Replies must start with the same two header bytes that buildStatusCommand writes.
        if (data[0] != 90 || data[1] != -91) {
            return;
        }
        
        boolean before = enabled;
        if ((data[2] & 0x80) != 0) {
            enabled = true;
        } else {
            enabled = false;
        }
        
        reportedDepth = (data[2] & 0x03);
        // Inverse of the scaling in buildStatusCommand: raw 127 gives 105, raw 0 gives 30, raw 64
        // gives 68.
        float t = data[3] & 0x7F;
        t /= 127.0;
        reportedGain = (int) (t * 75 + 30 + 0.5);
        
        // Listeners hear only changes of the enabled bit, not every reply.
        if (before != enabled) {
            onEnabledChanged(enabled);
            if (listener != null) {
                listener.notifyPaused(enabled);
            }
        }
    }

    protected void onEnabledChanged(boolean new_condition) { }

    @Override
    public byte[] getLineData(int counter) {
        byte[] array1 = buildPulseCommand(counter);
        byte[] array2 = buildStatusCommand(counter);
        return concat(array1, array2);
    }
    
    protected byte[] buildPulseCommand(int counter) {
        // A packet goes out only once per queued code; afterwards this returns null until
        // setChannel queues another.
        if (pendingCode > 0) {
            byte[] packet = new byte[4];
            packet[0] = 92;
            packet[1] = -59;
            packet[2] = (byte) pendingCode;
            packet[3] = (byte) pendingCode;
            
            if (scan != null && scan.supportsHarmonic()) {
                packet[3] = 0;
            }
            
            pendingCode = 0;
            return packet;
        }
        return null;
    }
    
    protected byte[] buildStatusCommand(int counter) {
        byte[] packet = new byte[4];
        packet[0] = 90;
        packet[1] = -91;
        packet[2] = 0;
        packet[3] = 0;
        
        // While the hold lasts the counter drops by one per packet; once it reaches zero,
        // transmitting follows the reported enabled bit and bit 0x20 is set.
        if (holdCount > 0) {
            holdCount--;
        } else {
            transmitting = enabled;
            packet[2] |= 0x20;
        }
        
        if (transmitting) {
            packet[2] |= 0x80;
        }
        
        packet[2] |= compressionLevel & 0x3;
        
        // Maps 30..105 onto 0..127 with rounding: gainIndex 68 gives (38/75)*127+0.5 = 64.85, so
        // 64, which handleFrame maps back to 68.
        float t = gainIndex - 30;
        t /= 75.0;
        byte value = (byte) (t * 127 + 0.5);
        packet[3] |= value & 0x7F;
        
        return packet;
    }

    @Override
    public void prepare() {
        // Repeated calls reuse the running poller.
        if (poller == null) {
            poller = new ScanConnection(this);
            poller.start();
        }
    }

    @Override
    public void release() {
        super.release();
        poller.stop();
        // A later prepare makes a new poller.
        poller = null;
    }
    
    @Override
    public void setChannel(int code) {
        if (scan == null) {
            return;
        }
        
        // Codes 1..13 are accepted for any scan; the listed higher codes only when the scan
        // supports harmonic; anything else leaves the queued code unchanged.
        if (code > 0 && code <= 13) {
            pendingCode = code;
        } else if (scan.supportsHarmonic()) {
            if (code == 40 || code == 44 || code == 48 || code == 149 ||
                    code == 153 || code == 157 || code == 161 || code == 165) {
                pendingCode = code;
            }
        }
    }

    @Override
    public void reset() {
        // Freezes when the device reports disabled; when enabled it clears transmitting, so eight
        // status packets go out before data is kept.
        setFrozen(!enabled);
    }

    @Override
    public void setFrozen(boolean onOff) {
        transmitting = onOff;
        holdCount = 8;
    }
    
    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void increaseGain() {
        // Steps stay within 30..105, and the scan is told the value even when it is already at a
        // limit.
        if (gainIndex < 105) {
            gainIndex += 1;
        }
        scan.setGain(gainIndex);
    }
    
    @Override
    public void decreaseGain() {
        if (gainIndex > 30) {
            gainIndex -= 1;
        }
        scan.setGain(gainIndex);
    }
    
    @Override
    public void setGain(int value) {
        if (value > 105) {
            value = 105;
        } else if (value < 30) {
            value = 30;
        }
        gainIndex = value;
        scan.setGain(gainIndex);
    }
    
    @Override
    public int getGain() {
        return reportedGain;
    }
    
    @Override
    public void increaseDepth() {
        // Steps from the device-reported depth, not the requested one; setDepth clamps the result
        // to 0..3.
        setDepth(reportedDepth + 1);
    }
    
    @Override
    public void decreaseDepth() {
        setDepth(reportedDepth - 1);
    }
    
    @Override
    public void setDepth(int value) {
        if (value < 0) {
            value = 0;
        } else if (value > 3) {
            value = 3;
        }
        
        compressionLevel = value;
        scan.setZoom(compressionLevel);
    }
    
    @Override
    public int getDepthCount() {
        return reportedDepth;
    }

    @Override
    public void loadSettings(JSONObject json) {
        // A missing or non-integer "gain" key prints the trace and leaves the gain unchanged.
        try {
            int gain = json.getInt("gain");
            setGain(gain);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
