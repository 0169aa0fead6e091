/*
 * Joins two transducer configurations for an SX-5C model string: the A-suffixed name goes to a
 * ScannerProfile as primary, the B-suffixed name to Sx5cbConfig as secondary, and index 0 is then
 * selected. createFrame builds a frame from whichever configuration active holds, copies its parts
 * into a new ProbeFrame and points the frame's scan back at this wrapper.
 */
package com.mimero.imaging;

public class Sx5cDualConfig extends TransducerSwitch {

    protected Sx5cDualConfig() {
    }

    public Sx5cDualConfig(String model) {
        super(model);
        if (!model.startsWith("SX-5C ")) {
            return;
        }

        buildFullName("WXP");
        int index = descriptor.indexOf(" ");
        String model1 = model.substring(0, index) + "A" + model.substring(index);
        String model2 = model.substring(0, index) + "B" + model.substring(index);
        primary = new ScannerProfile(model1);
        secondary = new Sx5cbConfig(model2);
        switchTransducer(0);
    }

    @Override
    public boolean supportsHarmonic() {
        return true;
    }

    @Override
    public ScanFrame createFrame() {
        ProbeFrame frame = new ProbeFrame();
        // The cast requires active.createFrame() to return an ImagingController; otherwise it
        // throws ClassCastException.
        ImagingController controller = (ImagingController)active.createFrame();
        frame.buffer = controller.buffer;
        frame.postProcessor = controller.postProcessor;
        frame.beamProfile = controller.beamProfile;
        frame.commands = controller.commands;
        // The frame's scan refers to this wrapper rather than to the active configuration.
        frame.scan = this;
        return frame;
    }
}
