/*
 * Shows a pulsed-wave Doppler examination screen as one shared instance and lets the user take
 * point measurements on its trace. setActivity inflates the layout, finds the widgets, and
 * installs the drag and button listeners. It must run before onFrame or addMeasure, because both
 * use the fields it fills. onFrame sizes the "BM_VIEW_DSCOR" renderer and refreshes the image,
 * palette, scale marker and text labels from each PwFrame, then passes the frame to the line and
 * motion views. addMeasure reads scale values from the last frame onFrame stored, so a frame must
 * arrive before a point measure is added; it also installs the touch handler that places and drags
 * points, with delayedMove moving a held point. Live/frozen changes start a FadeThread that sends
 * alpha steps through messageHandler2.
 */
package com.mimero.wirelessusgkit.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mimero.imaging.ConnectionManager;
import com.mimero.imaging.Examination;
import com.mimero.imaging.Frame;
import com.mimero.imaging.ImageRenderer;
import com.mimero.imaging.ImagingController;
import com.mimero.imaging.ImagingParams;
import com.mimero.imaging.PwFrame;
import com.mimero.wirelessusgkit.R;
import com.mimero.wirelessusgkit.measure.AnnotateMark;
import com.mimero.wirelessusgkit.measure.EditableMeasure;
import com.mimero.wirelessusgkit.measure.MeasureItem;
import com.mimero.wirelessusgkit.measure.PointMeasure;
import com.mimero.wirelessusgkit.measure.USMarkView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

public class PwExView extends PwViewer{

    /**
     * Ten millimetres in pixels, set in setActivity. Seven tenths of it is the up-left offset
     * between the finger and the point placed, and it also shifts the vertical band in which
     * touches count.
     */
    private float hitMargin;
    USPWExMotionView motionView2;
    USPWExLineView lineView2;
    TextView prfLabel;
    /**
     * Last frame taken by onFrame; addMeasure reads its params to scale a new point measure.
     */
    PwFrame pwFrame;
    /**
     * Settings of the last frame, passed to the renderer to get the palette.
     */
    Examination probe;
    protected static PwExView instance5 = null;

    //----------------------------------------------------------------------------------------------

    public static synchronized PwExView getInstance4()
    {
        // Created on first call; the method is synchronized so two threads cannot each create an
        // instance.
        if(instance5 == null)
            instance5 = new PwExView();
        return instance5;
    }
    /**
     * Protected so callers go through getInstance4 rather than building more viewers.
     */
    protected PwExView(){
        super();
    }//end PwExView constructor.
    //----------------------------------------------------------------------------------------------

