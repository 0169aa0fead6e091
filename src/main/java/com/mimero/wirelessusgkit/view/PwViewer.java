/*
 * Runs a PW scan screen that shows live frames and lets the user place point measures on them. A
 * singleton panel inflates its layout in setActivity. Each accepted frame in onFrame then redraws
 * the 2D image in the upper 60% of the view, the palette strip, the depth scale, the text labels
 * and the PW line and motion views. Dragging on the line view shifts focus settings on the scan
 * controller. addMeasure installs a mark-view touch listener that adds, selects and moves points
 * in the band below the image, and onClick handles the arrow, confirm and delete buttons. A change
 * of live state starts a FadeThread that posts up to ten alpha steps to uiHandler. setActivity
 * must run before anything else because it fills every view field, and addMeasure also needs
 * frameData from an earlier frame.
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
import android.widget.Toast;

import com.mimero.imaging.AudioFrame;
import com.mimero.imaging.ColorSource;
import com.mimero.imaging.ConnectionManager;
import com.mimero.imaging.Examination;
import com.mimero.imaging.Frame;
import com.mimero.imaging.ImageRenderer;
import com.mimero.imaging.ScanController;
import com.mimero.wirelessusgkit.R;
import com.mimero.wirelessusgkit.measure.AnnotateMark;
import com.mimero.wirelessusgkit.measure.EditableMeasure;
import com.mimero.wirelessusgkit.measure.MeasureItem;
import com.mimero.wirelessusgkit.measure.MeasureGroup;
import com.mimero.wirelessusgkit.measure.MarkerList;
import com.mimero.wirelessusgkit.measure.PointMeasure;
import com.mimero.wirelessusgkit.measure.USMarkView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;

/**
 * Also acts as the click listener for every button bound in bindButtonListeners, so all button
 * logic runs through onClick.
 */
public class PwViewer extends ScanPanel implements View.OnClickListener {
    /**
     * Created lazily by getInstance; the protected constructor keeps other classes outside the
     * package and subclasses from making a second one.
     */
    protected static PwViewer instance = null;

    USMarkView markView;
    TextView timeLabel;
    TextView gainLabel;
    TextView zoomLabel;
    TextView enhanceLabel;
    TextView drLabel;
    TextView freqLabel;
    TextView pwLabel;

    // TextView showing the PW gain settings
    TextView pwGainLabel;

    /**
     * Last accepted frame, assigned only when viewTransform.setSize returns true; it stays null
     * until then, and addMeasure reads it without a check.
     */
    private AudioFrame frameData;

    // View for PW motion vector
    private USPWMotionView motionView;

    /**
     * Ten millimetres in pixels, set in setActivity. Touch points are shifted up and left by 0.7
     * of it; at an xdpi of 254 that is 100 px, so the shift is 70 px.
     */
    protected float handleSize;
    // View for PW line
    private USPWLineView lineView;
    // PW steer label
    TextView steerLabel;
    // PW sample volume
    TextView volumeLabel;
    TextView angleLabel;
    RelativeLayout fiveButtonsLayout;
    USButton upButton;
    USButton leftButton;
    ImageButton sureButton;
    USButton rightButton;
    USButton downButton;
    USButton outLeftButton;
    USButton outRightButton;
    ImageButton cleanButton;
    /**
     * Settings of the last accepted frame, used to fetch the palette bitmap in onFrame.
     */
    private Examination scanParams;

