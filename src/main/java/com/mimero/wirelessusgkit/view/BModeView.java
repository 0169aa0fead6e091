/*
 * Shows the B-mode scan panel: binds a single shared view tree, draws each incoming waterfall
 * frame with its labels, scale and palette, and fades the overlay text when live mode changes.
 * setActivity must run before any other call, because it fills every view field that onFrame,
 * setMode, setTextAlpha and the touch listeners use. A background FadeThread posts alpha steps to
 * the handler, which applies them on the handler's thread. Two draggable heart markers share the
 * drag-offset fields; moving either one redraws the motion grid and recomputes the heart-rate
 * label from the heartSamples list.
 */
package com.mimero.wirelessusgkit.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mimero.imaging.BaseMode;
import com.mimero.imaging.Examination;
import com.mimero.imaging.Frame;
import com.mimero.imaging.ImageRenderer;
import com.mimero.imaging.SpectrumFrame;
import com.mimero.imaging.WaterfallFrame;
import com.mimero.wirelessusgkit.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class BModeView extends ScanPanel {

    /**
     * Raw-screen distance from the touch point to the dragged marker's margins. Both
     * HeartDragListener instances share these fields, and each ACTION_DOWN overwrites them.
     */
    private int dragOffsetX;
    private int dragOffsetY;

    protected static BModeView instance = null;

    /**
     * Lazily creates one shared instance; synchronized so that two threads calling at once cannot
     * each build their own.
     */
    public static synchronized BModeView getInstance() {
        if (instance == null) {
            instance = new BModeView();
        }
        return instance;
    }

    protected BModeView() {


    }

    Bitmap grayBitmap;
    USBMImageView imageView2;
    USMotionView motionView;
    TextView gainLabel;
    TextView timeLabel;
    TextView zoomLabel;

    TextView enhanceLabel;
    TextView drLabel;
    TextView fLabel;

    TextView heartLabel;
    ImageView heartView1;
    ImageView heartView2;
    RelativeLayout motionLayout;

    ImageRenderer displayConfig;

    Frame frame;
    Examination settings;

    ArrayList<DateHolder> heartSamples = new ArrayList<DateHolder>();

    @Override
    public void setActivity(Activity activity) {
        super.setActivity(activity);
        // Inflates without a parent, so the caller must attach rootView itself; the lookups below
        // depend on this layout's ids.
        rootView = this.activity.getLayoutInflater().inflate(R.layout.bm_viewer, null);

        imageView2 = (USBMImageView) rootView.findViewById(R.id.bm_image);
        imageView2.enableDragging();

        motionView = (USMotionView) rootView.findViewById(R.id.bm_motion_image);
        scaleView = (USScaleView) rootView.findViewById(R.id.bm_scale);
        iconView = (ImageView) rootView.findViewById(R.id.bm_grayBars);

        gainLabel = (TextView) rootView.findViewById(R.id.bm_gainlabel);
        timeLabel = (TextView) rootView.findViewById(R.id.bm_timelabel);
        zoomLabel = (TextView) rootView.findViewById(R.id.bm_zoomlabel);
        toolbarContainer = (LinearLayout) rootView.findViewById(R.id.bm_patient_view);

        drLabel = (TextView) rootView.findViewById(R.id.bm_enhance_dr);

        enhanceLabel = (TextView) rootView.findViewById(R.id.bm_enhance_enh);

        fLabel = (TextView) rootView.findViewById(R.id.bm_enhance_f);

        heartLabel = (TextView) rootView.findViewById(R.id.heart_label);
        motionView.bindHeartRateView(heartLabel);
        heartView1 = (ImageView) rootView.findViewById(R.id.heart_view1);
        heartView1.setOnTouchListener(new HeartDragListener());
        heartView2 = (ImageView) rootView.findViewById(R.id.heart_view2);
        heartView2.setOnTouchListener(new HeartDragListener());
        motionLayout = (RelativeLayout) rootView.findViewById(R.id.motion__image_layout);

        grayBitmap = Bitmap.createBitmap(100, 512, Bitmap.Config.ARGB_8888);

        modeText = (TextView) rootView.findViewById(R.id.bm_livelabel);
        frameText = (TextView) rootView.findViewById(R.id.bm_countlabel);

        controlBar  = (LinearLayout) rootView.findViewById(R.id.bm_information);

    }

    /**
     * Takes alpha on a 0–10 scale and maps it to 0–255 with integer math, e.g. 7 gives 7*255/10 =
     * 178. Patient labels follow the fade only in live mode; otherwise they stay fully
     * transparent.
     */
    protected void setTextAlpha(int alpha) {
        int newColor = alpha * 255 / 10;
        gainLabel.setTextColor(Color.argb(newColor, 255, 255, 255));
        timeLabel.setTextColor(Color.argb(newColor, 255, 255, 255));
        zoomLabel.setTextColor(Color.argb(newColor, 255, 255, 255));

        drLabel.setTextColor(Color.argb(newColor, 255, 255, 255));
        enhanceLabel.setTextColor(Color.argb(newColor, 255, 255, 255));
        fLabel.setTextColor(Color.argb(newColor, 255, 255, 255));

        if(toolbarContainer!=null){
            if(liveMode){
                TextView tv = (TextView)toolbarContainer.findViewById(R.id.patient_id_label);
                // The patient labels are looked up each call, and the other three are styled only
                // when the id label is present.
                if(tv!=null){
                    tv.setTextColor(Color.argb(newColor, 255, 255, 255));
                    ((TextView)toolbarContainer.findViewById(R.id.patient_name_label)).setTextColor(Color.argb(newColor, 255, 255, 255));
                    ((TextView)toolbarContainer.findViewById(R.id.patient_sex_label)).setTextColor(Color.argb(newColor, 255, 255, 255));
                    ((TextView)toolbarContainer.findViewById(R.id.patient_age_label)).setTextColor(Color.argb(newColor, 255, 255, 255));
                }
            }else {
                TextView tv = (TextView)toolbarContainer.findViewById(R.id.patient_id_label);
                if(tv!=null){
                    tv.setTextColor(Color.argb(0, 255, 255, 255));
                    ((TextView)toolbarContainer.findViewById(R.id.patient_name_label)).setTextColor(Color.argb(0, 255, 255, 255));
                    ((TextView)toolbarContainer.findViewById(R.id.patient_sex_label)).setTextColor(Color.argb(0, 255, 255, 255));
                    ((TextView)toolbarContainer.findViewById(R.id.patient_age_label)).setTextColor(Color.argb(0, 255, 255, 255));
                }
            }

        }
    }

    protected FadeThread fadeThread = null;

    @Override
    protected void onLiveChanged(boolean live) {
        super.onLiveChanged(live);

        // Live mode fades the overlay in, and frozen mode fades it out.
        startFade(live);
    }

    @SuppressLint("HandlerLeak")
    protected Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 20004:
                    setTextAlpha((Integer) msg.obj);
                    break;
            }
        }
    };

    /**
     * Stops any running fade before starting a new one, so two threads never post opposite alpha
     * steps at once.
     */
    protected void startFade(boolean fadein) {
        if (fadein) {
            if (fadeThread != null)
                fadeThread.stopFade();

            fadeThread = new FadeThread();
            fadeThread.setFadeIn(true);
            fadeThread.start();
        } else {
            if (fadeThread != null)
                fadeThread.stopFade();
            fadeThread = new FadeThread();
            fadeThread.setFadeIn(false);
            fadeThread.start();
        }
    }

    /**
     * Posts ten alpha steps, 100 ms apart. Fade-in sends 1..10 and fade-out sends 9..0.
     */
    protected class FadeThread extends Thread {
        boolean fadeIn = false;
        /**
         * Volatile so that stopFade, called from another thread, is seen by the run loop without
         * extra locking.
         */
        volatile boolean running = true;

        public void setFadeIn(boolean fadeIn) {
            this.fadeIn = fadeIn;
        }

        public void stopFade() {
            running = false;
        }

        public void run() {
            int fadeCount = 0;
            while (running && fadeCount < 10) {
                try {
                    Thread.sleep(100);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                fadeCount++;
                // Checked again after the sleep so that a fade stopped during the sleep posts no
                // stale step after the new fade has begun.
                if (running) {
                    Message msg = new Message();
                    msg.what = 20004;
                    if (fadeIn) {
                        msg.obj = fadeCount;
                    } else {
                        msg.obj = 10 - fadeCount;
                    }
                    handler.sendMessage(msg);
                }
            }
        }
    }

    @Override
    public void onFrame(Frame frame) {
        // Frame-drawing work runs only when setSize returns true. The image area gets 60% of the
        // root height, e.g. 1000x800 gives setSize(1000, 480).
        displayConfig =  ImageRenderer.forKey("BM_VIEW_DSCOR");

        if(displayConfig.setSize(rootView.getWidth(), (int) (rootView.getHeight() * 0.6f))){

            this.frame = frame;
            final Examination settings = frame.settings;
            this.settings = settings;
            scaleView.setScale(displayConfig.getDepthScale());

            scaleView.setRevert(flipVertical);
            imageView2.setData(frame,1,false,flipVertical);

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            timeLabel.setText(sdf.format(frame.timestamp));
            gainLabel.setText("GN: " + frame.columns + "dB");
            // frame.rows is used as an index into the depth table, so it must fall inside depths.
            zoomLabel.setText("D: " + settings.imaging.depths[frame.rows] + "mm");

            // This method expects a WaterfallFrame; any other frame type throws ClassCastException
            // here.
            WaterfallFrame waterfall = (WaterfallFrame) frame;
            scaleView.setScale(displayConfig.getDepthScale(),false);

            if(waterfall.isReady()){
                drLabel.setVisibility(View.VISIBLE);
                enhanceLabel.setVisibility(View.VISIBLE);
                fLabel.setVisibility(View.VISIBLE);
                // A ready waterfall is also treated as a SpectrumFrame; the enhance, dynamic-range
                // and frequency labels and the scale markers come only from that spectrum data.
                SpectrumFrame spectrum1 = (SpectrumFrame) waterfall;
                BaseMode modeSettings = (BaseMode) spectrum1.settings;
                enhanceLabel.setText("ENH: " + spectrum1.binCount);
                drLabel.setText("DR: " + spectrum1.minValue);

                // With smoothing on, the label shows the focus's alternate frequency instead of
                // its main one.
                if (spectrum1.smoothing){
                    fLabel.setText("F: " + modeSettings.focus.altFrequency + " MHz");
                }
                else{
                    fLabel.setText("F: " + modeSettings.focus.frequency + " MHz");
                }
                scaleView.setMarkers(spectrum1.getSamples(),-1);
            }else{
                drLabel.setVisibility(View.INVISIBLE);
                enhanceLabel.setVisibility(View.INVISIBLE);
                fLabel.setVisibility(View.INVISIBLE);
                scaleView.setMarkers(null,-1);
            }

            Matrix m =new Matrix();
            // Stretches the palette five times wide and 1.5 times tall for the grey-bar icon.
            m.postScale(5, 1.5f);
            Bitmap paletteBitmap= Bitmap.createBitmap(displayConfig.getPalette(settings),0, 0,  displayConfig.getPalette(settings).getWidth(), displayConfig.getPalette(settings).getHeight(),m, true);
            iconView.setImageBitmap(paletteBitmap);

            motionView.setData(waterfall, flipVertical);
        }
    }

    @Override
    public void setMode(int mode) {
        // Mode 1 is live: the motion view's markers are cleared and it takes no touches, while the
        // B-mode image stays clickable. Every other mode freezes and reverses these settings.
        if (mode == 1) {
            modeText.setText(rootView.getResources().getString(R.string.live));
            motionView.setClickable(false);
            motionView.resetMarkers();
            motionView.setTouchEnabled(false);
            imageView2.setClickable(true);


        } else {
            modeText.setText(rootView.getResources().getString(R.string.freeze));
            motionView.setClickable(true);
            motionView.setTouchEnabled(true);
            imageView2.setClickable(false);

        }
    }


    /**
     * Moves a heart marker by rewriting its RelativeLayout margins. The listener returns false, so
     * it never consumes the event.
     */
    class HeartDragListener implements View.OnTouchListener {

        public boolean onTouch(View v, MotionEvent event) {
            final int action = event.getAction();
            final int x = (int) event.getRawX();
            final int y = (int) event.getRawY();
            switch (action & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN: {
                    RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
                    // Stores the offset from the finger to the margin, so the marker keeps its
                    // grab point. For example, margin 40 and rawX 100 give an offset of 60; a move
                    // to 150 then sets the margin to 90.
                    dragOffsetX = x - lParams.leftMargin;
                    dragOffsetY = y - lParams.topMargin;
                    break;
                }

                case MotionEvent.ACTION_MOVE:
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) v.getLayoutParams();
                    layoutParams.leftMargin = x - dragOffsetX;
                    layoutParams.topMargin = y - dragOffsetY;
                    // Negative right and bottom margins let the marker's bounds reach past the
                    // parent's right and bottom edges.
                    layoutParams.rightMargin = -250;
                    layoutParams.bottomMargin = -250;

                    v.setLayoutParams(layoutParams);
                    boolean flag = false;
                    if (v == heartView1) {
                        flag = true;
                    }

                    if (v == heartView2) {
                        flag = flag | true;
                    }
                    if (flag) {
                        heartLabel.setText(getHeartRateText());
                        // The grid lines are drawn 30 px to the right of each marker's x position.
                        motionView.setGridPaths(heartView1.getX() + 30,
                                heartView2.getX() + 30);
                    }
                    break;
            }
            return false;
        }

    }


    /**
     * Returns null when the first marker is hidden. Otherwise each marker's x becomes an index
     * into heartSamples: a 1000 px root gives 10 px per sample, so x = 250 gives index 99 - 25 =
     * 74.
     */
    private String getHeartRateText() {
        String s;
        if(heartView1.getVisibility()!=View.VISIBLE)
            return null;
        // Each marker's x position maps to a sample index, counted from the right edge
        float pixelPerData = rootView.getWidth() / 100.0f;
        int idx1 = 99 - (int) (heartView1.getX() / pixelPerData);
        int idx2 = 99 - (int) (heartView2.getX() / pixelPerData);
        // Both indices must fall inside the sample list; if not, or if the list is short or empty,
        // the label shows "--".
        if (idx1 >= 0 && idx1 < heartSamples.size() && idx2 >= 0 && idx2 < heartSamples.size()) {
            float ftime = Math.abs(heartSamples.get(idx2).date.getTime() - heartSamples.get(idx1).date.getTime()) / 1000.0f / 60.0f;
            // A gap of more than 25 seconds between the two samples reports "overtime" instead of
            // a rate.
            if ((Math.abs(heartSamples.get(idx2).date.getTime() - heartSamples.get(idx1).date.getTime()) / 1000.0f) > 25) {

                s = "overtime";
            } else {
                // The rate is 5 divided by the gap in minutes. A 2-second gap is 0.0333 min, so
                // 5/0.0333 gives 150 bpm.
                s = "heart:" + (int) (5.0f / ftime) + "bpm";
            }
        } else {
            s = "heart:--bpm";
        }
        return s;
    }
}
