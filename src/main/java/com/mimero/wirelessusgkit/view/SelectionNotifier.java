/*
 * Runnable that passes LoopView's getSelectedItem() to its onItemSelectedListener, which must be
 * non-null when it runs.
 */
package com.mimero.wirelessusgkit.view;

final class SelectionNotifier implements Runnable {
   final LoopView loopView;

   SelectionNotifier(LoopView loopView) {
      this.loopView = loopView;
   }

   @Override
   public final void run() {
      this.loopView.onItemSelectedListener.onItemSelected(this.loopView.getSelectedItem());
   }
}
