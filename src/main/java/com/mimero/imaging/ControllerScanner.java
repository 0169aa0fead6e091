/*
 * Scan mode whose createFrame returns a ProbeController linked back to this mode, with a buffer
 * sized to imaging.lineCount and its position set to the middle line.
 */
package com.mimero.imaging;

public class ControllerScanner extends BaseMode {

    protected ControllerScanner() {
    }

    public ControllerScanner(String code) {
        super(code);
    }

    @Override
    public ScanFrame createFrame() {
        ProbeController controller = new ProbeController();
        controller.buffer = new FrameBuffer(imaging.lineCount, 0);
        controller.scan = this;
        controller.setPosition(imaging.lineCount / 2);   //default to center
        return controller;
    }
}
