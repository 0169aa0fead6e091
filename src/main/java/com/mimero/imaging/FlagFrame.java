/*
 * Watches frames that start with 'Z', 0xA5 and, when bit 0x40 of the third byte changes, switches
 * the scan's mode.
 */
package com.mimero.imaging;

public class FlagFrame extends ImageSettings {

	protected int flag;

	@Override
	public void handleFrame(byte[] data) {
		super.handleFrame(data);
		if (data.length >= 4 && data[0] == 'Z' && data[1] == (byte)0xA5) {
			int target;
			if ((data[2] & 0x40) != 0)
				target = 1;
			else
				target = 0;
			if (flag != target) {
				flag = target;
				((ModeTransducer)scan).setMode(flag);
			}
		}
	}

}
