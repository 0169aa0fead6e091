/*
 * Creates a ProbeControl scan frame whose buffer matches this examination's line count and whose
 * position starts at the middle line.
 */
package com.mimero.imaging;

public class DefaultDeviceModel extends Examination {

	protected DefaultDeviceModel() {}

	public DefaultDeviceModel(String name) {
		super(name);
	}

	public ScanFrame createFrame() {

		ProbeControl sc = new ProbeControl();

		sc.buffer = new FrameBuffer(imaging.lineCount,0);

		sc.scan = this;

		sc.setPosition(imaging.lineCount / 2);

		return sc;
	}
}
