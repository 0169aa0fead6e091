/*
 * Shows the color-flow and power-Doppler (PDI) panel: it renders each color or PDI frame over the
 * base image, outlines its sample box and labels its settings. A drag on the root view moves or
 * resizes that box through the device controller. updateScale runs first, since it assigns the
 * renderer that showColorFrame and showPdiFrame need. The expanded flag decides whether a drag
 * shifts the box or stretches it. Only one of colorFrame and pdiFrame is set after each display,
 * matching the frame type last shown.
 */
package com.mimero.wirelessusgkit.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mimero.imaging.ConnectionManager;
import com.mimero.imaging.ColorFrame;
import com.mimero.imaging.Frame;
import com.mimero.imaging.ImageRenderer;
import com.mimero.imaging.ImageRenderer.Point;
import com.mimero.wirelessusgkit.R;
import com.mimero.wirelessusgkit.measure.USMarkView;

import java.math.RoundingMode;
import java.text.DecimalFormat;

public class ColorModeView extends EnhanceViewer {

    protected boolean expanded = false;

    /**
     * Also passes the new state to the color view; setupTouch reads the same flag to choose
     * between moving and resizing.
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
        colorView.setSizeState(this.expanded);
    }

    public boolean isExpanded() {
        return expanded;
    }

    protected static ColorModeView instance3 = null;

    TextView topLabel;
    TextView bottomLabel;
    ImageView colorBar;

    /**
     * Lazily creates one shared instance; synchronized so that concurrent callers cannot create
     * two.
     */
    public static synchronized ColorModeView getInstance3() {
        if (instance3 == null) {
            instance3 = new ColorModeView();
        }
        return instance3;
    }

    protected ColorModeView() {}

    USColorView colorView;

    float xStart;
    float xEnd;
    float yStart;
    float yEnd;

    com.mimero.imaging.ImagingParams currentFrame;
    com.mimero.imaging.ArrayFrame colorFrame;
    TextView gainLabel2,  steerLabel,  modeLabel,  prfLabel,  wfLabel;
    ColorFrame pdiFrame;
    ImageRenderer renderer;

    @Override
    public void setActivity(Activity activity) {
        // Sets the activity field directly and inflates the color layout, whose view ids all
        // fields below depend on.
        this.activity = activity;
        rootView = activity.getLayoutInflater().inflate(R.layout.color_ex_viewer, null);
        imageView = (USImageView) rootView.findViewById(R.id.color_ex_image);
        scaleView = (USScaleView) rootView.findViewById(R.id.color_ex_scale);
        iconView = (ImageView) rootView.findViewById(R.id.color_ex_grayBars);
        colorView = (USColorView) rootView.findViewById(R.id.color_ex_color_ex_image);
        markView = (USMarkView) rootView.findViewById(R.id.color_ex_mark_view);
        timeLabel = (TextView) rootView.findViewById(R.id.color_ex_timelabel);
        gainLabel = (TextView) rootView.findViewById(R.id.color_ex_gainlabel);
        zoomLabel = (TextView) rootView.findViewById(R.id.color_ex_zoomlabel);
        modeText = (TextView) rootView.findViewById(R.id.color_ex_live_label);

        toolbarContainer = (LinearLayout) rootView.findViewById(R.id.color_ex_patient_view);

        enhLabel = (TextView) rootView.findViewById(R.id.color_ex_enh);
        drLabel = (TextView) rootView.findViewById(R.id.color_ex_dr);
        frequencyLabel = (TextView) rootView.findViewById(R.id.color_ex_f);

        gainLabel2 = (TextView) rootView.findViewById(R.id.color_ex_gain);
        steerLabel = (TextView) rootView.findViewById(R.id.color_ex_steer);
        modeLabel = (TextView) rootView.findViewById(R.id.color_ex_);

        modeText = (TextView) rootView.findViewById(R.id.color_ex_live_label);
        frameText = (TextView) rootView.findViewById(R.id.color_ex_count_label);

        prfLabel = (TextView) rootView.findViewById(R.id.color_ex_prf);
        wfLabel = (TextView) rootView.findViewById(R.id.color_ex_wf);

        colorBar = (ImageView) rootView.findViewById(R.id.color_ex_colorbar);
        topLabel = (TextView) rootView.findViewById(R.id.colorbar_top_label);
        bottomLabel = (TextView) rootView.findViewById(R.id.colorbar_bottom_label);

        controlBar = (LinearLayout) rootView.findViewById(R.id.color_ex_information);

        fiveButtonsLayout = (RelativeLayout) rootView.findViewById(R.id.color_ex_fivebuttons_layout);
        upButton = (USButton) rootView.findViewById(R.id.color_ex_btn_up);
        leftButton = (USButton) rootView.findViewById(R.id.color_ex_btn_left);
        sureButton = (ImageButton)rootView.findViewById(R.id.color_ex_btn_sure);
        rightButton = (USButton) rootView.findViewById(R.id.color_ex_btn_right);
        downButton = (USButton) rootView.findViewById(R.id.color_ex_btn_down);
        outLeftButton = (USButton) rootView.findViewById(R.id.color_ex_btn_out_left);
        outRightButton = (USButton) rootView.findViewById(R.id.color_ex_btn_out_right);
        cleanButton = (ImageButton)rootView.findViewById(R.id.color_ex_clean);


        annotateEdit =(EditText) rootView.findViewById(R.id.color_ex_annote_editext);



        // Converts 10 millimetres to pixels for the current display.
        dipScale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM,
                10, activity.getResources().getDisplayMetrics());

