package com.mimero.imaging;

/**
 * Builds the 256-entry grey lookup tables of the probes: monotonic 16-bit levels (0..65535).
 */
public class CurveFactory {
	private static CurveFactory instance;

	/**
	 * Synchronized so that concurrent first calls still create a single shared instance.
	 */
	public static synchronized CurveFactory getInstance() {
		if (instance == null) {
			instance = new CurveFactory();
		}
		return instance;
	}

	/**
	 * Preset 0 is linear; preset n is a gamma of 1 + n / 10.
	 */
	public int[] buildCurve(int preset) {
		// e.g. preset 5 gives gamma 1.5.
		return buildCurve(1.0f + preset / 10.0f);
	}

	public int[] buildCurve(float gamma) {
		// With knee 0 the straight-line branch never runs, so knee is never a divisor. Entry 128
		// at gamma 1.5 is about 23300.
		return buildCurve(0.0, 1.0, 0.0, gamma);
	}

	/**
	 * offset + scale * x^gamma above the knee, a straight line from max(offset, 0) to the knee
	 * value below it; clamped to 0..1 and kept monotonic.
	 */
	public int[] buildCurve(double offset, double scale, double knee, double gamma) {
		int[] table = new int[256];
		double kneeValue = offset + scale * Math.pow(knee, gamma);
		double last = 0;
		for (int i = 0; i < 256; i++) {
			double x = i / 255.0;
			double y;
			if (x < knee) {
				double start = Math.max(offset, 0);
				y = start + (kneeValue - start) * x / knee;
			} else {
				y = offset + scale * Math.pow(x, gamma);
			}
			y = Math.min(1.0, Math.max(0.0, y));
			// Keeps each entry at least as large as the previous one, so a negative scale flattens
			// the curve instead of reversing it.
			if (y < last) {
				y = last;
			}
			last = y;
			table[i] = (int) Math.round(y * 65535);
		}
		return table;
	}
}
