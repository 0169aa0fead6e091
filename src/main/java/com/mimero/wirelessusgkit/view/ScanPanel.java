/*
 * Base class for scan panels that show one live or frozen image stream. A single static current
 * panel at a time has its root view swapped into a container by attachTo, along with its toolbar.
 * It also shows live or freeze text and an "index/total" frame counter. Calling applyLiveState
 * with apply false starts a HideTimer thread, which clears ready and, after 1.5 s, posts message
 * 20003 to messageHandler. The handler sets ready again and repeats the frozen notification when
 * live mode is off.
 */
package com.mimero.wirelessusgkit.view;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimero.imaging.Frame;
import com.mimero.wirelessusgkit.R;
import com.mimero.wirelessusgkit.measure.MeasureGroup;

public abstract class ScanPanel {
    protected View rootView;
    protected Activity activity;

    protected USScaleView scaleView;
    protected USImageView imageView;
    protected ImageView iconView;
    USBiopsyView biopsyView;

    protected LinearLayout toolbarContainer;
    protected LinearLayout controlBar;
    protected boolean biopsyEnhance = false;

    /**
     * Shared by every instance and changed only by attachTo, so at most one panel is current at a
     * time.
     */
    protected static ScanPanel current;
    private static ViewGroup currentContainer = null;

    public boolean flipHorizontal = false;
    protected static boolean flipVertical = false;
    public static boolean liveMode = true;
    protected boolean ready = true;

    /**
     * The early return stops the same toolbar being added twice. On a real switch, the old panel's
     * toolbar views are removed before the new panel takes over, and both panels need a non-null
     * toolbarContainer.
     */
    public static void attachTo(ViewGroup container, ScanPanel panel, View toolBar) {
        if (container == null) {
            return;
        }
        // already attached to this container
        if (current == panel && currentContainer != null && currentContainer == container) {
            return;
        }

        currentContainer = container;
        if (current != null) {
            current.toolbarContainer.removeAllViews();
        }
        current = panel;
        container.removeAllViews();
        // A panel still shown in another container leaves it first.
        if (panel.getRootView().getParent() != null) {
            ((ViewGroup) panel.getRootView().getParent()).removeView(panel.getRootView());
        }
        // -1 is ViewGroup.LayoutParams.MATCH_PARENT for both width and height.
        container.addView(panel.getRootView(), -1, -1);
        current.toolbarContainer.addView(toolBar);
    }

    public static ScanPanel getCurrent() {
        return current;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public View getRootView() {
        return rootView;
    }

    public void setBiopsyEnhance(boolean biopsyEnhance) {
        this.biopsyEnhance = biopsyEnhance;
    }

    public abstract void onFrame(Frame f);

    TextView modeText;

    /**
     * Only the value 1 shows the live text; every other status, 0 or negative included, shows
     * freeze. modeText must be set by a subclass before the first call.
     */
    public void setMode(int frameStatus) {
        if (frameStatus == 1) {
            String modeStr = rootView.getResources().getString(R.string.live);
            modeText.setText(modeStr);
        } else {
            String modeStr = rootView.getResources().getString(R.string.freeze);
            modeText.setText(modeStr);
        }
    }

    TextView frameText;

    /**
     * The index is capped at total, so idx 12 with total 10 shows "10/10". No lower bound is
     * applied, so idx 0 shows "0/10".
     */
    public void setFrameIndex(int idx, int total) {
        if (idx > total)
            frameText.setText("" + total + "/" + total);
        else
            frameText.setText("" + idx + "/" + total);
    }

    public boolean isEditable() {
        return false;
    }

    protected abstract void setTextAlpha(int alpha);

    // Only the viewers with cine navigation keep the handler.
    public void setHandler(Handler handler) {
    }

    boolean markerHighlight = true;

    public void setMarkerHighlight(boolean highlight) {
        markerHighlight = highlight;
    }


    /**
     * applyLiveState(wantLive,apply)
     * apply == true:
     * stores wantLive as the live mode and notifies the change directly
     * apply == false:
     * wantLive == true  --- notifies live if ready and restarts the hide timer
     * wantLive == false --- notifies the frozen state
     * Nothing happens without a control bar, apart from storing the mode.
     */
    public void applyLiveState(boolean wantLive, boolean apply) {
        if (apply)
            liveMode = wantLive;

        if (controlBar == null) return;

        if (wantLive) {
            if (apply) onLiveChanged(true);
            else {
                // While a HideTimer is sleeping, ready is false, so repeated live requests inside
                // the delay only restart the timer.
                if (ready)
                    onLiveChanged(true);
                toggleTimer(true);
            }
        } else {
            onLiveChanged(false);
        }
    }

    protected void toggleTimer(boolean on) {
        if (on) {
            // cancel only sets a flag, so the old thread still sleeps its full delay and then
            // exits without posting. Only the newest timer delivers its message.
            if (timer != null) timer.cancel();
            timer = new HideTimer();
            timer.start();
        } else {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
    }


    protected void onMeasureResult(MeasureGroup grp) {

    }

    protected void onLiveChanged(boolean live) {

    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the panel.
     * handleMessage, and the onLiveChanged call inside it, run on that thread.
     */
    protected Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // sent by HideTimer once its delay has passed
                case 20003:
                    ready = true;
                    // ready is restored every time, but the frozen state is notified again only if
                    // live mode is off by then.
                    if (!liveMode)
                        onLiveChanged(false);
                    break;
            }
        }
    };

    protected HideTimer timer = null;

    protected class HideTimer extends Thread {
        boolean running = true;

        public void cancel() {
            running = false;
        }

        public void run() {
            // ready is cleared on the timer thread itself. It stays false until messageHandler
            // handles the message.
            ready = false;
            try {
                Thread.sleep(1500);
            } catch (Exception err) {
                err.printStackTrace();
            }

            // A timer cancelled during its sleep posts nothing.
            if (!running) return;

            Message msg = new Message();
            msg.what = 20003;
            messageHandler.sendMessage(msg);
        }
    }
}
