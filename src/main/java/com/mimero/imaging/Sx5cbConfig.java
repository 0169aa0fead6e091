package com.mimero.imaging;

/**
 * Configuration for the SX-5CB transducer, the secondary of the SX-5C dual probe. The code holds no
 * values for this head; it takes those of SX-2CB, the small head that SX-5CA (the SX-3CB head) lacks.
 */
public class Sx5cbConfig extends Sx2cbConfig {

    public Sx5cbConfig(String model) {
        super(model);
    }

    @Override
    public ImageProcessor createFrameSource() {
        ImageProcessor source = super.createFrameSource();
        // Adds the same decimation and interpolation as ProbeB on top of the SX-2CB source.
        source.setDecimated(true);
        source.setInterpolate(true);
        return source;
    }
}
