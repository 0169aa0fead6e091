/*
 * Shows the Color and PDI modes as an overlay on the grey image, plus a color bar and a box that
 * the user can drag on screen. setActivity binds the views, and it must run before anything else
 * touches them. onFrame sends a frozen frame to showColorFrame and a paused one to showPdiFrame.
 * Each of these renders the overlay into colorView, redraws the bar, maps the box corners to
 * pixels and updates the labels. colorFrame, pdiFrame and currentFrame hold the last frame shown.
 * While the scan controller is enabled, a touch drag moves the box or, when sizeState is true,
 * resizes it.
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

import com.mimero.imaging.BFrame;
import com.mimero.imaging.ColorSource;
import com.mimero.imaging.ConnectionManager;
import com.mimero.imaging.CurveTrace;
import com.mimero.imaging.Frame;
import com.mimero.imaging.ImageRenderer;
import com.mimero.imaging.ScanController;
import com.mimero.imaging.ScanFrame;
import com.mimero.wirelessusgkit.R;
import com.mimero.wirelessusgkit.measure.USMarkView;

import java.math.RoundingMode;
import java.text.DecimalFormat;

public class ColorViewer extends EnhanceViewer {
	/**
	 * Lazily created by getColorInstance and kept apart from EnhanceViewer's instance2, so the two
	 * getters hand out different objects.
	 */
	protected static ColorViewer         instance4 = null;
	TextView         gainLabel3;
	TextView         topLabel;
	TextView         bottomLabel;
	TextView         steerLabel;
	TextView         modeLabel;
	USColorView      colorView;
	ImageView        colorBar;
	/**
	 * Last frame passed to showColorFrame. showPdiFrame sets it to null, and showColorFrame does
	 * the same to pdiFrame, so after either show method at most one of the two is set.
	 */
	BFrame           colorFrame;
	CurveTrace       pdiFrame;
	/**
	 * Settings of the last shown frame, cast to ColorSource and used for the color-map lookups
	 * that draw the bar.
	 */
	ColorSource      currentFrame;
	/**
	 * Box edges in frame coordinates, copied from the last frame's params before they are mapped
	 * to pixels.
	 */
	float            roiLeft;
	float            roiRight;
	float            roiTop;
	float            roiBottom;

	protected ColorViewer() {
		super();
	}

	public static synchronized ColorViewer getColorInstance() {
		if (instance4 == null) {
		    instance4 = new ColorViewer();
		}
		return instance4;
	}
	
	/**
	 * When false, a drag moves the color box. When true, a drag resizes the box around its centre.
	 */
	protected boolean sizeState = false;
	
	/**
	 * Passes the mode on to colorView, so setActivity must have bound colorView first.
	 */
	public void setSizeState(boolean sizeState){
		this.sizeState = sizeState;
		this.colorView.setSizeState(this.sizeState);
	}
	
	public boolean isSizeState(){
		return this.sizeState;
	}
	
	/**
	 * Binds every shared view field from the color layout itself instead of calling
	 * super.setActivity. It then wires up the buttons and touch handling, which rely on the fields
	 * just bound.
	 */
	@Override
	public void setActivity(Activity activity) {
		this.activity = activity;
		rootView = this.activity.getLayoutInflater().inflate(R.layout.color_viewer, null);
		imageView = (USImageView)rootView.findViewById(R.id.color_image);
		scaleView = (USScaleView)rootView.findViewById(R.id.color_scale);
		iconView = (ImageView) rootView.findViewById(R.id.color_grayBars);
		colorView = (USColorView)rootView.findViewById(R.id.color_color_image);
		markView   = (USMarkView)rootView.findViewById(R.id.color_mark_view);
		timeLabel = (TextView)rootView.findViewById(R.id.color_timelabel);
		gainLabel = (TextView)rootView.findViewById(R.id.color_gainlabel);
		zoomLabel = (TextView)rootView.findViewById(R.id.color_zoomlabel);
		toolbarContainer = (LinearLayout)rootView.findViewById(R.id.color_patient_view);
		enhLabel        = (TextView) rootView.findViewById(R.id.color_enh);
		drLabel         = (TextView) rootView.findViewById(R.id.color_dr);
		frequencyLabel  = (TextView) rootView.findViewById(R.id.color_f);
		modeText        = (TextView) rootView.findViewById(R.id.color_live_label);
		frameText       = (TextView) rootView.findViewById(R.id.color_count_label);
		gainLabel3       = (TextView) rootView.findViewById(R.id.color_gain);
		steerLabel = (TextView) rootView.findViewById(R.id.color_steer);
		modeLabel = (TextView) rootView.findViewById(R.id.color_);
		colorBar = (ImageView) rootView.findViewById(R.id.color_colorbar);
		topLabel = (TextView) rootView.findViewById(R.id.colorbar_top_label);
		bottomLabel = (TextView) rootView.findViewById(R.id.colorbar_bottom_label);
		controlBar = (LinearLayout)rootView.findViewById(R.id.color_information);
		/** 五个功能触摸按键 **/
		fiveButtonsLayout = (RelativeLayout)rootView.findViewById(R.id.color_fivebuttons_layout);
		upButton = (USButton)rootView.findViewById(R.id.color_btn_up);
		leftButton = (USButton)rootView.findViewById(R.id.color_btn_left);
		sureButton = (ImageButton)rootView.findViewById(R.id.color_btn_sure);
		rightButton = (USButton)rootView.findViewById(R.id.color_btn_right);
		downButton = (USButton)rootView.findViewById(R.id.color_btn_down);
		/** 侧边按键 **/
		outLeftButton = (USButton)rootView.findViewById(R.id.color_btn_out_left);
		outRightButton = (USButton)rootView.findViewById(R.id.color_btn_out_right);
		cleanButton = (ImageButton)rootView.findViewById(R.id.color_clean);
		annotateEdit = (EditText)rootView.findViewById(R.id.color_annote_editext);
		// Ten millimetres expressed in pixels for this display.
		dipScale    = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM,10,activity.getResources().getDisplayMetrics());
		bindButtons();

		setupTouch();
	}

	private void showDepthLabels(BFrame data){
		ColorSource cf = (ColorSource)data.settings;
		// cos(PI/3) is about 0.5, so vit reduces to 0.077*stepValues[idx]/focusFactor. For
		// example, a step value of 4000 with focusFactor 5 gives 61.6.
		int idx = data.params.colorIndex;
		// velocity range of the color bar, from the PRF and the transmit frequency at a 60 degree angle
		float vit = 154000.0f*cf.data.stepValues[idx]/(4.0f*(cf.data.focusFactor*1e6f)*(float) Math.cos((float) (Math.PI/3)));
		// The label shows a quarter of vit rounded half up: 0.05 is added and the rest cut off
		// after one decimal, so 61.6 above gives "15.4" and "-15.4".
		float depth = vit/4.0f+0.05f;
		DecimalFormat df = new DecimalFormat("##0.0");
		df.setRoundingMode(RoundingMode.DOWN);
		topLabel.setText(df.format(depth)+"");
		// RoundingMode.DOWN cuts toward zero, so -15.45 becomes "-15.4" and the two labels stay
		// symmetric.
		bottomLabel.setText(df.format(-depth)+"");
	}

	/**
	 * Draws a color frame over the image, builds the bar from the ColorSource's map, shows the
	 * velocity labels and outlines the box.
	 */
	private void showColorFrame(BFrame data){
		colorFrame = data;
		pdiFrame = null;
        currentFrame = (ColorSource)data.settings;
		colorView.setImage(converter.render(data), converter.getScale(), converter.getScale());
		topLabel.setVisibility(View.VISIBLE);
		bottomLabel.setVisibility(View.VISIBLE);
		/** 获得colorbar图片 **/
		Matrix matrix1 = new Matrix();
		matrix1.postScale(15f,1.5f); //长和宽放大缩小的比例
		// Copies the whole color map through matrix1. Passing true filters the stretched pixels.
		Bitmap bitmap = Bitmap.createBitmap(converter.getColorMap(currentFrame),0,0, converter.getColorMap(currentFrame).getWidth(), converter.getColorMap(currentFrame).getHeight(),matrix1,true);
		colorBar.setImageBitmap(bitmap);
		showDepthLabels(data);

		Log.d("test", "putImage: " + colorView.getWidth() + "-" + colorView.getHeight());

		roiLeft = data.params.firstLinePos;
		roiRight = data.params.lastLinePos;
		roiTop = data.params.columns;
		roiBottom = data.params.rows;
		// The four corners are the left and right line positions crossed with the top and bottom,
		// and each is mapped to screen pixels using the frame's steering value.
		ImageRenderer.Point a = new ImageRenderer.Point(roiLeft,roiTop);
		ImageRenderer.Point b = new ImageRenderer.Point(roiRight, roiTop);
		ImageRenderer.Point c = new ImageRenderer.Point(roiLeft,roiBottom);
		ImageRenderer.Point d = new ImageRenderer.Point(roiRight,roiBottom);
		int state = data.params.steering;
		ImageRenderer.Point p1 = converter.toPixel(a,state);
		ImageRenderer.Point p2 = converter.toPixel(b,state);
		ImageRenderer.Point p3 = converter.toPixel(c, state);
		ImageRenderer.Point p4 = converter.toPixel(d,state);
		// With compound settings, the corners go straight to colorView. Otherwise colorView also
		// receives the renderer's origin as the arc centre, and the corners are passed with mode
		// false.
		if(data.settings.isCompound()){
			colorView.setPoints(p1,p2,p3,p4);
		}else{
			ImageRenderer.Point origin = converter.getOrigin();
			colorView.setArcCenter(origin);
			colorView.setPointsAndMode(p1,p2,p3,p4,false);
		}

		modeLabel.setText("Color");
		gainLabel3.setText("GN: "+data.params.zoom);
		steerLabel.setText("Steer: "+data.params.steering);
	}


	/**
	 * Follows the same steps as showColorFrame for a CurveTrace. The differences are that the bar
	 * comes from getColorMapAlt and the velocity labels are hidden, since showDepthLabels is not
	 * run.
	 */
	private void showPdiFrame(CurveTrace data){
		pdiFrame = data;
		colorFrame = null;
		currentFrame = (ColorSource)data.settings;
		float scale = converter.getScale();
		colorView.setImage(converter.render(data), scale, scale);
		topLabel.setVisibility(View.INVISIBLE);
		bottomLabel.setVisibility(View.INVISIBLE);

		/** 获得colorbar图片 **/
		Matrix matrix1 = new Matrix();
		matrix1.postScale(15f,1.5f); //长和宽放大缩小的比例
 		Bitmap bitmap = Bitmap.createBitmap(converter.getColorMapAlt(currentFrame),0,0,converter.getColorMapAlt(currentFrame).getWidth(),converter.getColorMapAlt(currentFrame).getHeight(),matrix1,true);
		colorBar.setImageBitmap(bitmap);

		Log.d("test", "putImage: " + colorView.getWidth() + "-" + colorView.getHeight());

		// Here the corners come from params.flags, channel, width and height. params.depth is the
		// state passed to toPixel and is also shown as the steer value.
		roiLeft = data.params.flags;
		roiRight = data.params.channel;
		roiTop = data.params.width;
		roiBottom = data.params.height;
		int state = data.params.depth;
		ImageRenderer.Point a = new ImageRenderer.Point(roiLeft,roiTop);
		ImageRenderer.Point b = new ImageRenderer.Point(roiRight, roiTop);
		ImageRenderer.Point c = new ImageRenderer.Point(roiLeft,roiBottom);
		ImageRenderer.Point d = new ImageRenderer.Point(roiRight,roiBottom);

		ImageRenderer.Point p1 = converter.toPixel(a,state);
		ImageRenderer.Point p2 = converter.toPixel(b,state);
		ImageRenderer.Point p3 = converter.toPixel(c, state);
		ImageRenderer.Point p4 = converter.toPixel(d, state);
		if(data.settings.isCompound()) {
			colorView.setPoints(p1,p2,p3,p4);
		}else{
			ImageRenderer.Point origin = converter.getOrigin();
			colorView.setArcCenter(origin);
			colorView.setPointsAndMode(p1,p2,p3,p4,false);
		}

		modeLabel.setText("PDI");
		gainLabel3.setText("GN: "+data.params.offset);
		steerLabel.setText("Steer: "+data.params.depth);
	}

	/**
	 * A frozen frame is drawn as Color; failing that, a paused frame is drawn as PDI. A frame that
	 * is neither gets only the parent's handling, and one that is both is treated as frozen.
	 */
	@Override
	public void onFrame(Frame data){
		super.onFrame(data);
		if(data.isFrozen())
			showColorFrame((BFrame) data);
		else if(data.isPaused())
			showPdiFrame((CurveTrace) data);
	}


	/**
	 * Fetches the shared renderer again on every call, then draws the depth scale and a green
	 * curve: color values for a frozen frame, curve values otherwise. It sets colorFrame or
	 * pdiFrame without clearing the other one.
	 */
	@Override
	protected void updateScale(Frame frame) {
		converter = ImageRenderer.forKey("GENERAL_VIEW_DSCOR");
        scaleView.setScale(converter.getDepthScale(), false);
		if ( frame.isFrozen()){
		    colorFrame = (BFrame)frame;
            scaleView.setCurve(colorFrame.getColors(), Color.GREEN);
        }else {
		    pdiFrame = (CurveTrace)frame;
            scaleView.setCurve(pdiFrame.getCurveValues(), Color.GREEN);
        }
	}

	@Override
	public boolean isEditable() {
		return true;
	}

	@Override
	protected void setTextAlpha(int a) {
		super.setTextAlpha(a);
		// a runs from 0 to 10. Integer math gives an alpha of 255 at 10 and 127 at 5.
		int x = 255*a/10;
		gainLabel3.setTextColor(Color.argb(x, 0xff, 0xff, 0xff));
		steerLabel.setTextColor(Color.argb(x, 0xff, 0xff, 0xff));
		modeLabel.setTextColor(Color.argb(x, 0xff, 0xff, 0xff));
	}

	@Override
	protected void setupTouch(){
		// The listener below always returns false. The clickable root view's own handling must
		// therefore claim ACTION_DOWN, or the following MOVE and UP events would not reach the
		// listener.
		rootView.setClickable(true);
		gestureDetector = new GestureDetector(activity,new GeneralViewer.FlingListener());
		// while scanning, dragging moves the color box, or resizes it in size mode
		rootView.setOnTouchListener(new View.OnTouchListener() {
			private float downX;
			private float downY;
			private int startLeft;
			private int startRight;
			private int startTop;
			private int startHeight;
			private boolean dragging = false;
			@Override
			public boolean onTouch(View v, MotionEvent ev) {
				
				// With no controller, or a disabled one, the event goes to the fling detector
				// instead of moving the box.
				ScanFrame scan = ConnectionManager.getInstance(activity).getController();
				if(scan != null && scan.isEnabled()) {
				switch (ev.getAction()) {
					case MotionEvent.ACTION_UP:
						dragging = false;
						break;
					case MotionEvent.ACTION_DOWN:
						// Records the box's position and size at touch-down. Each MOVE works from
						// these values, not from the previous MOVE, so offsets do not build up.
						ScanController gc = (ScanController)(ConnectionManager.getInstance((Context) null).getController());
						startLeft = gc.getFirstLinePos();
						startRight = gc.getLastLinePos();
						startTop = gc.getLineStart();
						startHeight = gc.getLineWidth();
						downX = ev.getX();
						downY = ev.getY();
						dragging = true;
						break;
					case MotionEvent.ACTION_CANCEL:
						dragging = false;
						break;
					case MotionEvent.ACTION_MOVE: {
						float touchX = ev.getX();
						float touchY = ev.getY();
						ImageRenderer rdr = ImageRenderer.forKey("GENERAL_VIEW_DSCOR");
						// Both touch points are converted through the renderer into image
						// coordinates. The difference is truncated to an int, so a move of 0.9
						// gives 0.
						ImageRenderer.Point downc = rdr.toCoordinate(new ImageRenderer.Point(downX, downY));
						ImageRenderer.Point touchc = rdr.toCoordinate(new ImageRenderer.Point(touchX, touchY));
						int dx = (int)(touchc.x - downc.x);
						int dy = (int)(touchc.y - downc.y);
						gc = (ScanController)(ConnectionManager.getInstance((Context) null).getController());
						if(ColorViewer.this.sizeState){
							// Resizing splits dx across both edges: left 100, right 200 and dx 10
							// give 95 and 205. Java division truncates, so a dx of 3 widens the
							// box by only 2.
							gc.setDepthRange(startLeft-dx/2, startRight+dx/2);
							// The height changes only while the new height stays above 20. For
							// example, start 50, height 40 and dy 10 give start 45 and height 50,
							// which keeps the box centred.
							if(startHeight+dy>20) {
								gc.setLine(startTop - dy / 2, startHeight + dy);
							}
						}else {
							// In move mode, both edges shift by dx and the line start shifts by
							// dy, while the height stays the same.
							gc.setDepthRange(startLeft + dx, startRight + dx);
							gc.setLine(startTop + dy, startHeight);
						}
						break;
					}
				}
				return false;
			}else {
					gestureDetector.onTouchEvent(ev);
					return false;
				}
			}
		});
	}
}
