/*
 * Handler that turns LoopView message codes into view calls: 1000 redraws, 2000 starts a FLING
 * smooth scroll and 3000 reports the selection. Other codes are ignored.
 */
package com.mimero.wirelessusgkit.view;

import android.os.Handler;
import android.os.Message;

final class LoopHandler extends Handler {
   final LoopView loopView;

   LoopHandler(LoopView loopView) {
      this.loopView = loopView;
   }

   @Override
   public final void handleMessage(Message message) {
      switch(message.what) {
      case 1000:
         this.loopView.invalidate();
         break;
      case 2000:
         this.loopView.smoothScroll(LoopView.Action.FLING);
         break;
      case 3000:
         this.loopView.onItemSelected();
      }

   }
}