        // Called last, because both need the buttons, rootView and activity above already set.
        bindButtons();
        setupTouch();
    }



    /**
     * Computes the peak value shown at the two color-bar ends from the frame's PRF and transmit
     * frequency, with frequency taken as MHz and scaled to Hz. The bottom label is the same value
     * negated.
     */
    private void updateColorScale(com.mimero.imaging.ArrayFrame frame) {
        float prfMax = 154000.0f * frame.params.prf / (4.0f * (frame.params.frequency * 1E06f) * (float) Math.cos(1.0471976f)) / 4.0f;
        final DecimalFormat formatter = new DecimalFormat("##0.0");
        // RoundingMode.DOWN cuts toward zero for both signs: 1.26 + 0.05 = 1.31 shows as "1.3" on
        // top and "-1.3" at the bottom.
        formatter.setRoundingMode(RoundingMode.DOWN);
        // Adding 0.05 before cutting to one decimal makes the label round up on .x5 boundaries.
        prfMax += 0.05f;
        String prfString = formatter.format(prfMax);
        topLabel.setText("" + prfString);
        bottomLabel.setText("" + formatter.format(-prfMax));
    }

    /**
     * Displays a color-flow frame and clears pdiFrame. Uses the renderer assigned in updateScale,
     * so updateScale must have run first.
     */
    private void showColorFrame(com.mimero.imaging.ArrayFrame frame) {
        this.colorFrame = frame;
        this.pdiFrame = null;
        currentFrame = (com.mimero.imaging.ImagingParams) frame.settings;
        Bitmap img = renderer.render(frame);
        colorView.setImage(img, renderer.getScale(), renderer.getScale());
        topLabel.setVisibility(View.VISIBLE);
        bottomLabel.setVisibility(View.VISIBLE);


        Matrix m2 = new Matrix();
        // Stretches the color map 15 times wide and 1.5 times tall for the color bar.
        m2.postScale(15, 1.5f);
        Bitmap colorMap = Bitmap.createBitmap(renderer.getColorMap(null), 0, 0, renderer.getColorMap(null).getWidth(), renderer.getColorMap(null).getHeight(), m2, true);
        colorBar.setImageBitmap(colorMap);

        updateColorScale(frame);

        Log.d("test","putImage: "+colorView.getWidth()+"-"+colorView.getHeight());

        xStart = frame.params.xStart;
        xEnd = frame.params.xEnd;
        yStart = frame.params.yStart;
        yEnd = frame.params.yEnd;

        // The sample box corners are in image coordinates. They are turned into pixels with the
        // frame's steer index, so a steered box is drawn slanted.
        Point topLeft = new Point(xStart, yStart);
        Point topRight = new Point(xEnd, yStart);
        Point bottomLeft = new Point(xStart, yEnd);
        Point bottomRight = new Point(xEnd, yEnd);
        final int steerIndex = frame.params.steerIndex;

        topLeft = renderer.toPixel(topLeft,steerIndex);
        topRight = renderer.toPixel(topRight,steerIndex);
        bottomLeft = renderer.toPixel(bottomLeft,steerIndex);
        bottomRight = renderer.toPixel(bottomRight,steerIndex);

        // Compound settings are drawn with four corner points alone; other settings also pass the
        // renderer's origin as the arc center for a curved box.
        if (frame.settings.isCompound()) {
            colorView.setPoints(topLeft, topRight, bottomLeft, bottomRight);
        } else {
            Point o = renderer.getOrigin();
            colorView.setArcCenter(o);
            colorView.setPointsAndMode(topLeft, topRight, bottomLeft, bottomRight, false);
        }

        modeLabel.setText("Color");
        gainLabel2.setText("GN: " + frame.params.gain);
        steerLabel.setText("Steer: " + frame.params.steerIndex );
        // PRF is shown in kHz, e.g. 4000 gives "PRF: 4.0K".
        final float prf = frame.params.prf/1000.0f;
        prfLabel.setText("PRF: " + prf + "K");

        wfLabel.setText("WF: " + frame.params.wf);
    }

    /**
     * PDI counterpart of showColorFrame: it clears colorFrame, uses the alternate color map, and
     * hides the end labels because no velocity scale applies.
     */
    private void showPdiFrame(ColorFrame frame) {
        this.pdiFrame = frame;
        this.colorFrame = null;
        currentFrame = (com.mimero.imaging.ImagingParams) frame.settings;

        float scale = renderer.getScale();
        Bitmap img = renderer.render(frame);
        colorView.setImage(img, scale, scale);
        topLabel.setVisibility(View.INVISIBLE);
        bottomLabel.setVisibility(View.INVISIBLE);


        Matrix m2 = new Matrix();
        m2.postScale(15, 1.5f);
        Bitmap colorMap = Bitmap.createBitmap(renderer.getColorMapAlt(null), 0, 0, renderer.getColorMapAlt(null).getWidth(), renderer.getColorMapAlt(null).getHeight(), m2, true);
        colorBar.setImageBitmap(colorMap);

        xStart = frame.params.xStart;
        xEnd = frame.params.xEnd;
        yStart = frame.params.yStart;
        yEnd = frame.params.yEnd;

        Point topLeft = new Point(xStart, yStart);
        Point topRight = new Point(xEnd, yStart);
        Point bottomLeft = new Point(xStart, yEnd);
        Point bottomRight = new Point(xEnd, yEnd);

        final int steerIndex = frame.params.steerIndex;
        topLeft = renderer.toPixel(topLeft,steerIndex);
        topRight = renderer.toPixel(topRight,steerIndex);
        bottomLeft = renderer.toPixel(bottomLeft,steerIndex);
        bottomRight = renderer.toPixel(bottomRight,steerIndex);

        if (frame.settings.isCompound()) {
            colorView.setPoints(topLeft, topRight, bottomLeft, bottomRight);
        } else {
            Point o = renderer.getOrigin();
            colorView.setArcCenter(o);
            colorView.setPointsAndMode(topLeft, topRight, bottomLeft, bottomRight, false);
        }

        modeLabel.setText("PDI");
        gainLabel2.setText("GN: " + frame.params.gain);
        steerLabel.setText("Steer: " + frame.params.steerIndex );
        final float prf = frame.params.prf / 1000.0f;
        prfLabel.setText("PRF: " + prf + "K");

        wfLabel.setText("WF: " +  pdiFrame.params.wf);
    }


    @Override
    public void onFrame(Frame frame) {
        // The parent's frame handling runs first; frames that are neither ArrayFrame nor
        // ColorFrame get only that handling.
        super.onFrame(frame);

        if (frame instanceof com.mimero.imaging.ArrayFrame) {
            showColorFrame((com.mimero.imaging.ArrayFrame) frame);
        } else if (frame instanceof ColorFrame) {
            showPdiFrame((ColorFrame) frame);
        }

    }

    /**
     * Assigns the renderer that both show methods use and places one marker on the depth scale at
     * the frame's sample line.
     */
    @Override
    protected void updateScale(Frame frame) {
        renderer = ImageRenderer.forKey("GENERAL_VIEW_DSCOR");
        scaleView.setScale(renderer.getDepthScale(),false);

        currentFrame = (com.mimero.imaging.ImagingParams) frame.settings;

        // Archived frames must be ArrayFrame and live ones ColorFrame; the casts throw
        // ClassCastException otherwise.
        if(frame.isArchived()) {
            colorFrame = (com.mimero.imaging.ArrayFrame) frame;
            float[] samples = new float[1];
            samples[0] = currentFrame.getLineValue(colorFrame.params.lineIndex);
            scaleView.setMarkers(samples,-16711936);
        }else{
            pdiFrame = (ColorFrame) frame;
            float[] samples = new float[1];
            samples[0] = currentFrame.getLineValue(pdiFrame.params.lineIndex);
            scaleView.setMarkers(samples,-16711936);
        }
    }

    @Override
    protected void setTextAlpha(int alpha) {
        Log.e("TTTT","setInformationColor: "+alpha);

        super.setTextAlpha(alpha);
        int newColor = alpha * 255 / 10;

        gainLabel2.setTextColor(Color.argb(newColor, 255, 255, 255));
        steerLabel.setTextColor(Color.argb(newColor, 255, 255, 255));
        modeLabel.setTextColor(Color.argb(newColor, 255, 255, 255));
        prfLabel.setTextColor(Color.argb(newColor, 255, 255, 255));
        wfLabel.setTextColor(Color.argb(newColor, 255, 255, 255));
    }

    @Override
    protected void setupTouch() {
        rootView.setClickable(true);
        gestureDetector = new GestureDetector(activity, new FlingListener());
        // Returns false in every case, so touches are never consumed here.
        rootView.setOnTouchListener(new View.OnTouchListener() {
            private boolean dragging = false;
            private float startX, startY;
            private int lineStart, lineEnd, windowLeft, windowRight;

            public boolean onTouch(View v, MotionEvent event) {

                com.mimero.imaging.ScanFrame device = ConnectionManager.getInstance(activity).getController();
                // Without an active device, touches go to the fling gesture detector
                if (device == null || !device.isEnabled()) {
                    gestureDetector.onTouchEvent(event);
                    return false;
                }
                switch (event.getAction()) {
                    // Snapshots the sample range and scan window. Every MOVE is applied relative
                    // to this snapshot, so repeated moves do not add up.
                    case MotionEvent.ACTION_DOWN: {
                        com.mimero.imaging.ImagingController controller = (com.mimero.imaging.ImagingController) ConnectionManager.getInstance((Context) null).getController();
                        lineStart = controller.getLineStart();
                        lineEnd = controller.getLineEnd();
                        windowLeft = controller.getWindowLeft();
                        windowRight = controller.getWindowRight();
                        startX = event.getX();
                        startY = event.getY();
                        dragging = true;
                        break;
                    }
                    case MotionEvent.ACTION_MOVE: {
                        final float newX = event.getX();
                        final float newY = event.getY();

                        final ImageRenderer renderer = ImageRenderer.forKey("GENERAL_VIEW_DSCOR");
                        // Both points are converted to image coordinates before subtracting, and
                        // the difference is truncated to int.
                        final Point start = renderer.toCoordinate(new Point(startX, startY));
                        final Point current = renderer.toCoordinate(new Point(newX, newY));
                        final int dx = (int) (current.x - start.x);
                        final int dy = (int) (current.y - start.y);

                        com.mimero.imaging.ImagingController controller = (com.mimero.imaging.ImagingController) ConnectionManager.getInstance((Context) null).getController();

                        if (expanded) {
                            // Expanded mode resizes about the center: lineStart 10, lineEnd 30 and
                            // dx 6 give 7..33. A vertical drag moves the left edge by half of dy
                            // and the right edge by dy, but only while the new right edge stays
                            // above 20.
                            controller.setSampleRange(lineStart - dx / 2, lineEnd + dx / 2);
                            if (windowRight + dy > 20)
                                controller.setScanWindow(windowLeft - dy / 2, windowRight + dy);
                        } else {
                            // Normal mode shifts the whole range by dx and moves only the window's
                            // left edge by dy.
                            controller.setSampleRange(lineStart + dx, lineEnd + dx);
                            controller.setScanWindow(windowLeft + dy, windowRight);
                        }
                        break;

                    }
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

    @Override
    public boolean isEditable() {
        return true;
    }
}
