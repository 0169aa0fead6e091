/*
 * Pairs a bitmap with a selection flag that starts false; ReportImageAdapter reads the flag to
 * highlight the image and show its select mark.
 */
package com.mimero.wirelessusgkit.view;

import android.graphics.Bitmap;

public class ReportImage {
	private Bitmap bitmap = null;
	private boolean selected = false;

	public ReportImage(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public boolean isSelected() {
		return this.selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