    /**
     * Synchronized so that two threads asking at once cannot each build a panel.
     */
    public static synchronized PwViewer getInstance() {
        if (instance == null) {
            instance = new PwViewer();
        }
        return instance;

    }
    protected PwViewer() {
    }
    /**
     * Looked up again by key on every frame rather than cached from setActivity.
     */
    ImageRenderer viewTransform;
    @Override
    public void setActivity(Activity activity) {


        // Every field below is filled by lookup in the freshly inflated layout, so the listener
        // setup at the end must come after these lookups.
        this.activity = activity;
        rootView = this.activity.getLayoutInflater().inflate(R.layout.pw_viewer, null);
        scaleView = (USScaleView) rootView.findViewById(R.id.pw_scale);
        imageView = (USImageView) rootView.findViewById(R.id.pw_image);
        iconView = (ImageView)rootView.findViewById(R.id.pw_grayBars);
        motionView = (USPWMotionView) rootView.findViewById(R.id.pw_motion_image);
        lineView = (USPWLineView) rootView.findViewById(R.id.pw_lineimage);
        timeLabel =(TextView) rootView.findViewById(R.id.pw_timelabel);
        gainLabel =(TextView)rootView.findViewById(R.id.pw_gainlabel);
        zoomLabel = (TextView)rootView.findViewById(R.id.pw_zoomlabel);
        toolbarContainer = (LinearLayout) rootView.findViewById(R.id.pw_patient_view);
        enhanceLabel = (TextView) rootView.findViewById(R.id.pw_enhance_enh);
        drLabel = (TextView)rootView.findViewById(R.id.pw_enhance_dr);
        freqLabel = (TextView)rootView.findViewById(R.id.pw_enhance_f);
        pwLabel =(TextView) rootView.findViewById(R.id.pw_pwlabel);
        pwGainLabel = (TextView)rootView.findViewById(R.id.pw_pwgainlabel);
        steerLabel = (TextView)rootView.findViewById(R.id.pw_steer);
        volumeLabel = (TextView) rootView.findViewById(R.id.pw_volume);
        angleLabel = (TextView)rootView.findViewById(R.id.pw_angle);
        modeText =(TextView) rootView.findViewById(R.id.pw_livelabel);
        frameText = (TextView)rootView.findViewById(R.id.pw_countlabel);
        controlBar = (LinearLayout)rootView.findViewById(R.id.pw_information);

        markView = (USMarkView)rootView.findViewById(R.id.pw_measure);
        fiveButtonsLayout = (RelativeLayout) rootView.findViewById(R.id.pw_fivebuttons_layout);
        upButton = (USButton)rootView.findViewById(R.id.pw_btn_up);
        leftButton = (USButton)rootView.findViewById(R.id.pw_btn_left);
        sureButton = (ImageButton)rootView.findViewById(R.id.pw_btn_sure);
        rightButton = (USButton)rootView.findViewById(R.id.pw_btn_right);
        downButton = (USButton)rootView.findViewById(R.id.pw_btn_down);
        outLeftButton = (USButton)rootView.findViewById(R.id.pw_btn_out_left);
        outRightButton = (USButton)rootView.findViewById(R.id.pw_btn_out_right);
        cleanButton = (ImageButton) rootView.findViewById(R.id.pw_clean);
        // applyDimension with COMPLEX_UNIT_MM converts millimetres using the display's xdpi, so
        // the handle keeps one physical size across screens.
        handleSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10, activity.getResources().getDisplayMetrics());

        setupDragListener();

