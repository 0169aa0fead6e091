/*
 * Runs one step of a LoopView fling per timer tick. Each step moves totalScrollY by the current
 * velocity, slows the velocity by 20 and asks the view's handler to redraw with message 1000. Once
 * the speed is 20 or less, it cancels the timer and sends message 2000 for a smooth scroll
 * instead.
 */
package com.mimero.wirelessusgkit.view;

import java.util.TimerTask;

final class FlingTask extends TimerTask {
   final LoopView loopView;
   final float startVelocity;
   float velocity;

   FlingTask(LoopView loopView, float startVelocity) {
      this.loopView = loopView;
      this.startVelocity = startVelocity;
      // Integer.MAX_VALUE marks the first run, when the start velocity is copied in and clamped to
      // ±2000.
      this.velocity = Integer.MAX_VALUE;
   }

   @Override
   public final void run() {
      if(this.velocity == Integer.MAX_VALUE) {
         if(Math.abs(this.startVelocity) > 2000.0F) {
            if(this.startVelocity > 0.0F) {
               this.velocity = 2000.0F;
            } else {
               this.velocity = -2000.0F;
            }
         } else {
            this.velocity = this.startVelocity;
         }
      }

      if(Math.abs(this.velocity) >= 0.0F && Math.abs(this.velocity) <= 20.0F) {
         this.loopView.cancelTimer();
         this.loopView.handler.sendEmptyMessage(2000);
      } else {
         // A velocity of 2000 gives a step of 20; since the velocity falls by 20 per tick, the
         // fling stops after about 100 ticks.
         int delta = (int)(10.0F * this.velocity / 1000.0F);
         this.loopView.totalScrollY -= delta;
         if(!this.loopView.isLoop) {
            float itemHeight = this.loopView.lineSpacingMultiplier * this.loopView.itemTextHeight;
            // Outside loop mode, the scroll is clamped between the first and last items. A
            // velocity set to ±40 drops to ±20 below, so the next tick ends the fling.
            if(this.loopView.totalScrollY <= (int)(-this.loopView.initPosition * itemHeight)) {
               this.velocity = 40.0F;
               this.loopView.totalScrollY = (int)(-this.loopView.initPosition * itemHeight);
            } else if(this.loopView.totalScrollY >= (int)((float)(this.loopView.items.size() - 1 - this.loopView.initPosition) * itemHeight)) {
               this.loopView.totalScrollY = (int)((float)(this.loopView.items.size() - 1 - this.loopView.initPosition) * itemHeight);
               this.velocity = -40.0F;
            }
         }

         if(this.velocity < 0.0F) {
            this.velocity += 20.0F;
         } else {
            this.velocity -= 20.0F;
         }

         this.loopView.handler.sendEmptyMessage(1000);
      }

   }
}
