/*
 * Device-specific image settings that read status back from incoming frames and encode pending
 * changes into four-byte status commands. handleFrame finds the last 0xAB 0xBA header and
 * refreshes enabled, enhanceMode, reportedDepth, gateOpen, ampLevel and gainLevel, and it notifies
 * the listener when enabled changes. Gain and depth requests are only recorded here;
 * buildStatusCommand later uses them up one packet at a time. A repeated request for dynamic
 * range, harmonic or focus position is first sent as a different value while the real value is
 * queued, and buildSettingsPacket replays the queued value once a settings packet exists.
 */
package com.mimero.imaging;

public class ProbeController extends ImageSettings {

    protected int gainLevel;
    protected int ampLevel;
    protected boolean gateOpen;
    protected int settleCount;
    protected boolean reversed;
    protected boolean pendingReverse;
    protected boolean reverseQueued;
    protected int pendingDepth;
    protected int queuedDepth;
    protected boolean depthQueued;
    protected int pendingLimit;
    protected int queuedLimit;
    protected boolean limitQueued;

    public ProbeController() {
    }

    @Override
    public void setActive(boolean flag) {
        if (listener != null) {
            listener.notifyRunning(flag);
        }
    }

    @Override
    public void handleFrame(byte data[]) {
        int k = 0;
        boolean found;
        boolean prev;

        // prev lets the listener be told only when enabled actually changes.
        prev = enabled;
        // Frames shorter than 12 bytes are ignored. Starting the search at length-12 keeps k+8
        // inside the array, and the backward search finds the last header in the frame.
        if (data.length >= 12) {
            found = false;
            // search backwards for the 0xAB 0xBA status header
            for (int x = data.length - 12; x >= 0; x--) {
                if (data[x] == (byte)0xab && data[x + 1] == (byte)0xba) {
                    found = true;
                    k = x;
                    break;
                }
            }
            if (found) {
                if ((data[2 + k] & 0x80) != 0) {
                    enabled = true;
                } else {
                    enabled = false;
                }
                // The low seven bits are scaled to the range 30..105: 0 gives 30, 63 gives 67 and
                // 126 gives 105.
                enhanceMode = (int)((float)(data[4 + k] & 0x7F) / 126.0 * 75.0 + 30 + 0);
                // Only two bits are used, so reportedDepth is 0..3, the same range setDepth clamps
                // to.
                reportedDepth = data[5 + k] & 0x03;
                if ((data[6 + k] & 0xff) != 0) {
                    gateOpen = true;
                } else {
                    gateOpen = false;
                }
                ampLevel = data[7 + k] & 0xff;
                gainLevel = data[8 + k] & 0xff;
            }
        }
        if (prev != enabled && listener != null) {
            listener.notifyPaused(enabled);
        }
    }

    @Override
    public void reset() {
        // transmitting becomes the opposite of enabled, and the 12-packet hold restarts.
        setFrozen(!enabled);
    }

