/*
 * Takes the status command built by GainChannel and sets bit 0x10 of byte 2 when reverse is on;
 * all other bytes come unchanged from the superclass.
 */
package com.mimero.imaging;

public class ReversePacketBuilder extends GainChannel {

    protected boolean reverse;

    public void setReverse(boolean flag) {
        reverse = flag;
    }

    @Override
    protected byte[] buildStatusCommand(int extra) {
        byte cmd[] = super.buildStatusCommand(extra);

        if (reverse) {
            cmd[2] |= 0x10;     //reverse
        }
        return cmd;
    }
}
