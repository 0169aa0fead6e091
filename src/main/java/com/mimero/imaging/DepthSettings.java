package com.mimero.imaging;

/**
 * Depth-limit source for ImagingParams.getDepthLimit: 0 uses the colour steer angles.
 */
public class DepthSettings {
	/**
	 * Static, so one value applies to every ImagingParams at once.
	 */
	public static int mode;
}
