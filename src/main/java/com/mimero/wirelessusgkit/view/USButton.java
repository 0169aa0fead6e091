/*
 * Makes an image button repeat its click while held: touch-down clicks once and starts a thread
 * that polls every 15 ms and, while the press lasts, posts messages to repeatHandler, which clicks
 * again on the view's own thread. Release, or any action other than DOWN and MOVE, clears pressed
 * and ends the thread.
 */
package com.mimero.wirelessusgkit.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

public class USButton extends AppCompatImageButton implements View.OnTouchListener {

    public USButton(Context context) {
        super(context);
        setOnTouchListener(this);
    }


    public USButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(this);
    }

    public USButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOnTouchListener(this);
    }

    /**
     * Read by the polling thread as its signal to stop.
     */
    protected boolean pressed = false;
    // Counts presses, so a polling thread left from an earlier press stops at the next one.
    protected volatile int presses = 0;

    /**
     * Built without a Looper, so handleMessage runs on the thread that constructs the view, not on
     * the polling thread.
     */
    protected Handler repeatHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            performClick();
            super.handleMessage(msg);
        }
    };

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                Log.d("TTT", "DOWN");
                pressed = true;
                // The thread keeps going only while this snapshot still equals presses.
                final int press = ++presses;
                performClick();

                // Keep posting clicks while the button is held down
                new Thread() {
                    @Override
                    public void run() {
                        int delta = 0;
                        while (pressed && press == presses) {
                            try {

                                sleep(15);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            delta++;
                            // Ticks 9, 19, 29 and so on fire, so the first repeat comes about 135
                            // ms after touch-down and later ones about every 150 ms.
                            if (delta % 10 == 9) {
                                Message msg = new Message();
                                msg.what = 0x1000;
                                repeatHandler.sendMessage(msg);
                            }
                        }
                        super.run();
                    }
                }.start();

                break;
            case MotionEvent.ACTION_UP:
                Log.d("TTT", "UP");
                pressed = false;
                break;
            case MotionEvent.ACTION_MOVE:
                Log.d("TTT", "MOVE");
                break;

            default:
                pressed = false;
        }


        // Returning true keeps the MOVE and UP events of the gesture coming to this listener.
        return true;
    }

}
