/*
 * Shows a centred, focusable popup that lists Wi-Fi scan results and keeps the list current by
 * rescanning on a timer. show first needs WifiConnector's location-permission check to pass. It
 * then turns Wi-Fi on, fills the shared WifiListAdapter from the filtered scan results and
 * restarts the timer before showing the window. The popup view is inflated once, with its layout
 * and ids looked up by name at run time, and is reused while both view and window still exist. A
 * touch on the root view dismisses the popup and nulls the window, so the next timer tick cancels
 * the timer. The refresh button clears the list, starts a scan and shows a progress bar, which a
 * background thread hides three seconds later by sending a message to handler.
 */
package com.mimero.wifi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class WifiPopup {

    private static WifiPopup instance = null;

    /**
     * 自动刷新标识
     */
    private boolean autoRefresh = true;

    /**
     * timer and timerTask are created together by scheduleRefresh and nulled together by
     * cancelTimer, because a cancelled Timer or TimerTask cannot be scheduled again.
     */
    private Timer timer = null;
    private TimerTask timerTask = null;

    private View view;
    private PopupWindow popupWindow;
    private Context context;
    private ProgressBar refreshBar; //刷新中进度条


    /**
     * Only the first call's context is stored; later calls return the same object and ignore their
     * argument.
     */
    public static WifiPopup getInstance(Context context) {
        if (instance == null) {
            instance = new WifiPopup(context);
        }
        return instance;
    }

    private WifiPopup(Context context) {
        this.context = context;
    }

    public void show(Activity activity, View parent, int width, int height) {
        // When the check returns false, nothing is shown, the list is left as it was and no timer
        // starts.
        if (!WifiConnector.getInstance(null).requestLocationPermission(activity)) {
            return;
        }
        WifiConnector.getInstance(null).enableWifi();
        // Fills the list at once from the current results, so the popup is not empty while it
        // waits three seconds for the first timed scan.
        WifiListAdapter.getInstance(null).setList(WifiConnector.getInstance(null).buildEntries(WifiConnector.getInstance(null).getFilteredResults()));
        // Passing true with a timer already running cancels it and schedules a fresh one, so each
        // show restarts the three-second cycle.
        scheduleRefresh(true);
        // Both are still set when the last popup was closed some way other than the touch
        // listener, which nulls popupWindow; in that case the existing view and window are shown
        // again.
        if (view != null && popupWindow != null) {
            popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
        } else {
            // getIdentifier resolves names against the context's package and returns 0 when a name
            // is missing, so the layout "wifi_view" and the ids below must exist there.
            view = View.inflate(activity, context.getResources().getIdentifier("wifi_view", "layout", context.getPackageName()), null);
            // The final true makes the window focusable.
            popupWindow = new PopupWindow(view, width, height, true);
            popupWindow.showAtLocation(parent, Gravity.CENTER, 0, 0);
            // Nulling popupWindow after dismiss makes the next show inflate a new view and window;
            // returning false leaves the touch unconsumed.
            view.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (null != popupWindow && popupWindow.isShowing()) {
                        popupWindow.dismiss();
                        popupWindow = null;
                    }
                    return false;
                }
            });
            int listId = context.getResources().getIdentifier("wifi_list", "id", context.getPackageName());
            ListView wifiList = view.findViewById(listId);
            wifiList.setAdapter(WifiListAdapter.getInstance(null));
            int barId = context.getResources().getIdentifier("wifi_refresh_bar", "id", context.getPackageName());
            refreshBar = view.findViewById(barId);
            int buttonId = context.getResources().getIdentifier("wifi_refresh", "id", context.getPackageName());
            Button refreshBtn = view.findViewById(buttonId);
            refreshBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WifiConnector.getInstance(null).enableWifi();
                    // The list is emptied before the scan starts, so old entries disappear while
                    // the progress bar is shown.
                    WifiListAdapter.getInstance(null).setList(new ArrayList<>());
                    WifiConnector.getInstance(null).startScan();
                    refreshBar.setVisibility(View.VISIBLE);
                    (new Thread() {
                        @Override
                        public void run() {
                            super.run();
                            try {
                                // The bar is hidden after a fixed three seconds whether or not the
                                // scan has finished; an interruption is only logged, and the
                                // message is still sent.
                                Thread.sleep(3000);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            // what = 1 is the only code handleMessage acts on; posting through
                            // handler moves the visibility change onto the thread that constructed
                            // this WifiPopup.
                            Message msg = new Message();
                            msg.what = 1;
                            handler.sendMessage(msg);
                        }
                    }).start();
                }
            });
        }
    }

    /**
     * enabled is captured by the task. With false, the timer keeps ticking but each tick does
     * nothing. When a timer already exists, the else branch cancels it and recurses, and the
     * recursive call takes the first branch, creating a fresh timer and task and scheduling them
     * after a 3000 ms delay with a 3000 ms period.
     */
    public void scheduleRefresh(final boolean enabled) {
        if (timer == null) {
            timer = new Timer();
            if (timerTask == null) {
                timerTask = new TimerTask() {
                    @Override
                    public void run() {
                        // Ticks run on the Timer's own thread. With autoRefresh true, a tick scans
                        // only while the popup is showing and otherwise cancels the timer. With
                        // autoRefresh false, every tick scans, even while the popup is hidden.
                        if (enabled) {
                            if (autoRefresh) {
                                if (null != popupWindow && popupWindow.isShowing()) {
                                    WifiConnector.getInstance(null).startScan();
                                } else {
                                    cancelTimer();
                                }
                            } else {
                                WifiConnector.getInstance(null).startScan();
                            }
                        }
                    }
                };
            }
            if (timer != null && timerTask != null) {
                timer.schedule(timerTask, 3000, 3000);
            }
        } else {
            cancelTimer();
            scheduleRefresh(enabled);
        }
    }

    /**
     * Does nothing when nothing is scheduled; afterwards scheduleRefresh builds new objects
     * instead of reusing cancelled ones.
     */
    public void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    /**
     * The null check is needed because refreshBar is assigned only when the popup is first
     * inflated.
     */
    @SuppressLint("HandlerLeak")
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:
                    if(refreshBar != null){
                        refreshBar.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    };
}
