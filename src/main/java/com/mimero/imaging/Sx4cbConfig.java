package com.mimero.imaging;

/**
 * Configuration for the SX-4CB transducer, the secondary of the SX-4C dual probe. The code holds no
 * values for this head; it takes those of SX-3CB, since SX-4CA is the same head as SX-3CA.
 */
public class Sx4cbConfig extends Sx3cbConfig {

    public Sx4cbConfig(String model) {
        // Only the SX-3CB constructor runs, so any change there applies to this head too.
        super(model);
    }
}
