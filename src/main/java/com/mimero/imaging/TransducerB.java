package com.mimero.imaging;

/**
 * Secondary head of TwinTransducerSystem (SX-1TB): the linear head of the SX-1 line, configured as
 * ProbeB. The twin system offers neither colour nor PW, so its colour/PW table goes unread.
 */
public class TransducerB extends ProbeB {

    public TransducerB(String model) {
        // Takes ProbeB's setup whole; the model must start with "SX-1TB " for it to run.
        super(model);
    }
}
