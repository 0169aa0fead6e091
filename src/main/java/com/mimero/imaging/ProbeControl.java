package com.mimero.imaging;

/**
 * Talks to the probe over SocketLink with 4-byte commands. Intensity stays in 30..105, range in
 * 0..3, and powered and modeIndex track the probe's reported state.
 */
public class ProbeControl extends ScanFrame {

	protected boolean powered;
	protected SocketLink link;
	protected int reading;

	protected int modeIndex; // configured mode, 0..3
	protected boolean flag;
	protected int timeout;

	/**
	 * The link starts in the constructor, so each instance needs release() to stop it.
	 */
	public ProbeControl() {
		link = new SocketLink(this);
		link.start();
	}

	public void release() {
		super.release();
		link.stop();
	}

	public void setChannel(int index) {
		// set Wi-Fi channel

		if(index<=0 || index>13) // MAX_CHANNEL = 13
			return;


		byte[] data = new byte[4];
		data[0] = 0x5c;
		data[1] = (byte) 0xc5;

		// The channel is sent twice, in bytes 2 and 3; only values 1..13 are sent.
		data[2] = (byte) (index);
		data[3] = (byte) (index);

		link.sendBytes(data);
	}

	public void reset() {
		// turn on or turn off probe
		setFrozen(!powered);
	}

	public void setFrozen(boolean frozen) {
		// turn on or off probe
		flag = frozen;
		timeout = 8;
		sendSettings(flag);
	}

	public boolean isEnabled() {
		return powered;
	}



	protected int intensity;
	protected int range;

	public void increaseGain() {
		// increase intensity
		if(intensity<105) // MAX_INTENSITY = 105
			intensity++;
		sendSettings(powered);
		scan.setGain(intensity);
	}

	public void decreaseGain() {
		// decrease intensity
		if(intensity>30)
			intensity--;
		sendSettings(powered);
		scan.setGain(intensity);
	}

	public void setGain(int value) {
		if(value>105)
			value = 105;
		else if(value<30)
			value = 30;

		intensity = value;
		sendSettings(powered);
		scan.setGain(intensity);
	}

	public int getGain() {
		return reading;
	}

	public void increaseDepth() {
		// increment depth
		setDepth(modeIndex+1);
	}

	public void decreaseDepth() {
		// decrement depth
		setDepth(modeIndex-1);
	}

	public void setDepth(int value) {

		if(value<0)
			value = 0;
		// MAX_GAIN = 3
		else if(value>3)
			value = 3;

		range = value;
		sendSettings(powered);
		scan.setZoom(range);

	}


	public int getDepthCount() {
		return modeIndex;
	}

	protected void sendSettings(boolean powered) {

		// PPByte0
		// bit 7  :  0=power off 1=power on
		// bit 1~0:  gain  0~3

		// PPByte1
		// bit 6~0:  intensity


		byte[] data = new byte[4];
		data[0] = 0x5a;
		data[1] = (byte) (0xa5);
		data[2] = 0;
		data[3] = 0;

		if(powered) {
			data[2] |= 0x80;

		}

		data[2] |= (range & 0x03);


		// Maps intensity 30..105 onto 0..127. For example, 30 gives 0, 105 gives 127, and 67 gives
		// 37/75*127 = 62.65, rounded to 63.
		double intensity = (float) (this.intensity - 30) / 75.0;
		intensity *= 127.0;


		data[3] |= ((int) (intensity + 0.5)) & 0x7f;

		link.sendBytes(data);
	}

	/**
	 * On reconnect, stored gain and zoom are read back and re-sent, and setFrozen(false) sends the
	 * power bit clear: the probe stays off until the user starts it, as every probe starts frozen.
	 */
	public void setActive(boolean active) {
		// when device connected or disconnected
		super.setActive(active);

		if(active) {

			int gain = scan.getGain();
			int zoom = scan.getZoom();
			setGain(gain);
			setDepth(zoom);
			setFrozen(false);
		}
	}

	public void handleData(byte[] data) {
		
		
		// The frame is delivered only when feed() returns 2 or more.
		if(buffer.feed(data)<2)
			return;

		Frame frame = new Frame();
		frame.timestamp = buffer.timestamp;
		frame.settings = scan;
		frame.data = buffer.getImageData();
		frame.rows = getDepthCount();
		frame.columns = getGain();

		// in state 1 the frame is converted before delivery
		if(state==1) {
			frame = WaterfallFrame.fromSource(frame, getPosition());
		}
		if(listener!=null)
			listener.notifyData(frame);
	}

	public void handleFrame(byte[] data) {
		// PPByte0
		// bit7 : 0=PowerOff 1=Power on
		// bit1~0 : configured mode

		// PPByte1
		// bit6~0 : value scaled to 30~105

		if(data.length<4) {
			return;
		}

		if(data[0]!=0x5a || data[1]!=(byte) (0xa5)) {
			return;
		}

		boolean previous = powered;

		if((data[2] & 0x80)!=0) {
			powered = true;
		}
		else {
			powered = false;
		}

		modeIndex = data[2] & 0x03;


		// Inverse of sendSettings: 0..127 maps back to 30..105. For example, 63 gives 63/127*75 +
		// 30 = 67.2, plus 0.5 gives 67.
		reading = (int) ((float) (data[3] & 0x7f) / 127.0 * 75.0 + 30.0 + 0.5);
		
		
		// The listener is told only when the power bit flips.
		if(previous!=powered) {
			if(listener!=null)
				listener.notifyPaused(powered);
		}

	}
}
