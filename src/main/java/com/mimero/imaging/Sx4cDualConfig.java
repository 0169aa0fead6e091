/*
 * Joins two transducer configurations behind one switch. For an SX-4C model string it builds an A
 * and a B variant of the name, passes them to the matching configs as primary and secondary, and
 * selects index 0.
 */
package com.mimero.imaging;

public class Sx4cDualConfig extends TransducerSwitch {

    protected Sx4cDualConfig() {
    }

    public Sx4cDualConfig(String model) {
        super(model);
        if (!model.startsWith("SX-4C ")) {
            return;
        }

        buildFullName("WXP");
        int index = descriptor.indexOf(" ");
        String model1 = model.substring(0, index) + "A" + model.substring(index);
        String model2 = model.substring(0, index) + "B" + model.substring(index);
        primary = new Sx4caConfig(model1);
        secondary = new Sx4cbConfig(model2);
        switchTransducer(0);
    }

    @Override
    public boolean supportsHarmonic() {
        return true;
    }
}