    public void setActivity(Activity activity)
    {
        this.activity = activity;
        // Inflated with no parent; every lookup below searches this view.
        rootView = this.activity.getLayoutInflater().inflate(R.layout.pw_ex_viewer, null);
        scaleView = (USScaleView)rootView.findViewById(R.id.pw_ex_scale);
        imageView = (USImageView)rootView.findViewById(R.id.pw_ex_image);
        iconView = (ImageView) rootView.findViewById(R.id.pw_ex_grayBars);
        motionView2 = (USPWExMotionView) rootView.findViewById(R.id.pw_ex_motion_image);
        lineView2 = (USPWExLineView) rootView.findViewById(R.id.pw_ex_lineimage);
        timeLabel = (TextView)rootView.findViewById(R.id.pw_ex_timelabel);
        gainLabel = (TextView)rootView.findViewById(R.id.pw_ex_gainlabel);
        zoomLabel = (TextView)rootView.findViewById(R.id.pw_ex_zoomlabel);
        toolbarContainer = (LinearLayout) rootView.findViewById(R.id.pw_ex_patient_view);
        enhanceLabel = (TextView) rootView.findViewById(R.id.pw_ex_enhance_enh);
        drLabel = (TextView) rootView.findViewById(R.id.pw_ex_enhance_dr);
        freqLabel = (TextView) rootView.findViewById(R.id.pw_ex_enhance_f);
        pwLabel = (TextView) rootView.findViewById(R.id.pw_ex_pwlabel);
        pwGainLabel = (TextView) rootView.findViewById(R.id.pw_ex_pwgainlabel);
        steerLabel = (TextView) rootView.findViewById(R.id.pw_ex_steer);
        volumeLabel = (TextView) rootView.findViewById(R.id.pw_ex_volume);
        angleLabel = (TextView) rootView.findViewById(R.id.pw_ex_angle);
        modeText = (TextView) rootView.findViewById(R.id.pw_ex_livelabel);
        frameText = (TextView) rootView.findViewById(R.id.pw_ex_countlabel);
        prfLabel = (TextView) rootView.findViewById(R.id.pw_ex_prf);
        controlBar = (LinearLayout) rootView.findViewById(R.id.pw_ex_information);
        markView = (USMarkView) rootView.findViewById(R.id.pw_ex_measure);
        fiveButtonsLayout = (RelativeLayout) rootView.findViewById(R.id.pw_ex_fivebuttons_layout);
        upButton = (USButton) rootView.findViewById(R.id.pw_ex_btn_up);
        leftButton = (USButton) rootView.findViewById(R.id.pw_ex_btn_left);
        sureButton = (ImageButton) rootView.findViewById(R.id.pw_ex_btn_sure);
        rightButton = (USButton) rootView.findViewById(R.id.pw_ex_btn_right);
        downButton = (USButton) rootView.findViewById(R.id.pw_ex_btn_down);
        outLeftButton = (USButton) rootView.findViewById(R.id.pw_ex_btn_out_left);
        outRightButton = (USButton) rootView.findViewById(R.id.pw_ex_btn_out_right);
        cleanButton = (ImageButton) rootView.findViewById(R.id.pw_ex_clean);
        // Converts 10 mm using the display density; for example at an xdpi of 160 this is 10 /
        // 25.4 * 160, about 63 px.
        hitMargin = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10, activity.getResources().getDisplayMetrics());
        // Runs after the lookups because the drag listener is set on lineView2.
        setupDragListener();
        bindButtonListeners();
    }//end setActivity().
    //----------------------------------------------------------------------------------------------

    @SuppressLint("HandlerLeak")
    protected Handler messageHandler2 = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            switch(msg.what)
            {
                // The code FadeThread sends; obj holds the fade step from 0 to 10.
                case 20004:
                    setTextAlpha(((Integer) msg.obj).intValue());
                    break;
            }
        }//end handleMessage().
    };
    /**
     * Only the newest fade thread is kept, so startFade can stop it before starting another.
     */
    protected FadeThread fadeThread2 = null;
    /**
     * Sends ten alpha steps 100 ms apart, so one fade takes about one second.
     */
    protected class FadeThread extends Thread
    {
        /**
         * When true the steps rise 1 to 10 (fade in); when false they fall 9 down to 0.
         */
        boolean forward = false;
        boolean running = true;

        public void setForward(boolean forward)
        {
            this.forward = forward;
        }//end setForward().

        public void stopRun()
        {
            // The loop checks this flag before each step, so the thread posts nothing after its
            // next check.
            this.running = false;
        }//end stopRun().
        public void run()
        {
            int count = 0;
            // Count goes up by one after each sleep, so exactly ten steps run unless stopRun ends
            // the loop early.
            while(running && count < 10)
            {
                try
                {
                    Thread.sleep(100L);
                }catch(Exception ex){ex.printStackTrace();}
                ++count;
                // Checked again after the sleep so a thread stopped during the sleep does not post
                // one stale step over the new fade.
                if(running)
                {
                    Message msg = new Message();
                    msg.what = 20004;
                    if(forward)
                        msg.obj = count;
                    else
                        msg.obj = (10-count);
                    messageHandler2.sendMessage(msg);
                }
            }//end while.
        }//end run.
    }//end class FadeThread.

    /**
     * Going live fades the labels in; freezing fades them out.
     */
    protected void onLiveChanged(boolean live)
    {
        super.onLiveChanged(live);
        startFade(live);
    }//end onLiveChanged().
    //----------------------------------------------------------------------------------------------

    protected void startFade(boolean fadeIn){
        // The two branches differ only in direction. The old thread is stopped first so two
        // threads do not post alternating alphas.
        if(fadeIn)
        {
            if(fadeThread2 != null)
                fadeThread2.stopRun();

            fadeThread2 = new FadeThread();
            fadeThread2.setForward(true);
            fadeThread2.start();
        }
        else
        {
            if(fadeThread2 != null)
                fadeThread2.stopRun();

            fadeThread2 = new FadeThread();
            fadeThread2.setForward(false);
            fadeThread2.start();
        }
    }//end startFade().
    //----------------------------------------------------------------------------------------------
    protected void setTextAlpha(int alpha)
    {
        super.setTextAlpha(alpha);
        // Maps steps 0..10 onto 0..255. For example, 7 gives 1785 / 10 = 178 by integer division,
        // and 0 gives 0 through the cast branch.
        int al = (alpha*255)/10.0f>0 ? ((alpha*255)/10):(int)((alpha*255)/10.0f);
        // The PRF label exists only in this view, so it gets the same white at this alpha as the
        // labels the superclass fades.
        prfLabel.setTextColor(Color.argb(al,255,255,255));
    }//end setTextAlpha().
    @Override
    protected void setupDragListener() {
        lineView2.setClickable(true);
        lineView2.setOnTouchListener(new View.OnTouchListener()
        {
            // Snapshots taken at ACTION_DOWN, so each move sets start plus total offset and does
            // not add up small steps.
            protected int startAngle = 0;
            protected int startDepth = 0;
            protected int startWindow = 0;
            // Left at 0 in this listener; it is passed to toCoordinate for both points.
            protected int lineIndex = 0;
            private float startX = 0.0f;//记录刚按下去时当前所在的X轴距离
            private float startY = 0.0F;
            private boolean dragging = false;
            public boolean onTouch(View v, MotionEvent evt)
            {
                ConnectionManager manager = ConnectionManager.getInstance((Context) null);
                ImagingController controller = (ImagingController)manager.getController();
                // With no controller, or a device without Doppler support, the touch is ignored.
                if (controller == null || !manager.getDevice().supportsDoppler())
                    return false;
                float x = 0.0f;
                float y = 0.0f;
                switch ( evt.getAction() )
                {

                    case MotionEvent.ACTION_DOWN:
                        startAngle = controller.getDynAngle();
                        startDepth = controller.getDepthValue();
                        startWindow = controller.getWindowCount();
                        startX = evt.getX();
                        startY = evt.getY();
                        dragging = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        x = evt.getX();
                        y = evt.getY();
                        ImageRenderer renderer = ImageRenderer.forKey("BM_VIEW_DSCOR");
                        // Both points are mapped through the BM renderer so that the drag distance
                        // is in image coordinates rather than screen pixels.
                        ImageRenderer.Point orig = renderer.toCoordinate(new ImageRenderer.Point(startX, startY), lineIndex);
                        ImageRenderer.Point current = renderer.toCoordinate(new ImageRenderer.Point(x, y), lineIndex);
                        // Offsets are truncated toward zero. For example, a mapped move of 12.7
                        // right and 3.4 up gives angle start + 12 and depth start - 3.
                        int dX = (int)(current.x - orig.x);
                        int dY = (int)(current.y - orig.y);
                        controller.setDynAngle(startAngle + dX);
                        controller.setDepth2(startDepth + dY);
                        break;
                    case MotionEvent.ACTION_CANCEL:
                    // This dragging belongs to the listener itself, not to the outer field used by
                    // delayedMove.
                    case MotionEvent.ACTION_UP:
                        dragging = false;
                        break;
                }
                // Returning false leaves the event to the view's own onTouchEvent. Because the
                // view was made clickable, it still claims the gesture, so MOVE and UP keep
                // arriving.
                return false;
            }
        });
    }//end setupDragListener().


    //---------------------------------------------------标尺部分-----------------------------------------------------------------
    /**
     * @param item 标尺
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void addMeasure(MeasureItem item) {
        // With no mark view there is nothing to add to.
        if(markView == null)
            return;
        else if(markView.currentAnnotation != null)
        {
            // A new item is refused while an annotation or a measure is still being created.
            Log.d("TTT","Finish Annotate Creating first.");
            return;
        }
        else if(markView.pendingAnnotation != null)
        {
        }
        if(markView.pendingMarker != null)
        {
            Log.d("TTT","Finish Measure Creating first.");
            return;
        }
        else if(item.getType() == 1)
        {
            // A finished point measure replaces the group's earlier finished marker.
            if(markView.group.hasFinishedMarker && ((PointMeasure)item).isFinished() && markView.group.getFinishedMarker() != null)
            {
                markView.group.remove(markView.group.getFinishedMarker());
                markView.group.hasFinishedMarker = false;
            }
        }
        // The group is cleared anyway, so afterwards it holds only the new item.
        markView.group.clear();
        markView.group.add(item);
        if(item.getType() == 1)
        {
            markView.pendingMarker = (PointMeasure)item;
            // Velocity per pixel: 154000 * prf over 4 * frequency (MHz scaled to Hz) *
            // cos(correctionAngle), divided by half the motion view's height. For example, prf
            // 4000, 3 MHz, 0 degrees and height 800 give 51.33 / 400, about 0.128. As the angle
            // nears 90 degrees the cosine nears zero and the scale grows very large.
            float pres = 154000.0f*pwFrame.params.prf/(4.0f*(pwFrame.params.frequency*1000000.0f)*(float)Math.cos((float)(pwFrame.params.correctionAngle/180.0f*Math.PI)))/(motionView2.getHeight()/2);
            markView.pendingMarker.setScaleX(pres);
            float resX = (float)(motionView2.getWidth()-160)/(pwFrame.params.lineData.length/128);
            // Horizontal scale: the motion view width minus 160, over lineData.length / 128
            // (integer) divided by ratio. For example, width 1160, length 128000 and ratio 2 give
            // 1000 / 500 = 2.
            float resY = (float)(motionView2.getWidth()-160)/((float)(pwFrame.params.lineData.length/128) / pwFrame.params.ratio);
            markView.pendingMarker.setScaleY(resY);
            // Both the base line and the index come from the motion view's base line; the index
            // then picks the unfinished marker's bitmaps.
            markView.pendingMarker.setBaseLineIndex(motionView2.getBaseLineIndex());
            markView.pendingMarker.setIndex(motionView2.getBaseLineIndex());
            // Finished markers use bitmap 4 for both images. Otherwise the index picks them, and
            // the second image is fetched with the flag set.
            if(markView.pendingMarker.isFinished())
            {
                Bitmap bmp = markView.getMarkBitmap(4, false);
                Bitmap dbmp = markView.getMarkBitmap(4, false);
                markView.pendingMarker.setBitmaps(bmp, dbmp);
            }
            else
            {
                Bitmap bmp = markView.getMarkBitmap(markView.pendingMarker.getIndex(), false);
                Bitmap dbmp = markView.getMarkBitmap(markView.pendingMarker.getIndex(), true);
                markView.pendingMarker.setBitmaps(bmp, dbmp);
            }
            markView.activeMarker = null;
        }
        else if(item.getType() == 2)
        {
            // An annotation becomes the current one, selected, and clears any pending annotation.
            markView.currentAnnotation = (AnnotateMark)item;
            markView.currentAnnotation.select();
            markView.pendingAnnotation = null;
        }
        markView.invalidate();
        // Clickable so the listener below, which always returns false, still receives the rest of
        // each gesture.
        markView.setClickable(true);
        markView.setOnTouchListener(new View.OnTouchListener() {
            // Touch-down height, used to tell a drag from a tap.
            float startY = 0;

            public boolean onTouch(View arg0, MotionEvent evt) {
                return handleTouch(arg0, evt);
            }//end onTouch().

            protected boolean handleTouch(View arg0, MotionEvent evt) {
                Log.d("tttt","editMeasure: " );
                float x = evt.getX();//获取点击view时x轴的距离
                float y = evt.getY();
                ImageRenderer.Point data = new ImageRenderer.Point(x, y);
                // Shifted up-left by 0.7 hitMargin so a placed point shows beside the finger; with
                // hitMargin 63 px the shift is about 44 px.
                ImageRenderer.Point dData = new ImageRenderer.Point((float) (x - hitMargin * 0.7), (float) (y - hitMargin * 0.7));

                switch (evt.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        dragging = true;
                        startY = evt.getY();
                        // With nothing left to create, the touch selects: the group is reset and
                        // hit-tested at the raw point.
                        if (markView.pendingMarker == null || markView.pendingMarker.isValid()) {
                            markView.group.reset();
                            markView.activeMarker = null;
                            MeasureItem measure = markView.group.hitTest(data);
                            if (measure != null) {
                                if (measure.getType() == 1) {
                                    markView.activeMarker = (PointMeasure) measure;//可以给activeMarker赋值
                                    // Only a hit on a point measure gets the delayed move after a
                                    // hold.
                                    delayedMove(x, y);
                                }
                            } else {
                                markView.activeMarker = null;
                            }
                        } else {
                            if (markView.pendingMarker.isFinished())// 创建完点
                            {
                                // A finished pending marker takes the raw touch point, not the
                                // shifted one.
                                markView.pendingMarker.addPoint(data);
                            } else {
                                // Points are accepted only in a band from 0.6 of the root height,
                                // where the renderer area set in onFrame ends, to the full height,
                                // both shifted by the offset. For example, root 1000 and offset 44
                                // allow y between 644 and 1044.
                                if (evt.getY() > rootView.getHeight() * 0.6f + hitMargin * 0.7f && evt.getY() < rootView.getHeight() + hitMargin * 0.7f) {
                                    markView.pendingMarker.addPoint(dData);
                                    markView.invalidate();

                                    // Once the marker is valid it stops being pending, so later
                                    // touch-downs go to hit-testing.
                                    if (markView.pendingMarker.isValid()) {
                                        markView.pendingMarker = null;
                                    }
                                    MeasureItem measure = markView.group.hitTest(dData);
                                    if (measure != null) {
                                        if (measure.getType() == 1) {
                                            markView.activeMarker = (PointMeasure) measure;//可以给activeMarker赋值
                                        }
                                    }
                                }
                            }
                        }
                        if (markView.activeMarker != null) {
                            if (markView.activeMarker.isActive()) {
                                // The clean button is placed inside the active marker's top-right
                                // corner: right edge minus 40, top plus 10.
                                cleanButton.setX((markView.activeMarker.getBounds().x + markView.activeMarker.getBounds().width - 40));
                                cleanButton.setY(markView.activeMarker.getBounds().y + 10);
                                cleanButton.setVisibility(View.VISIBLE);
                            }

                        } else {
                            cleanButton.setVisibility(View.INVISIBLE);

                        }
                        markView.invalidate();
                        // Without an active marker, the arrow buttons hide and the view stops
                        // being clickable. The exception is a finished pending marker that is not
                        // yet complete.
                        if (markView.activeMarker == null) {
                            setButtonsVisible(false);
                            if (markView.pendingMarker != null) {
                                // markView stays clickable while a finished pending marker is
                                // still incomplete, so it keeps receiving touches.
                                if (markView.pendingMarker.isFinished() && ((EditableMeasure) markView.pendingMarker).isComplete()) {
                                    markView.setClickable(false);
                                }
                            } else {
                                markView.setClickable(false);
                            }
                        } else {
                            markView.setClickable(true);
                            if (markView.activeMarker.getSelectedPoint() != null) {
                                setButtonsVisible(true);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        if (markView.activeMarker != null) {
                            if (markView.activeMarker.getSelectedPoint() != null) {
                                // Vertical movement over 10 px counts as a drag. Clearing dragging
                                // cancels the held move that delayedMove is waiting for.
                                if (Math.abs(startY - evt.getY()) > 10.f)
                                {
                                    dragging = false;
                                    // The same band as touch-down, but the lower edge is pulled in
                                    // by 10 px.
                                    if (evt.getY() > rootView.getHeight() * 0.6f + hitMargin * 0.7f &&
                                            evt.getY() < rootView.getHeight() + hitMargin * 0.7f - 10.f) {
                                        markView.activeMarker.getSelectedPoint().x = (float) (evt.getX() - hitMargin * 0.7);
                                        markView.activeMarker.getSelectedPoint().y = (float) (evt.getY() - hitMargin * 0.7);
                                        markView.invalidate();
                                    }
                                }


                            }
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Lifting outside the band adds nothing; only the flag below is cleared.
                        if (evt.getY() < rootView.getHeight() * 0.6f + hitMargin * 0.7f || evt.getY() > rootView.getHeight() + hitMargin * 0.7f) {

                        } else {
                            // A finished pending marker takes its final point from the raw lift
                            // position, is completed, and stops being pending.
                            if (markView.pendingMarker != null && markView.pendingMarker.isFinished()) {
                                ImageRenderer.Point point1 = new ImageRenderer.Point(evt.getX(), evt.getY());
                                markView.pendingMarker.addPoint(point1);
                                ((EditableMeasure) markView.pendingMarker).complete();
                                markView.pendingMarker = null;
                            }
                        }
                        // Lifting the finger, in the band or not, ends the hold that the delayed
                        // move waits for, so a quick tap leaves the point where it was.
                        dragging = false;
                        break;
                }
                return false;
            }//end handleTouch().
        });
    }//end addMeasure().

    /**
     * Set by the mark view's touch handler and read by delayedMove's runnable; separate from the
     * drag listener's own flag.
     */
    private boolean dragging = false;

    /**
     * After a 300 ms hold, moves the active marker's selected point under the offset touch
     * position, unless a move or lift came first.
     */
    private void delayedMove(final float orgX, final float orgY)
    {
        new Thread()
        {
            public void run()
            {
                super.run();
                try
                {
                    // The hold time; an interrupt only cuts the wait short and the check still
                    // runs.
                    Thread.sleep(300);
                }catch(InterruptedException ex)
                {
                    ex.printStackTrace();
                }
                // The worker thread only waits the 300 ms after the down touch. The check of the
                // dragging flag, which ACTION_MOVE and ACTION_UP clear, and the move are posted to
                // the UI thread, which also handles the touches and draws the marker.
                markView.post(new Runnable()
                {
                    public void run()
                    {
                        if(dragging && markView.activeMarker != null)
                        {
                            if (markView.activeMarker.getSelectedPoint() != null)
                            {
                                markView.activeMarker.getSelectedPoint().x = (float) (orgX - hitMargin * 0.7);
                                markView.activeMarker.getSelectedPoint().y = (float) (orgY - hitMargin * 0.7);
                                markView.postInvalidate();
                            }
                        }
                    }
                });
            }//end run().
        }.start();
    }//end delayedMove().

    @Override
    public void setMode(int mode)
    {
        // Mode 1 is live: measuring is switched off and line dragging on. Any other mode turns
        // line dragging off and leaves the mark view's clickability as it was.
        if(mode == 1)
        {
            String title = rootView.getResources().getString(R.string.live);
            modeText.setText(title);
            markView.setClickable(false);
            lineView2.setClickable(true);
        }
        else
        {
            String title = rootView.getResources().getString(R.string.freeze);
            modeText.setText(title);
            lineView2.setClickable(false);
        }
    }//end setMode().

    @Override
    protected void setButtonsVisible(boolean visible) {
        // The arrow buttons and the frame counter share one place, so showing one hides the other.
        if (visible) {
            fiveButtonsLayout.setVisibility(View.VISIBLE);
            frameText.setVisibility(View.INVISIBLE);

        }
        else {
            fiveButtonsLayout.setVisibility(View.INVISIBLE);
            frameText.setVisibility(View.VISIBLE);
            // Showing the layout does not unhide these two buttons; only hiding resets them.
            outLeftButton.setVisibility(View.INVISIBLE);
            outRightButton.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void setBaseLine(int baseLine) {
        // The motion view holds the base line; addMeasure reads it through the motion view too.
        motionView2.setBaseLineIndex(baseLine);
    }

    @Override
    public int getBaseLine() {
        return motionView2.getBaseLineIndex();
    }

    @Override
    public void onFrame(Frame frame)
    {
        viewTransform = ImageRenderer.forKey("BM_VIEW_DSCOR");
        // The drawing area is the full root width and 0.6 of its height. If setSize returns false
        // the whole frame is skipped, and the stored frame and settings stay as they were.
        if(!viewTransform.setSize(rootView.getWidth(), (int)(rootView.getHeight()*0.6f)))
            return;
        // Stored before drawing so a later addMeasure uses this frame's params.
        probe = frame.settings;
        pwFrame = (PwFrame) frame;
        imageView.setData(frame, 2, this.flipHorizontal, false);

        Matrix matrix = new Matrix();
        // Stretches the palette strip 5 times wide and 1.5 times high for the gray bar icon.
        matrix.postScale(5, 1.5f);
        Bitmap createBitmap = Bitmap.createBitmap(viewTransform.getPalette(probe),0,0,viewTransform.getPalette(probe).getWidth(),viewTransform.getPalette(probe).getHeight(),matrix,true);
        iconView.setImageBitmap(createBitmap);

        scaleView.setScale(viewTransform.getDepthScale(), false);
        // One green marker at the line value chosen by the frame params' index.
        scaleView.setMarkers(new float[]{((ImagingParams)frame.settings).data.lineValues[(((PwFrame)frame).params).index]}, Color.GREEN);
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        timeLabel.setText(df.format(frame.timestamp));
        // The gain text shows frame.columns and the depth text uses frame.rows as an index into
        // depths.
        gainLabel.setText("GN: " + frame.columns);
        zoomLabel.setText("D: " + frame.settings.imaging.depths[frame.rows]);
        enhanceLabel.setText("ENH: " + pwFrame.enhLevel);
        drLabel.setText("DR: " + pwFrame.dynamicRange);
        freqLabel.setText("F: " + ((ImagingParams)pwFrame.settings).focus.frequency + " MHz");
        pwGainLabel.setText("GN: " + pwFrame.params.gain);
        steerLabel.setText("Steer: " + pwFrame.params.lineAngle);
        // Volume is range over the depth ratio, times 1560 / 2 * 1000, rounded half up by adding
        // 0.5 before the cast. For example, range 128 and ratio 10,000,000 give 9.984, shown as
        // 10.
        float volume = (float)pwFrame.params.range/frame.settings.imaging.getRatio(frame.rows)*1560/2*1000;
        DecimalFormat df1 = new DecimalFormat("##0.0");
        int vo = (int)(volume+0.5);
        volumeLabel.setText("Volume: " + vo + "mm");
        angleLabel.setText("Angle: " + pwFrame.params.correctionAngle);
        // PRF in thousands with one decimal; for example, 4250 gives 4 and 2, shown as "PRF:
        // 4.2K". The tens are cut off, not rounded.
        int kValue = pwFrame.params.prf/1000;
        int hValue = (pwFrame.params.prf - kValue*1000)/100;
        prfLabel.setText("PRF: " + kValue + "." + hValue + "K");

        // The trace views get the frame last, after the labels are refreshed.
        lineView2.setData((PwFrame) frame, true);
        motionView2.setData((PwFrame) frame, true);
    }//end onFrame().
    //----------------------------------------------------------------------------------------------
}//end class PwExView.
