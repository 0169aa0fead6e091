/*
 * Pairs one Frame with a MeasureGroup created fresh for each ViewState. The no-argument
 * constructor leaves data null.
 */
package com.mimero.wirelessusgkit.view;

import com.mimero.imaging.Frame;
import com.mimero.wirelessusgkit.measure.MeasureGroup;

public class ViewState {
	public ViewState(Frame f) {
		data = f;
	}

	public ViewState() {
	}
	
	public Frame     data;
	public MeasureGroup measurement = new MeasureGroup();
}