        bindButtonListeners();
    }

    @Override
    public void onFrame(Frame frame) {
        // When setSize returns false the whole frame is skipped, and the image, scale and labels
        // keep their previous contents.
        viewTransform = ImageRenderer.forKey("BM_VIEW_DSCOR");
        // The 2D image takes the upper 60% of the view
        if (viewTransform.setSize(rootView.getWidth(), (int) (rootView.getHeight() * 0.6f))) {
            scanParams = frame.settings;
            frameData = (AudioFrame) frame;
            // Update the imageView
            imageView.setData(frame, 2,  flipHorizontal, false);

            // Stretches the palette five times wider and 1.5 times taller with filtering; a 20 by
            // 256 palette becomes 100 by 384.
            Matrix m = new Matrix();
            m.postScale(5,1.5f); //长和宽放大缩小的比例
            Bitmap resizeBmp = Bitmap.createBitmap(viewTransform.getPalette(scanParams),0,0,viewTransform.getPalette(scanParams).getWidth(),viewTransform.getPalette(scanParams).getHeight(),m,true);
            iconView.setImageBitmap(resizeBmp);
            // Update the scale
            scaleView.setScale(viewTransform.getDepthScale(), false);
            // One marker at the depth stop chosen by the frame's scaleIndex, drawn in opaque green
            // (ARGB 0xff00ff00).
            float[] paletteMark = new float[1];

            paletteMark[0] = ((ColorSource)frame.settings).pwParams.depthStops[frameData.params.scaleIndex];
            scaleView.setMarkers(paletteMark,0xff00ff00);

            // A new formatter per frame; format accepts the timestamp as a Date or a Number of
            // milliseconds.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            timeLabel.setText(sdf.format(frame.timestamp));
            // The gain label shows frame.columns, and the depth label indexes the depth table with
            // frame.rows.
            gainLabel.setText("GN: " + frame.columns);
            zoomLabel.setText("D: " + frame.settings.imaging.depths[frame.rows]);
            enhanceLabel.setText("ENH: "+frameData.enhLevel);
            drLabel.setText("DR: "+frameData.dynamicRange);
            freqLabel.setText("F: "+((ColorSource)frameData.settings).focus.frequency+" MHz");
            pwGainLabel.setText("GN: "+frameData.params.gain);
            steerLabel.setText("Steer: "+frameData.params.lineAngle);

            // Worked example: gateLength 8 and a ratio of 4,000,000 give 8 / 4e6 * 1560 / 2 * 1000
            // = 1.56.
            float sampleVolumeWidth = frameData.params.gateLength / frame.settings.imaging.getRatio(frame.rows) * 1560.0f / 2 * 1000;
            DecimalFormat df = new DecimalFormat("##0.0");
            // Adding 0.5 before the int cast rounds non-negative values to the nearest whole
            // number, so 1.56 is shown as "Volume: 2mm".
            volumeLabel.setText("Volume: "+(int)(sampleVolumeWidth+0.5)+"mm");
            angleLabel.setText("Angle: "+frameData.params.correctionAngle);
            // Set the PW data
            lineView.setData((AudioFrame) frame,true);
            motionView.setData((AudioFrame) frame,true);
        }
    }

    @Override
    protected void onLiveChanged(boolean live) {
        // The base class handles the mode change first; then the labels fade in when going live
        // and fade out when frozen.
        super.onLiveChanged(live);

        startFade(live);

    }

    /**
     * The fade currently running, or null before the first change; each call to startFade replaces
     * it.
     */
    protected FadeThread fadeThread = null;

    /**
     * The previous thread is stopped before a new one starts, so two fades never keep posting
     * steps with opposite directions. The two branches differ only in the direction passed to
     * setFadeIn.
     */
    protected void startFade(boolean live) {
        if (live) {
            if (fadeThread != null) {
                fadeThread.stopFade();
            }
            fadeThread = new FadeThread();
            fadeThread.setFadeIn(true);
            fadeThread.start();
        } else {
            if (fadeThread != null) {
                fadeThread.stopFade();
            }
            fadeThread = new FadeThread();
            fadeThread.setFadeIn(false);
            fadeThread.start();
        }
    }

    /**
     * alpha is a step from 0 to 10 and becomes 255 * alpha / 10 in integer arithmetic: 3 gives 76,
     * 10 gives 255 and 0 gives 0.
     */
    protected void setTextAlpha(int alpha) {
        int temp = 255*alpha;
        temp = temp/10;
        timeLabel.setTextColor(Color.argb((int)temp, 255, 255, 255));
        gainLabel.setTextColor(Color.argb((int)temp, 255, 255, 255));
        zoomLabel.setTextColor(Color.argb((int)temp, 255, 255, 255));
        enhanceLabel.setTextColor(Color.argb((int)temp, 255, 255, 255));
        drLabel.setTextColor(Color.argb((int)temp, 255, 255, 255));
        freqLabel.setTextColor(Color.argb((int)temp, 255, 255, 255));
        pwLabel.setTextColor(Color.argb((int)temp, 255, 255, 255));
        pwGainLabel.setTextColor(Color.argb((int)temp, 255, 255, 255));
        steerLabel.setTextColor(Color.argb((int)temp, 255, 255, 255));
        volumeLabel.setTextColor(Color.argb((int)temp, 255, 255, 255));
        angleLabel.setTextColor(Color.argb((int)temp, 255, 255, 255));



        // The patient labels follow the fade only in live mode; otherwise they are set fully
        // transparent whatever step arrives. Whether the id label is found decides whether the
        // other three are updated.
        if (toolbarContainer != null) {
            if (liveMode) {
                TextView tmp = toolbarContainer.findViewById(R.id.patient_id_label);
                if (tmp != null) {

                    tmp.setTextColor(Color.argb((int) temp, 255, 255, 255));
                    ((TextView) toolbarContainer.findViewById(R.id.patient_name_label)).setTextColor(Color.argb((int) temp, 255, 255, 255));
                    ((TextView) toolbarContainer.findViewById(R.id.patient_sex_label)).setTextColor(Color.argb((int) temp, 255, 255, 255));
                    ((TextView) toolbarContainer.findViewById(R.id.patient_age_label)).setTextColor(Color.argb((int) temp, 255, 255, 255));
                }

            }else{
                TextView tmp = toolbarContainer.findViewById(R.id.patient_id_label);
                if (tmp != null) {
                    tmp.setTextColor(Color.argb(0, 255, 255, 255));
                    ((TextView) toolbarContainer.findViewById(R.id.patient_name_label)).setTextColor(Color.argb(0, 255, 255, 255));
                    ((TextView) toolbarContainer.findViewById(R.id.patient_sex_label)).setTextColor(Color.argb(0, 255, 255, 255));
                    ((TextView) toolbarContainer.findViewById(R.id.patient_age_label)).setTextColor(Color.argb(0, 255, 255, 255));
                }

            }
        }
    }

    /**
     * Dragging on the line view moves the focus depth and focus range start by the drag distance
     * in image coordinates. The controller's values are captured on ACTION_DOWN, and each move
     * applies the total offset from the down point, so offsets do not pile up across move events.
     * The listener returns false, and it is setClickable(true) that makes the view claim the
     * gesture so later move events still arrive.
     */
    @SuppressLint("ClickableViewAccessibility")
    protected void setupDragListener() {

        lineView.setClickable(true);
        lineView.setOnTouchListener(new View.OnTouchListener() {
            // Values held from ACTION_DOWN so that every move is measured against the same
            // starting state.
            protected int startLeft, startTop, startWidth, scale;
            private float downX, downY;
            private boolean dragging = false;
            @Override
            public boolean onTouch(View v, MotionEvent event) {


                ConnectionManager cm = ConnectionManager.getInstance((Context) null);

                ScanController scan = (ScanController) cm.getController();
                // Touches do nothing while there is no scan controller or the device does not
                // support color flow.
                if (scan == null) {
                    return false;
                }

                if (!cm.getDevice().supportsColorFlow())
                    return false;
                switch(event.getAction()){
                    case MotionEvent.ACTION_DOWN:
                        startLeft = scan.getFocusDepth();
                        startTop = scan.getFocusStart();
                        startWidth = scan.getFocusWidth();

                        downX = event.getX();
                        downY = event.getY();
                        dragging = true;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        float x = event.getX();
                        float y = event.getY();

                        ImageRenderer transform = ImageRenderer.forKey("BM_VIEW_DSCOR");
                        ImageRenderer.Point pt1 = transform.toCoordinate(new ImageRenderer.Point(downX, downY), scale);
                        ImageRenderer.Point pt2 = transform.toCoordinate(new ImageRenderer.Point(x, y), scale);

                        // The casts truncate toward zero. A move from image x 100 to 112 gives dx
                        // 12, so a focus depth of 50 becomes 62. The focus width stays as
                        // captured.
                        int dx = (int) (pt2.x - pt1.x);
                        int dy = (int) (pt2.y - pt1.y);

                        scan.setFocusDepth(startLeft + dx);
                        scan.setFocusRange(startTop + dy, startWidth);
                        break;
                    case MotionEvent.ACTION_UP:
                        dragging = false;

                        break;
                    case MotionEvent.ACTION_CANCEL:
                        dragging = false;
                        break;
                }
                return false;
            }
        });
    }


    /**
     * In mode 1 the line view takes drags and the mark view does not. In any other mode the line
     * view is not clickable, so it does not keep the gesture after ACTION_DOWN and no move event
     * reaches the drag listener.
     */
    @Override
    public void setMode(int mode){
        super.setMode(mode);
        if (mode == 1) {
            markView.setClickable(false);
            lineView.setClickable(true);
        }else{
            lineView.setClickable(false);


        }
    }

    /**
     * True from ACTION_DOWN on the mark view until the finger lifts or drags more than 10 px
     * vertically; delayedMove checks it on the UI thread.
     */
    private boolean editing = false;
    /**
     * Refuses a new item while an annotation or a marker is still being created, caps type 1 items
     * at four, adds the item to a reset group, and for a type 1 item derives its scales from the
     * last frame and the motion view size. It then installs a new touch listener on the mark view,
     * which replaces any listener from an earlier call.
     */
    @SuppressLint("ClickableViewAccessibility")
    public void addMeasure(MeasureItem item) {

        if (markView == null)
            return;


        if (markView.currentAnnotation != null) {
            Log.d("TTT", "Finish Annotate Creating first.");
            return;
        } else if  (markView.pendingAnnotation != null) {
        }

        if (markView.pendingMarker != null) {
            Log.d("TTT", "Finish Measure Creating first.");
            return;
        }

        // With four type 1 items already in the group, a fifth is refused and a toast is shown.
        if (item.getType() == 1) {
            if (markView.group.countByType(1) >= 4) {
                Log.d("TTT", "Too much Measuring.");
                Toast.makeText(activity,activity.getString(R.string.measure_max),Toast.LENGTH_LONG).show();
                return;
            }
        }

        if (item.getType() == 1) {
            // A new finished point measure replaces the earlier finished marker rather than
            // joining it.
            if (markView.group.hasFinishedMarker && ((PointMeasure) item).isFinished() && markView.group.getFinishedMarker() != null) {
                markView.group.remove(markView.group.getFinishedMarker());
                markView.group.hasFinishedMarker = false;
            }
        }

        markView.group.reset();
        markView.group.add(item);
        if (item.getType() == 1) {
            markView.pendingMarker = (PointMeasure) item;
            // Worked example: paramA 2, gainStep 5 and a correction angle of 60 degrees (cosine
            // 0.5) give paramB 308000 and paramC 1e7. With a height of 400, factor is 0.0308 / 200
            // = 0.000154. Note that height/2 is integer division. As the angle nears 90 degrees
            // the cosine nears zero and the factor grows very large.
            int index = frameData.rows;
            float paramA = ((ColorSource)frameData.settings).pwParams.rateSteps[index];
            float paramB = 154000* paramA;
            float paramC = 4 * (((ColorSource)frameData.settings).pwParams.gainStep*1000000f) * (float)Math.cos((float)(frameData.params.correctionAngle/180.0f*Math.PI));
            int height = motionView.getHeight();
            float factor = paramB/paramC/(height/2);
            markView.pendingMarker.setScaleX(factor);
            // samples.length/128 is integer division done before the float conversion. With 1024
            // samples, a width of 960 and paramA 2, axisUnits is 8 and axisWidth is 800, so
            // factor2Y = 800 / (8 / 0.125) = 12.5. Fewer than 128 samples make axisUnits 0 and
            // factor2Y infinite.
            float axisWidth = motionView.getWidth()-160;
            float axisUnits = frameData.params.samples.length/128;
            float axisLineWidth = axisWidth/axisUnits;//basis length
            float factor2Y = axisWidth/(axisUnits/(paramA*0.0625f));
            markView.pendingMarker.setScaleY(factor2Y);
            markView.pendingMarker.setBaseLineIndex(motionView.getBaseLineIndex());
            markView.pendingMarker.setHighlighted(markerHighlight);
            // A finished marker uses bitmap 4 for both its plain and selected looks; any other
            // marker uses its own index, with a distinct selected bitmap.
            if (markView.pendingMarker.isFinished()) {
                Bitmap bitmap = markView.getMarkBitmap(4,false);
                Bitmap selectBitmap = markView.getMarkBitmap(4,false);
                markView.pendingMarker.setBitmaps(bitmap, selectBitmap);
            } else {
                Bitmap bitmap = markView.getMarkBitmap(markView.pendingMarker.getIndex(), false);
                Bitmap selectBitmap = markView.getMarkBitmap(markView.pendingMarker.getIndex(),true);
                markView.pendingMarker.setBitmaps(bitmap, selectBitmap);
            }
            // Clears any selection so that the new pending marker is the only item the touch
            // handler works on.
            markView.activeMarker = null;
        } else if (item.getType() == 2) {
            // An annotation becomes the current one and is selected at once, which blocks further
            // addMeasure calls until it is finished.
            markView.currentAnnotation = (AnnotateMark) item;

            markView.currentAnnotation.select();
            markView.pendingAnnotation = null;
        }

        markView.invalidate();
        markView.setClickable(true);


        markView.setOnTouchListener(new View.OnTouchListener() {

            float downY;
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return handleTouch(v, event);
            }

            // Return value is false on every path, so whether move and up events keep arriving
            // depends on the mark view being clickable. That is why the clickable state is updated
            // at the end of ACTION_DOWN.
            protected boolean handleTouch(View v, MotionEvent event) {
                Log.d("tttt", "editMeasure: ");
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        float x = event.getX(), y = event.getY();
                        ImageRenderer.Point pt = new ImageRenderer.Point(x, y);
                        // The point placed by this touch lands 0.7 handleSize up and left of the
                        // finger, 70 px each way with a 100 px handle.
                        ImageRenderer.Point actionPoint = new ImageRenderer.Point((float)(x - handleSize*0.7), (float)(y - handleSize*0.7));
                        editing = true;
                        downY = event.getY();
                        // With no pending marker, or one that is already valid, a down touch
                        // selects instead of adding. It hit-tests the group and, for a point
                        // measure, schedules the delayed jump of its selected point to the finger.
                        if (markView.pendingMarker == null || markView.pendingMarker.isValid()) {
                            markView.group.reset();
                            markView.activeMarker = null;
                            MeasureItem m = markView.group.hitTest(pt);
                            if (m != null) {
                                if (m.getType() == 1) {
                                    markView.activeMarker = (PointMeasure) m;
                                    delayedMove(x, y);
                                }
                            } else {
                                markView.activeMarker = null;
                            }
                        } else {
                            // A finished pending marker takes the raw touch point anywhere. Any
                            // other pending marker only takes the shifted point inside the band
                            // from 60% of the height plus 0.7 handleSize to the full height plus
                            // 0.7 handleSize; with a height of 1000 and a 100 px handle that is y
                            // from 670 to 1070.
                            if (markView.pendingMarker.isFinished()) {
                                markView.pendingMarker.addPoint(pt);
                            } else if (event.getY() > rootView.getHeight()*0.6f + handleSize*0.7f && event.getY() < rootView.getHeight() + handleSize*0.7f) {
                                markView.pendingMarker.addPoint(actionPoint);
                                markView.invalidate();

                                // Once the pending marker has enough points to be valid it is
                                // released, and later touches go through the selection branch
                                // above.
                                if (markView.pendingMarker.isValid()) {
                                    markView.pendingMarker = null;
                                }

                                MeasureItem m = markView.group.hitTest(actionPoint);
                                if (m != null) {
                                    if (m.getType() == 1) {
                                        markView.activeMarker = (PointMeasure) m;
                                    }
                                }

                            }
                        }
                        // The delete button is placed near the top-right corner of the active
                        // marker's bounds, 40 px in from the right edge and 10 px down.
                        if (markView.activeMarker != null) {
                            if (markView.activeMarker.isActive()) {
                                cleanButton.setX(markView.activeMarker.getBounds().x + (float) markView.activeMarker.getBounds().width -40);
                                cleanButton.setY(markView.activeMarker.getBounds().y + 10);
                                cleanButton.setVisibility(View.VISIBLE);
                            }
                        } else {
                            cleanButton.setVisibility(View.INVISIBLE);
                        }


                        markView.invalidate();



                        // With nothing selected the view stops being clickable, so the rest of the
                        // gesture is not delivered. The exception is a finished pending marker
                        // that is not yet complete: the view stays clickable so that ACTION_UP can
                        // add its closing point.
                        if (markView.activeMarker == null) {

                            setButtonsVisible(false);
                            if (markView.pendingMarker != null) {
                                if (markView.pendingMarker.isFinished() && ((EditableMeasure)markView.pendingMarker).isComplete())
                                    markView.setClickable(false);
                            } else {
                                markView.setClickable(false);
                            }
                        } else {
                            markView.setClickable(true);

                            if (markView.activeMarker.getSelectedPoint() != null) {
                                setButtonsVisible(true);
                            }
                        }
                    }
                    break;
                    // Lifting outside the band adds nothing. Lifting inside it completes a
                    // finished pending marker with the lift point, unshifted, and releases it.
                    case MotionEvent.ACTION_UP:

                        if ((event.getY() < rootView.getHeight()*0.6f + handleSize*0.7f) || (event.getY() > rootView.getHeight() + handleSize*0.7f)) {

                        } else if (markView.pendingMarker != null && markView.pendingMarker.isFinished()) {
                            ImageRenderer.Point pt = new ImageRenderer.Point(event.getX(), event.getY());
                            markView.pendingMarker.addPoint(pt);
                            ((EditableMeasure)markView.pendingMarker).complete();
                            markView.pendingMarker = null;
                        }
                        // Lifting the finger, in the band or not, ends the hold that the delayed
                        // move waits for, so a quick tap leaves the point where it was.
                        editing = false;

                        break;

                    // Only vertical travel is measured. Once it exceeds 10 px the delayed jump is
                    // cancelled and the selected point follows the finger with the same 0.7
                    // handleSize shift. Here the band's lower edge is 10 px tighter than on down.
                    case MotionEvent.ACTION_MOVE:
                        if (markView.activeMarker != null && markView.activeMarker.getSelectedPoint() != null) {

                            if (Math.abs(downY - event.getY()) > 10) {
                                editing = false;
                                if (event.getY() > rootView.getHeight()*0.6f + handleSize*0.7f && event.getY() < rootView.getHeight() + handleSize*0.7f - 10.0f) {
                                    markView.activeMarker.getSelectedPoint().x = (float)(event.getX() - handleSize*0.7);
                                    markView.activeMarker.getSelectedPoint().y = (float)(event.getY() - handleSize*0.7);
                                    markView.invalidate();
                                }
                            }
                        }
                        break;

                    default:
                }
                return false;
            }

        });
    }

    /**
     * Pins the measure result labels to a 180 by 60 dp box at the right edge of the view, 80 px
     * below the toolbar's top on screen. Then it hands the group to the mark view and hides the
     * edit buttons. On a display with density 3 the box is 540 px wide.
     */
    @Override
    public void onMeasureResult(MeasureGroup group) {
        int[] location = new int[2];
        toolbarContainer.getLocationOnScreen(location);
        int width = rootView.getWidth();
        int height = rootView.getHeight();
        float boundWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180, activity.getResources().getDisplayMetrics());
        float boundHeight = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,60,activity.getResources().getDisplayMetrics());
        MarkerList.setLabelBounds(new PointMeasure.Bounds(width-boundWidth,location[1]+80,boundWidth,boundHeight));
        markView.setGroup(group);

        // Deselect the display

        setButtonsVisible(false);
        cleanButton.setVisibility(View.INVISIBLE);

    }

    private void delayedMove(float x, float y) {
        // After 300 ms the selected point jumps under the finger, but only while editing is still
        // true, meaning the finger is down and no drag has started. The thread only waits: the
        // check and the move are posted to the UI thread, which handles the touches and draws.
        new Thread() {
            @Override
            public void run() {
                super.run();
                try {
                    // An interrupt only cuts the wait short; the posted check still runs and still
                    // requires editing to be true.
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                markView.post(new Runnable() {
                    @Override
                    public void run() {
                        if (editing && markView.activeMarker != null && markView.activeMarker.getSelectedPoint() != null) {
                            markView.activeMarker.getSelectedPoint().x = (float)(x - handleSize*0.7);
                            markView.activeMarker.getSelectedPoint().y = (float)(y - handleSize*0.7);
                            markView.postInvalidate();
                        }
                    }
                });
            }
        }.start();
    }

    /**
     * All eight buttons share this panel's onClick, which tells them apart by view id.
     */
    protected void bindButtonListeners() {
        upButton.setOnClickListener(this);
        leftButton.setOnClickListener(this);
        sureButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        downButton.setOnClickListener(this);
        cleanButton.setOnClickListener(this);
        outLeftButton.setOnClickListener(this);
        outRightButton.setOnClickListener(this);
    }

    /**
     * The button pad and the frame counter take turns on screen. Hiding also hides the two outer
     * buttons, while showing leaves those two as they were.
     */
    protected void setButtonsVisible(boolean visible) {
        if (visible) {
            fiveButtonsLayout.setVisibility(View.VISIBLE);
            frameText.setVisibility(View.INVISIBLE);
        } else {
            fiveButtonsLayout.setVisibility(View.INVISIBLE);
            frameText.setVisibility(View.VISIBLE);
            outLeftButton.setVisibility(View.INVISIBLE);
            outRightButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Built during field initialisation with the no-argument Handler constructor, so it is bound
     * to the looper of the thread that created the panel, and setTextAlpha runs there.
     */
    @SuppressLint("HandlerLeak")
    protected Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // fade step posted by FadeThread
                case 20004:
                    setTextAlpha((Integer)msg.obj);
                    break;
            }
        }
    };

    @Override
    public boolean isEditable() {
        return true;
    }

    /**
     * Each handler acts only on the mark view's active marker, and delete falls back to the
     * pending annotation. With nothing selected, a click changes nothing.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.pw_btn_up || id == R.id.pw_ex_btn_up) {
            // An arrow moves the selected point only, and does nothing while none is selected. The
            // nudges are 2 px, held within 10 px of the image band
            // above and within fixed margins from the other edges.
            if (markView.activeMarker != null && markView.activeMarker.getSelectedPoint() != null && markView.activeMarker.getSelectedPoint().y> markView.getHeight()*0.6f - 10.0f) {
                PointMeasure.MarkPoint pt = markView.activeMarker.getSelectedPoint();
                if (pt != null) {
                    pt.y -= 2.0f;
                    markView.invalidate();
                }
            }
        } else if (id == R.id.pw_btn_left || id == R.id.pw_ex_btn_left) {
            // Left nudges stop once x is at or below 10 px from the left edge.
            if (markView.activeMarker != null && markView.activeMarker.getSelectedPoint() != null && markView.activeMarker.getSelectedPoint().x> 10.0f) {
                PointMeasure.MarkPoint pt = markView.activeMarker.getSelectedPoint();
                if (pt != null) {
                    pt.x -= 2.0f;
                    markView.invalidate();
                }
            }
        } else if (id == R.id.pw_btn_sure || id == R.id.pw_ex_btn_sure) {
            // Confirm resets the active marker, clears the selection and hides the button pad.
            if (markView.activeMarker != null) {
                markView.activeMarker.reset();
                markView.activeMarker = null;
                setButtonsVisible(false);
                markView.invalidate();
            }
        } else if (id == R.id.pw_btn_right || id == R.id.pw_ex_btn_right) {
            // Right nudges stop within 200 px of the mark view's right edge.
            if (markView.activeMarker != null && markView.activeMarker.getSelectedPoint() != null && markView.activeMarker.getSelectedPoint().x <markView.getWidth() - 200) {
                PointMeasure.MarkPoint pt = markView.activeMarker.getSelectedPoint();
                if (pt != null) {
                    pt.x += 2.0f;
                    markView.invalidate();
                }
            }
        } else if (id == R.id.pw_btn_down || id == R.id.pw_ex_btn_down) {
            // Down nudges stop within 60 px of the mark view's bottom edge.
            if (markView.activeMarker != null&& markView.activeMarker.getSelectedPoint() != null && markView.activeMarker.getSelectedPoint().y<markView.getHeight() - 60) {
                PointMeasure.MarkPoint pt = markView.activeMarker.getSelectedPoint();
                if (pt != null) {
                    pt.y += 2.0f;
                    markView.invalidate();
                }
            }
        } else if (id == R.id.pw_clean || id == R.id.pw_ex_clean) {
            // Delete removes the active marker and hides the pad. With no active marker it removes
            // the pending annotation instead, and the pad is left as it is.
            if (markView.activeMarker != null) {
                markView.group.remove(markView.activeMarker);
                cleanButton.setVisibility(View.INVISIBLE);
                markView.invalidate();
                fiveButtonsLayout.setVisibility(View.INVISIBLE);
            } else if (markView.pendingAnnotation != null) {
                markView.group.remove(markView.pendingAnnotation);
                cleanButton.setVisibility(View.INVISIBLE);
                markView.invalidate();
            }
        }
    }

    /**
     * When the group is null nothing happens, and the button pad also stays as it is.
     */
    public void clearMeasure() {
        if (markView.group != null) {
            markView.group.clear();
            markView.invalidate();
            markView.group.hasFinishedMarker = false;
            fiveButtonsLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * addMeasure copies this index into each new point measure as an int, so markers created
     * earlier keep the index they were given.
     */
    public void setBaseLine(final  int index){

        motionView.setBaseLineIndex(index);
    }
    public int getBaseLine() {
        return motionView.getBaseLineIndex();
    }


    /**
     * Posts up to ten steps 100 ms apart, about one second in all. A fade-in sends 1 through 10
     * and a fade-out sends 9 down to 0, so the third fade-out step sets alpha 178.
     */
    protected class FadeThread extends Thread {
        /**
         * Set before start(), and start() makes the value visible to the new thread.
         */
        boolean fadeIn = false;
        /**
         * running is written from another thread, so it is volatile and the stop request is
         * seen at once.
         */
        volatile boolean running = true;

        public void setFadeIn(boolean fadeIn) {
            this.fadeIn = fadeIn;
        }

        public void stopFade() {
            running = false;
        }

        @Override
        public void run() {
            int count = 0;

            while (running && count < 10) {
                try {
                    sleep(100);

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                ++count;


                // Checked again after the sleep so that a fade stopped mid-wait posts no further
                // step.
                if (running) {
                    Message m = new Message();
                    // fade step, handled by uiHandler
                    m.what = 20004;
                    if (fadeIn) {
                        m.obj = count;
                    } else {
                        m.obj = 10 - count;
                    }
                    uiHandler.sendMessage(m);
                }

            }
        }
    }
}
