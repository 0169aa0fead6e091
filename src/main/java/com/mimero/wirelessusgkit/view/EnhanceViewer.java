/*
 * Shows the enhanced grey image, with labels for enhancement level, dynamic range and probe
 * frequency taken from each ImageFrame. setActivity inflates the enhance layout, binds the views
 * including the biopsy ones, and wires up buttons and touch. It also registers a layout listener
 * that moves the annotation editor when the soft keyboard opens or closes. updateScale draws the
 * depth scale with the frame's profile curve, and setTextAlpha fades these extra labels together
 * with the parent's. ColorViewer builds on this class and rebinds the same fields from its own
 * layout.
 */
package com.mimero.wirelessusgkit.view;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mimero.imaging.BaseMode;
import com.mimero.imaging.Frame;
import com.mimero.imaging.ImageRenderer;
import com.mimero.imaging.ImageFrame;
import com.mimero.wirelessusgkit.R;
import com.mimero.wirelessusgkit.measure.PointMeasure;
import com.mimero.wirelessusgkit.measure.USMarkView;

public class EnhanceViewer extends GeneralViewer{
	protected static EnhanceViewer         instance2 = null;
	
	TextView         enhLabel;
	TextView         drLabel;
	TextView         frequencyLabel;
	BaseMode deviceState;
	ImageFrame enhanceData;

	protected EnhanceViewer() {
		super();
	}

	/**
	 * Lazily creates one shared instance. ColorViewer keeps its own instance in instance4.
	 */
	public static synchronized EnhanceViewer getInstance2() {
		if (instance2 == null) {
		    instance2 = new EnhanceViewer();
		}
		return instance2;
	}
			
	/**
	 * Binds the enhance layout's views, wires up buttons and touch, and then sets up keyboard
	 * tracking for the annotation editor.
	 */
	@Override
	public void setActivity(Activity activity) {
		this.activity = activity;
		rootView = this.activity.getLayoutInflater().inflate(R.layout.enhance_viewer, null);
		imageView = (USImageView)rootView.findViewById(R.id.enhance_image);
		scaleView = (USScaleView)rootView.findViewById(R.id.enhance_scale);
		iconView = (ImageView) rootView.findViewById(R.id.enhance_grayBars);
		timeLabel = (TextView)rootView.findViewById(R.id.enhance_timelabel);
		gainLabel = (TextView)rootView.findViewById(R.id.enhance_gainlabel);
		zoomLabel = (TextView)rootView.findViewById(R.id.enhance_zoomlabel);
		toolbarContainer = (LinearLayout)rootView.findViewById(R.id.enhance_patient_view);
		enhLabel        = (TextView) rootView.findViewById(R.id.enhance_enh);
		drLabel         = (TextView) rootView.findViewById(R.id.enhance_dr);
		frequencyLabel  = (TextView) rootView.findViewById(R.id.enhance_f);
		modeText        = (TextView) rootView.findViewById(R.id.enhance_live_label);
		frameText       = (TextView) rootView.findViewById(R.id.enhance_count_label);
		markView        = (USMarkView)rootView.findViewById(R.id.enhance_mark_view);
		biopsyView    = (USBiopsyView)rootView.findViewById(R.id.enhance_biopsy);
		biopsyPositionLabel = (TextView) rootView.findViewById(R.id.enhance_biopsy_position_label);
		biopsyPositionXLabel = (TextView) rootView.findViewById(R.id.enhance_biopsy_position_x_label);
		biopsyAngleLabel    = (TextView) rootView.findViewById(R.id.enhance_biopsy_angel_label);
		/** 五个功能触摸按键 **/
		fiveButtonsLayout = (RelativeLayout)rootView.findViewById(R.id.enhance_fivebuttons_layout);
		upButton = (USButton)rootView.findViewById(R.id.enhance_btn_up);
		leftButton = (USButton)rootView.findViewById(R.id.enhance_btn_left);
		sureButton = (ImageButton)rootView.findViewById(R.id.enhance_btn_sure);
		rightButton = (USButton)rootView.findViewById(R.id.enhance_btn_right);
		downButton = (USButton)rootView.findViewById(R.id.enhance_btn_down);
		/** 侧边按键 **/
		outLeftButton = (USButton)rootView.findViewById(R.id.enhance_btn_out_left);
		outRightButton = (USButton)rootView.findViewById(R.id.enhance_btn_out_right);
		cleanButton = (ImageButton)rootView.findViewById(R.id.enhance_clean);
		annotateEdit = (EditText)rootView.findViewById(R.id.enhance_annote_editext);
		dipScale    = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM,10,activity.getResources().getDisplayMetrics());
		controlBar = (LinearLayout)rootView.findViewById(R.id.enhance_information);
		bindButtons();
		setupTouch();
		// The screen height is read once here and serves as the baseline the layout listener
		// compares the visible frame against.
		screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
		keyboardShown = false;
		// keeps the annotation editor visible while the soft keyboard is open
		layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
				// diff is how much height the visible frame has lost. More than a third counts as
				// the keyboard being shown: a 1920-pixel screen with 1000 visible gives 920, which
				// exceeds 640.
				int diff = (int) (screenHeight - (r.bottom - r.top));
				boolean shown = diff > (screenHeight/3.0f);

