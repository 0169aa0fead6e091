package com.mimero.imaging;

public class CurveTrace extends ImageFrame {
	public static class Header {
		public byte[] data;
		public int width, height, depth;
		public int[] histogram;
		public int offset, count;
		public byte[] payload;
		public int flags, channel;
		
		public Header() {
			histogram = new int[16];
		}
	}

	public Header params;

	public float[] getCurveValues() {
		// Requires source to be a ColorSource and params to be set, or this throws.
		return ((ColorSource)settings).getCurve(params.count);
	}

	@Override
	public boolean isPaused() {
		return true;
	}
}
