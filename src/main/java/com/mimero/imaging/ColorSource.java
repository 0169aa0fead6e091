package com.mimero.imaging;

/**
 * Parameter set of the ScanController pipeline: the colour/PW values of ImagingParams plus the PW
 * scale table.
 */
public class ColorSource extends ImagingParams {

	public class PwParams {
		public int stageCount;
		public float[] depthStops = new float[4];
		public int pulseRate;
		public int[] rateSteps = new int[4];
		public float gainStep;
		public boolean lowPass, highPass;
	}

	/**
	 * Each ColorSource has its own PwParams. depthStops and rateSteps hold four entries each.
	 */
	public PwParams pwParams = new PwParams();

	protected ColorSource() {
	}

	public ColorSource(String name) {
		super(name);
	}

	/**
	 * The colour focal depth of entry i, for the scale marks.
	 */
	public float[] getCurve(int i) {
		// One-element array holding entry i; getPalette returns the same value. An i outside
		// lineValues throws.
		return new float[] { data.lineValues[i] };
	}

	public float[] getPalette(int i) {
		return new float[] { data.lineValues[i] };
	}

	/**
	 * Colour and PW run through ScanController, not ImagingController: the fragment casts by this flag.
	 */
	@Override
	public boolean supportsDoppler() {
		return false;
	}
}
