/*
 * Timer task that eases a LoopView scroll toward a target, moving totalScrollY each tick and
 * posting handler messages until no distance is left.
 */
package com.mimero.wirelessusgkit.view;

import java.util.TimerTask;

final class LoopTask extends TimerTask {
	final LoopView view;
	int remaining;
	int start;
	int step;

	LoopTask(LoopView view, int start) {
		this.view = view;
		this.start = start;
		// MAX_VALUE marks the first run, when remaining is loaded from start.
		this.remaining = Integer.MAX_VALUE;
		this.step = 0;
	}

	// Each tick scrolls a tenth of the remaining distance, at least one unit.
	@Override
	public final void run() {
		if (remaining == Integer.MAX_VALUE)
			remaining = start;
		step = (int) (remaining * 0.1f);
		if (step == 0) {
			if (remaining < 0) {
				step = -1;
			} else {
				step = 1;
			}
		}
		// Example: start 25 gives steps of 2, 2 and 2, then steps of 1 until remaining is 0. At
		// that point the timer is cancelled and message 3000 is sent.
		if (Math.abs(remaining) <= 0) {
			view.cancelTimer();
			view.handler.sendEmptyMessage(3000);
		} else {
			view.totalScrollY += step;
			view.handler.sendEmptyMessage(1000);
			remaining += -step;
		}
	}
}
