/*
 * Gesture listener that hands only a fling's vertical velocity to LoopView.startFling and returns
 * true to mark the fling handled.
 */
package com.mimero.wirelessusgkit.view;

import android.view.GestureDetector;
import android.view.MotionEvent;

final class FlingListener extends GestureDetector.SimpleOnGestureListener {
   final LoopView loopView;

   FlingListener(LoopView loopView) {
      this.loopView = loopView;
   }

   @Override
   public final boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
      this.loopView.startFling(velocityY);
      return true;
   }
}
