/*
 * Callback that SelectionNotifier invokes with LoopView's getSelectedItem() as the index.
 */
package com.mimero.wirelessusgkit.view;

public interface OnItemSelectedListener {
   void onItemSelected(int index);
}