				// Acts only when the shown state flips, so repeated layout passes with the
				// keyboard already up leave the editor alone.
				if(keyboardShown && ! shown || ! keyboardShown && shown) {
					keyboardShown = shown;
					if(markView.pendingAnnotation!= null) {
						PointMeasure.Bounds b = markView.pendingAnnotation.getBounds();
						if(! shown) {
							// With the keyboard gone, the editor moves back to the annotation's
							// bounds.
							annotateEdit.setX(b.x);
							annotateEdit.setY(b.y);
						} else if(b.y > r.bottom - r.top - 80) {
							// If the keyboard is up and the annotation lies within 80 px of the
							// visible bottom, the editor is lifted to 150 px above that bottom.
							// screenHeight - diff is the visible height, so 1000 gives 850.
							annotateEdit.setY(screenHeight - diff - 150f);
						}
					}
				}
			}
		};
		// Registered on the window's decor view, so it runs on every layout pass, including the
		// resize caused by the keyboard.
		activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
	}

	@Override
	public void onFrame(Frame data){
		super.onFrame(data);
		// Any frame other than ImageFrame would throw here; deviceState must be a BaseMode.
		enhanceData = (ImageFrame)data;
		deviceState = (BaseMode)enhanceData.settings;
		enhLabel.setText("ENH: " + String.valueOf(enhanceData.enhLevel));
		drLabel.setText("DR: " + String.valueOf(enhanceData.dynamicRange));
		// Harmonic frames show the focus's altFrequency with an H prefix; other frames show its
		// frequency.
		if(enhanceData.harmonic)
			frequencyLabel.setText("F: H"+String.valueOf(deviceState.focus.altFrequency) + " MHz");
		else
			frequencyLabel.setText("F: " + String.valueOf(deviceState.focus.frequency) + " MHz");
	}

	@Override
	public void setBiopsyEnhance(boolean biopsyEnhance) {
		// The flag is stored, and passed to the view, only when a biopsy view was bound.
		if(biopsyView!=null) {
			this.biopsyEnhance = biopsyEnhance;
			biopsyView.setBiopsyEnhance(this.biopsyEnhance);
		}
	}
	@Override
	protected void updateScale(Frame data){
		converter = ImageRenderer.forKey("GENERAL_VIEW_DSCOR");
        this.scaleView.setScale(converter.getDepthScale(),false);
        this.scaleView.setCurve(((ImageFrame)data).getProfile(),Color.WHITE);
		// The scale is drawn reversed while flipVertical is true.
		scaleView.setRevert(flipVertical);
	}

	@Override
	protected void setTextAlpha(int a) {
		super.setTextAlpha(a);
		// Maps a from the 0 to 10 range onto an alpha of 0 to 255 for the white labels.
		int x = 255*a/10;
		enhLabel.setTextColor(Color.argb(x, 0xff, 0xff, 0xff));
		drLabel.setTextColor(Color.argb(x, 0xff, 0xff, 0xff));
		frequencyLabel.setTextColor(Color.argb(x, 0xff, 0xff, 0xff));
	}

}