    @Override
    public void setFrozen(boolean flag) {
        transmitting = flag;
        // buildStatusCommand counts holdCount down by one per packet. dropsData discards data
        // while it is above zero and transmitting is false.
        holdCount = 12;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void increaseGain() {
        // Each call queues one gain-up step, and each decreaseGain one down step;
        // buildStatusCommand uses them up one per packet.
        gainIndex++;
    }

    @Override
    public void decreaseGain() {
        gainIndex--;
    }

    @Override
    public void setGain(int value) {
    }

    @Override
    public int getGain() {
        // Returns the scaled value decoded from the status header, not gainLevel.
        return enhanceMode;
    }

    @Override
    public void increaseDepth() {
        setDepth(reportedDepth + 1);
    }

    @Override
    public void decreaseDepth() {
        setDepth(reportedDepth - 1);
    }

    @Override
    public void setDepth(int value) {
        // The value is clamped to 0..3 because only two bits of cmd[2] carry it: with
        // reportedDepth 3, increaseDepth asks for 4 and gets 3. settleCount stops
        // buildStatusCommand from replacing compressionLevel with reportedDepth for the next 12
        // packets.
        if (value < 0) {
            value = 0;
        } else if (value > 3) {
            value = 3;
        }
        compressionLevel = value;
        settleCount = 12;
    }

    @Override
    public int getDepthCount() {
        return reportedDepth;
    }

    @Override
    protected boolean dropsData() {
        // While enabled, data is kept during transmission or once the hold count has run out.
        if (enabled) {
            if (transmitting || holdCount <= 0) {
                return false;
            } else {
                return true;
            }
        } else {
            return true;
        }
    }

    @Override
    public boolean isHarmonic() {
        return gateOpen;
    }

    public int getAmplitude() {
        return ampLevel;
    }

    public int getGainLevel() {
        return gainLevel;
    }


    /**
     * Creates the next status command packet.
     *
     * @param index
     *            The command index.
     * @return A four-byte command packet.
     */
    @Override
    protected byte[] buildStatusCommand(int index) {
        byte cmd[] = new byte[4];
        int v = 0;

        cmd[0] = (byte) 0x5A;
        cmd[1] = (byte) 0xA5;
        cmd[2] = 0x00;
        cmd[3] = 0x00;
        // During the hold, packets only count down. After it, transmitting follows enabled and
        // each packet sets bit 0x20.
        if (holdCount > 0) {
            holdCount--;
        } else {
            transmitting = enabled;
            cmd[2] |= 0x20;
        }
        if (transmitting) {
            cmd[2] |= 0x80;
        }

        // Once the settle count runs out, the requested level falls back to the depth the device
        // last reported.
        if (settleCount > 0) {
            settleCount--;
        } else {
            compressionLevel = reportedDepth;
        }
        cmd[2] |= compressionLevel & 0x03;

        // One queued gain step is used per packet: 90 for up, 85 for down. gainIndex 2 yields two
        // packets with 90 and then 0. For example, byte 2 after the hold, while transmitting at
        // depth 2, is 0x80|0x20|0x02 = 0xA2.
        if (gainIndex != 0) {
            if (gainIndex > 0) {
                v = 90;
                gainIndex--;
            } else {
                v = 85;
                gainIndex++;
            }
        } else {
            v = 0;
        }
        cmd[3] |= v & 0x7F;
        return cmd;
    }

    @Override
    public void setDynamicRange(int value) {
        // A repeat of the last sent value is sent as value+1 and the real value is queued. With
        // pendingDepth 80, a call with 80 sends 81; buildSettingsPacket later calls with 80, which
        // now differs, so 80 is sent without queueing again.
        if (value != pendingDepth) {
            super.setDynamicRange(value);
            pendingDepth = value;
        } else {
            depthQueued = true;
            queuedDepth = value;
            pendingDepth++;
            super.setDynamicRange(pendingDepth);
        }
    }

    @Override
    public void setHarmonic(boolean value) {
        // Same scheme for a boolean: a repeat sends the opposite value first and queues the
        // requested one.
        if (value != reversed) {
            super.setHarmonic(value);
            reversed = value;
        } else {
            reverseQueued = true;
            pendingReverse = value;
            reversed = !reversed;
            super.setHarmonic(reversed);
        }
    }

    @Override
    public void setFocusPosition(int value) {
        if (value != pendingLimit) {
            super.setFocusPosition(value);
            pendingLimit = value;
        } else {
            limitQueued = true;
            queuedLimit = value;
            // A repeat is sent as value-1, or as 1 when value is 0 or below, so the replayed value
            // always differs from pendingLimit.
            if (value > 0) {
                pendingLimit = value - 1;
            } else {
                pendingLimit = 1;
            }
            super.setFocusPosition(pendingLimit);
        }
    }

    @Override
    protected byte[] buildSettingsPacket(int index) {
        byte[] packet = super.buildSettingsPacket(index);
        // Queued values are replayed only when the superclass produced a packet. Each flag is
        // cleared after its replay, and the replay passes through without requeueing because its
        // value differs from the one just sent.
        if (packet != null) {
            if (reverseQueued) {
                setHarmonic(pendingReverse);
                reverseQueued = false;
            }
            if (limitQueued) {
                setFocusPosition(queuedLimit);
                limitQueued = false;
            }
            if (depthQueued) {
                setDynamicRange(queuedDepth);
                depthQueued = false;
            }
        }
        return packet;
    }

}
