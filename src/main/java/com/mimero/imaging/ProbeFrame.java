/*
 * Frame for dual-transducer scans. When the flag bit in an incoming 'Z', 0xA5 frame changes, it
 * switches the TransducerSwitch to that transducer, adopts the new frame's buffer and processors,
 * and notifies the listener. Only then does normal handling run.
 */
package com.mimero.imaging;

public class ProbeFrame extends ImagingController {
   private int flag;

	public ProbeFrame() {
		super();
	}

	@Override
	public void handleFrame(byte[] data) {
	    if (data.length >= 4 && data[0] == 'Z' && data[1] == (byte)0xA5) {
	        int target = 0;
	        if ((data[2] & 0x40) != 0)
                target = 1;
	        if (flag != target) {
	            switchFlag(target);
                if (listener != null)
                    listener.notifyChannel(target);
            }
        }
		// Runs after any switch, so this data goes through the newly adopted components.
		super.handleFrame(data);
	}

    /**
     * Requires scan to be a TransducerSwitch and an ImagingParams. The temporary frame is built
     * only to take over its parts.
     */
    private void switchFlag(int target) {
        flag = target;

        TransducerSwitch scan = (TransducerSwitch)this.scan;
        scan.switchTransducer(target);

		ImagingController frame = (ImagingController)scan.createFrame();
		frame.setActive(true);

		buffer = frame.buffer;

		postProcessor = frame.postProcessor;
		beamProfile = frame.beamProfile;
		commands = frame.commands;
		setEnhanceMode(frame.getEnhanceMode());


		register = frame.register;
        decoder = frame.decoder;
        dynCommands = frame.dynCommands;

		register.setDirty(true);
		decoder.setDirty(true);
		dynCommands.setDirty(true);

        ImagingParams params = (ImagingParams)this.scan;
        // In states 5 or 6, harmonic is turned off unless the preset allows color harmonic; in
        // state 7 the pwHarmonic setting is checked instead.
        if (state == 5 || state == 6) {
            if (!params.data.colorHarmonic)
                frame.setHarmonic(false);
        } else if (state == 7) {
            if (!params.data.pwHarmonic)
                frame.setHarmonic(false);
        }

    }
}
