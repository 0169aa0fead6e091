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

	public Header settings2;

	public float[] getCurveValues() {
		// Requires source to be a ColorSource and settings2 to be set, or this throws.
		return ((ColorSource)settings).getCurve(settings2.count);
	}

	@Override
	public boolean isPaused() {
		return true;
	}
}
