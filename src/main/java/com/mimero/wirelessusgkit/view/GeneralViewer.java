/*
 * Drives the general ultrasound image screen: it fills a singleton viewer from an inflated layout,
 * draws each incoming Frame with its scale, palette and text labels, and lets the user place and
 * edit measurements, annotations and a biopsy guide on an overlay. setActivity must run before
 * anything else, since it builds every view the other methods use. Frames arrive through onFrame,
 * measurement groups through onMeasureResult, and items to create through addMeasure, which
 * installs the overlay's touch handler. editMode decides whether the arrow buttons steer the
 * biopsy guide or nudge the selected measurement point. A background InfoTimer fades the info
 * labels through uiHandler.
 */
package com.mimero.wirelessusgkit.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mimero.imaging.ConnectionManager;
import com.mimero.imaging.Examination;
import com.mimero.imaging.Frame;
import com.mimero.imaging.ImageRenderer;
import com.mimero.imaging.ScanFrame;
import com.mimero.wirelessusgkit.R;
import com.mimero.wirelessusgkit.measure.AnnotateMark;
import com.mimero.wirelessusgkit.measure.EditableMeasure;
import com.mimero.wirelessusgkit.measure.MeasureGroup;
import com.mimero.wirelessusgkit.measure.MeasureItem;
import com.mimero.wirelessusgkit.measure.MarkerList;
import com.mimero.wirelessusgkit.measure.PointMeasure;
import com.mimero.wirelessusgkit.measure.USMarkView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * Screen controller for the general view; the one shared instance comes from getInstance, and it
 * registers itself as the click listener of its own arrow, sure and clean buttons.
 */
public class GeneralViewer extends ScanPanel implements View.OnClickListener {
	
	/**
	 * Lazily created shared instance, handed out only through getInstance.
	 */
	protected static GeneralViewer instance = null;
	
	/**
	 * Synchronized so that two threads calling at once cannot both see null and build two viewers.
	 */
	public static synchronized GeneralViewer getInstance() {
		if (instance == null) {
			instance = new GeneralViewer();		
		}
		return instance;		
	}
	
	/**
	 * Protected so that subclasses can still extend the viewer; within this class only getInstance
	 * creates it.
	 */
	protected GeneralViewer() {
	}

	/**
	 * Settings of the last frame that drew successfully; onFrame uses them to fetch the palette.
	 */
	Examination params;
	ImageRenderer converter;
	Frame frame;
	TextView timeLabel;
	TextView gainLabel;
	TextView zoomLabel;
	USMarkView markView;
	/**
	 * True while the biopsy guide is being adjusted; onClick then sends the arrow buttons to the
	 * guide instead of to the selected measurement point.
	 */
	boolean editMode = false;
	TextView biopsyPositionLabel, biopsyPositionXLabel, biopsyAngleLabel;
	GestureDetector gestureDetector;
	RelativeLayout fiveButtonsLayout;
	USButton upButton, leftButton,  rightButton, downButton, outLeftButton, outRightButton;
	ImageButton sureButton, cleanButton;
	EditText annotateEdit;
	public static float dipScale;
	String probeName;
	/**
	 * Set when a finished-type marker has been drawn or selected; the clean button and the touch
	 * handler read it to decide whether the group's finished marker must be released.
	 */
	boolean labelPending = false;
	// true while the finger stays down on a marker
	boolean touchHeld = false;
	
	/**
	 * Timer of the fade that is currently running; it is replaced, and the old one stopped, each
	 * time the live state changes.
	 */
	protected InfoTimer infoTimer = null;
	
    @SuppressLint("HandlerLeak")
	protected Handler uiHandler = new Handler() {
		 @Override  
	     public void handleMessage(Message msg) {
	      super.handleMessage(msg);  	
	      // Message code 20004 is the one InfoTimer posts, and its obj holds an alpha step from 0
	      // to 10; every other code is ignored.
	      switch (msg.what) {
	      case 20004:
	    	  int alpha = (Integer)msg.obj;
	    	  setTextAlpha(alpha);
	    	  
	    	  break;  
	      default:
	    	  break;
	      }  
		  
		 }
	};

	/**
	 * Must be called first: it inflates the layout, looks up every child view the rest of the
	 * class uses, wires the buttons and root touch handling, and starts watching for the soft
	 * keyboard.
	 */
	@Override
	public void setActivity(Activity activity) {
		super.setActivity(activity);
		rootView = this.activity.getLayoutInflater().inflate(R.layout.general_viewer, null);
		scaleView = (USScaleView)rootView.findViewById(R.id.general_scale);
		imageView = (USImageView)rootView.findViewById(R.id.general_image);
		iconView = (ImageView)rootView.findViewById(R.id.general_grayBars);
		timeLabel = (TextView)rootView.findViewById(R.id.general_timelabel);
		gainLabel = (TextView)rootView.findViewById(R.id.general_gainlabel);
		zoomLabel = (TextView)rootView.findViewById(R.id.general_zoomlabel);
		toolbarContainer = (LinearLayout)rootView.findViewById(R.id.general_patient_view);
		modeText = (TextView)rootView.findViewById(R.id.general_live_label);
		frameText = (TextView)rootView.findViewById(R.id.general_count_label);
		markView = (USMarkView)rootView.findViewById(R.id.mark_view);
		biopsyView = (USBiopsyView)rootView.findViewById(R.id.general_biopsy);
		biopsyPositionLabel = (TextView)rootView.findViewById(R.id.general_biopsy_position_label);
		biopsyPositionXLabel = (TextView)rootView.findViewById(R.id.general_biopsy_position_x_label);
		biopsyAngleLabel = (TextView)rootView.findViewById(R.id.general_biopsy_angel_label);
		fiveButtonsLayout = (RelativeLayout)rootView.findViewById(R.id.general_fivebuttons_layout);
		upButton = (USButton)rootView.findViewById(R.id.general_btn_up);
		leftButton = (USButton)rootView.findViewById(R.id.general_btn_left);
		sureButton = (ImageButton)rootView.findViewById(R.id.general_btn_sure);
		rightButton = (USButton)rootView.findViewById(R.id.general_btn_right);
		downButton = (USButton)rootView.findViewById(R.id.general_btn_down);
		outLeftButton = (USButton)rootView.findViewById(R.id.general_btn_out_left);
		outRightButton = (USButton)rootView.findViewById(R.id.general_btn_out_right);
		cleanButton = (ImageButton)rootView.findViewById(R.id.general_clean);
		annotateEdit = (EditText)rootView.findViewById(R.id.general_annote_editext);
		controlBar = (LinearLayout)rootView.findViewById(R.id.general_information);
		// dipScale is the pixel length of 10 mm on this display; touch code offsets points by 0.7
		// of it, which is 7 mm up and to the left, so a point does not sit under the finger.
		dipScale = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10f, activity.getResources().getDisplayMetrics());
		bindButtons();
		setupTouch();
		// A frozen viewer starts with fully transparent info labels; a live one keeps their
		// current colour until a fade runs.
		if (!liveMode) {
			setTextAlpha(0);
		}	
		// Full display height in pixels, taken once here; the keyboard check measures the visible
		// window against it.
		screenHeight = activity.getWindowManager().getDefaultDisplay().getHeight();
		keyboardShown = false;
		// Runs on every global layout pass and only acts when the keyboard state flips, so an
		// edited annotation is moved once per show or hide and not on every layout.
		layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
			
			@Override
			public void onGlobalLayout() {
				Rect r = new Rect();
				GeneralViewer.this.activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(r);
				// Whatever height the visible frame lacks compared to the screen is counted as
				// keyboard; for example, a screen of 1920 with a visible frame of 1100 gives 820.
				int keyboardHeight = (int) (screenHeight - (r.bottom - r.top));
				// A gap larger than a third of the screen counts as a keyboard: 820 is more than
				// 640, so it is shown, while a gap from a status bar alone stays below the limit.
				boolean show = (keyboardHeight > screenHeight/3) ? true : false;
				if ((keyboardShown && !show) || (!keyboardShown && show)) {
					keyboardShown = show;
					if (markView.pendingAnnotation != null) {
		        		PointMeasure.Bounds bounds = markView.pendingAnnotation.getBounds();
		        		// When the keyboard hides, the edit box goes back onto the annotation's
		        		// own bounds.
		        		if (!show) {
			        		annotateEdit.setX(bounds.x);
			        		annotateEdit.setY(bounds.y);		        			
		        		} else {
		        			// When the keyboard shows and the annotation lies within 80 px of the
		        			// visible bottom, the edit box is lifted above the keyboard; with the
		        			// numbers above, its y becomes 1920 - 820 - 150 = 950.
		        			if (bounds.y > (r.bottom - r.top - 80)) {
		        				annotateEdit.setY(screenHeight - keyboardHeight - 150);
		        			}
		        		}
		        	}
				}

			}
		};
		// The listener is added to the activity's decor view, so it keeps firing for as long as
		// that window lives.
		activity.getWindow().getDecorView().getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
	}
	
	/**
	 * All buttons share this viewer as their click listener, and onClick tells them apart by view
	 * id.
	 */
	protected void bindButtons() {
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
	 * Draws a frame only when the renderer accepts the root view's current size; if setSize
	 * returns false, the frame, the settings and the labels stay as they were, but probeName is
	 * still updated.
	 */
	@Override
	public void onFrame(Frame f) {
		// The renderer is looked up by key on every frame, not cached once, so the current
		// renderer for that key is always the one used.
		converter = ImageRenderer.forKey("GENERAL_VIEW_DSCOR");
		if (converter.setSize(rootView.getWidth(), rootView.getHeight())) {
			frame = f;
			params = f.settings;
			
			// Both flip flags are passed through so the image matches the orientation the scale
			// uses.
			imageView.setData(f, 0, flipHorizontal, flipVertical);
			updateScale(f);
			// The palette bitmap is stretched 5 times in width and 1.5 times in height to fill the
			// grey-bar icon, with filtering turned on.
			Matrix matrix = new Matrix();  
	        matrix.postScale(5.f, 1.5f);  
			Bitmap bitmap = Bitmap.createBitmap(converter.getPalette(params),0,0,converter.getPalette(params).getWidth(), converter.getPalette(params).getHeight(),matrix,true); 
			iconView.setImageBitmap(bitmap);
			
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			timeLabel.setText(formatter.format(f.timestamp));
			// The gain label is built from the frame's columns field, and the depth label looks up
			// depths using the frame's rows field as the index.
			gainLabel.setText("GN: " + f.columns + "dB");
			zoomLabel.setText("D: " + f.settings.imaging.depths[f.rows] + "mm");
			
			if (biopsyView != null) {
				biopsyView.update(f);
			}
		}
		probeName = f.settings.getPresetName();
	}
		
	/**
	 * Created in setActivity and kept in a field so the same listener object stays reachable after
	 * registration.
	 */
	protected ViewTreeObserver.OnGlobalLayoutListener layoutListener;
	protected boolean keyboardShown;
	protected float screenHeight;
	
	/**
	 * Puts the measurement result label in the lower right of the overlay: 180 dp wide, 70 dp
	 * tall, with its top 4.5 label heights above the bottom; at a density of 2 on a 1080x1920
	 * overlay that gives x = 720, y = 1920 - 630 = 1290.
	 */
	@Override
	public void onMeasureResult(MeasureGroup group) {
		int screenWidth = markView.getWidth(); 
        int screenHeight = markView.getHeight(); 
        float annotateX = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 180f, activity.getResources().getDisplayMetrics());
        float annotateY = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 70f, activity.getResources().getDisplayMetrics());
		MarkerList.setLabelBounds(new PointMeasure.Bounds(screenWidth - annotateX, screenHeight - 4.5f*annotateY, annotateX, annotateY));
		markView.setGroup(group);
		// The arrow buttons stay up while the biopsy guide is being edited, since they still steer
		// the guide.
		if (editMode == false) {
			setButtonsVisible(false);
		}
		cleanButton.setVisibility(View.INVISIBLE);
		annotateEdit.setVisibility(View.INVISIBLE);
	}

	/**
	 * Each change of live state starts a new label fade: a fade-in when going live and a fade-out
	 * when freezing.
	 */
	@Override
	protected void onLiveChanged(boolean isLive) {
		super.onLiveChanged(isLive);
		Log.e("TTTT", "showInformation: " );   
		startInfoTimer(isLive);
	}
	
	/**
	 * Any running timer is stopped before a new one starts, so two fades never send alpha steps
	 * against each other.
	 */
	protected void startInfoTimer(boolean live) {
		if (live) {
			if (infoTimer != null) 
				infoTimer.stopTimer();
			infoTimer = new InfoTimer();
			infoTimer.setIncreasing(true);
			infoTimer.start();
		} else {
			if (infoTimer != null)
				infoTimer.stopTimer();
			infoTimer = new InfoTimer();
			infoTimer.setIncreasing(false);
			infoTimer.start();
		}
		
	}
	
	/**
	 * Sends ten alpha steps about 100 ms apart: 1 up to 10 when increasing and 9 down to 0 when
	 * not, so a fade-in ends fully opaque and a fade-out fully clear after about a second.
	 */
	protected class InfoTimer extends Thread {
		boolean increasing = false;
		/**
		 * Volatile because stopTimer is called from another thread and the loop must see the
		 * change.
		 */
		volatile boolean running = true;
		public void setIncreasing(boolean increasing) { this.increasing = increasing; }
		public void stopTimer() { running = false; }
		@Override
		public void run() {
			int a = 0;
			// The loop ends after ten steps or as soon as stopTimer clears running.
			while (running && a < 10) {
				try {
					Thread.sleep(100);
				} catch (Exception e) { e.printStackTrace(); }
				++a;
				// Checked again after the sleep, so a timer stopped during its sleep sends nothing
				// more.
				if (running) {
					Message message = new Message();
					message.what = 20004;
					if (increasing) message.obj = a;
					else message.obj = 10 - a; 
					uiHandler.sendMessage(message);
				}
			}
		}
	};
	
	/**
	 * Maps a step from 0 to 10 onto an alpha from 0 to 255 using integer division before the float
	 * assignment; step 5 gives 1275 / 10 = 127, and step 10 gives 255.
	 */
	protected void setTextAlpha(int alphaFactor) {
		float alpha = (alphaFactor * 255 / 10);
		timeLabel.setTextColor(Color.argb((int)alpha, 255, 255, 255));
		gainLabel.setTextColor(Color.argb((int)alpha, 255, 255, 255));
		zoomLabel.setTextColor(Color.argb((int)alpha, 255, 255, 255));

		// The patient labels follow the fade only in live mode; when frozen they are set fully
		// transparent whatever the step.
		if (toolbarContainer != null) {
			if (liveMode) {
				TextView patientIdLabel = (TextView)toolbarContainer.findViewById(R.id.patient_id_label);
				if (patientIdLabel != null) {
					patientIdLabel.setTextColor(Color.argb((int)alpha, 255, 255, 255));
					((TextView) toolbarContainer.findViewById(R.id.patient_name_label)).setTextColor(Color.argb((int)alpha, 255, 255, 255));
					((TextView) toolbarContainer.findViewById(R.id.patient_sex_label)).setTextColor(Color.argb((int)alpha, 255, 255, 255));
					((TextView) toolbarContainer.findViewById(R.id.patient_age_label)).setTextColor(Color.argb((int)alpha, 255, 255, 255));
				}
			} else {
				TextView patientIdLabel = (TextView)toolbarContainer.findViewById(R.id.patient_id_label);
				if (patientIdLabel != null) {
					patientIdLabel.setTextColor(Color.argb(0, 255, 255, 255));
					((TextView) toolbarContainer.findViewById(R.id.patient_name_label)).setTextColor(Color.argb(0, 255, 255, 255));
					((TextView) toolbarContainer.findViewById(R.id.patient_sex_label)).setTextColor(Color.argb(0, 255, 255, 255));
					((TextView) toolbarContainer.findViewById(R.id.patient_age_label)).setTextColor(Color.argb(0, 255, 255, 255));
						
				}
			}
		}
	}

	/**
	 * The scale view takes the renderer's depth scale and is reversed when the image is flipped
	 * vertically, so the ruler follows the picture.
	 */
	protected void updateScale(Frame frame) {
		converter = ImageRenderer.forKey("GENERAL_VIEW_DSCOR");
		scaleView.setScale(converter.getDepthScale());
		scaleView.setRevert(flipVertical);
	}
	
	/**
	 * Every touch on the root view goes to the fling detector and pulls focus to the root, which
	 * takes focus away from the annotation edit box.
	 */
	protected void setupTouch() {
		gestureDetector = new GestureDetector(activity, new FlingListener());
		rootView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				gestureDetector.onTouchEvent(event);
				rootView.setFocusable(true);
				rootView.setFocusableInTouchMode(true);
				rootView.requestFocus();
				// Returning true keeps the whole gesture on the root view so the detector sees the
				// move and up events it needs to recognise a fling.
				return true;
			}
		});
		rootView.setClickable(true);
		rootView.setLongClickable(true);
	}

	protected class FlingListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2,
				float velocityX, float velocityY) {
			// The gesture detector can pass a null start event, so such a fling is ignored.
			if (e1 == null || e2 == null) 
				return false;
			// Differences are start minus end, so a positive horizontal value means the finger
			// moved left and a positive vertical value means it moved up.
			float horizontalDiff = e1.getX() - e2.getX();
			float verticalDiff = e1.getY() - e2.getY();
			float absHorizontalDiff = Math.abs(horizontalDiff);
			float absVerticalDiff = Math.abs(verticalDiff);
			ScanFrame controller = ConnectionManager.getInstance(activity).getController();
			// A fling that is mostly along x sends one of two navigation messages to the listener,
			// and only while the controller is not scanning. A fling that is mostly along y steps
			// the depth up or down (increaseDepth/decreaseDepth), and only while scanning.
			if (absHorizontalDiff > absVerticalDiff) {
				if (controller != null && !controller.isEnabled()) {
					if (listener != null) {
						if (horizontalDiff > 0) {
							Message message = new Message();
							message.what = 8193;
							listener.sendMessage(message);
						} else {
							Message message = new Message();
							message.what = 8194;
							listener.sendMessage(message);
						}						
					}
				}				
			} else {
				if (controller != null && controller.isEnabled()) {
					if (verticalDiff > 0) {
						// A frozen viewer is switched back to live before the depth step is
						// sent to the controller.
						if (!liveMode)
							applyLiveState(true, false);
						// flipVertical inverts which direction steps deeper, in the same way it
						// reverts the scale.
						if (flipVertical) {
							controller.decreaseDepth();
						} else {
							controller.increaseDepth();
						}						
					} else {
						if (!liveMode)
							applyLiveState(true, false);
						if (flipVertical) {
							controller.increaseDepth();
						} else {
							controller.decreaseDepth();
						}						
					}
				}
			}
			return super.onFling(e1, e2, velocityX, velocityY);
		}
	}
	
	/**
	 * Handler supplied through setHandler; horizontal flings send their messages to it, and
	 * nothing is sent while it is null.
	 */
	protected Handler listener;

	/**
	 * Ids of the enhance and colour button sets are matched as well as this layout's own, so one
	 * handler serves all of them.
	 */
	public void onClick(View view) {
		if (editMode) {
			int id = view.getId();
			// In guide editing, up sends code 0 and down sends code 1 to biopsyView.adjust; left
			// sends 2, or 5 when guideType is 2; right sends 3, or 4 when guideType is 2; out-left
			// sends 3 and out-right sends 2; each step then refreshes the labels.
			if (id == R.id.enhance_btn_up || id == R.id.general_btn_up) {
				biopsyView.adjust(0);
				updateBiopsyLabels();
			} else if (id == R.id.enhance_btn_down || id == R.id.general_btn_down) {
				biopsyView.adjust(1);
				updateBiopsyLabels();
			} else if (id == R.id.enhance_btn_left || id == R.id.general_btn_left) {
				if (USBiopsyView.guideType == 2) {
					biopsyView.adjust(5);
				}
				else {
					biopsyView.adjust(2);
				}
				updateBiopsyLabels();
			} else if (id == R.id.enhance_btn_right || id == R.id.general_btn_right) {
				if (USBiopsyView.guideType == 2) {
					biopsyView.adjust(4);
				}
				else {
					biopsyView.adjust(3);
				}
				updateBiopsyLabels();
			} else if (id == R.id.enhance_btn_sure || id == R.id.general_btn_sure) {
				editMode = false;
				biopsyAngleLabel.setVisibility(View.INVISIBLE);
				biopsyPositionLabel.setVisibility(View.INVISIBLE);
				biopsyPositionXLabel.setVisibility(View.INVISIBLE);
				setButtonsVisible(false);
			} else if (id == R.id.enhance_btn_out_left || id == R.id.general_btn_out_left) {
				biopsyView.adjust(3);
				updateBiopsyLabels();
			} else if (id == R.id.general_btn_out_right || id == R.id.enhance_btn_out_right) {
				biopsyView.adjust(2);
				updateBiopsyLabels();
			}
			
			
		}  
		else if (!editMode) {
		int id = view.getId();
		if (id == R.id.general_btn_up || id == R.id.enhance_btn_up
				|| id == R.id.color_btn_up || id == R.id.color_ex_btn_up) {
            PointMeasure.MarkPoint dummyPoint = null;
			if(markView.activeMarker!=null) {
               dummyPoint = markView.activeMarker.getSelectedPoint();
           }
          if(dummyPoint!= null) {
			   dummyPoint.y-=2;
		      markView.invalidate();
            }	

		} else if (id == R.id.general_btn_left || id == R.id.enhance_btn_left
				|| id == R.id.color_btn_left || id == R.id.color_ex_btn_left) {
            PointMeasure.MarkPoint dummyPoint1 = null;
			if(markView.activeMarker!=null) {
               dummyPoint1 = markView.activeMarker.getSelectedPoint();
           }
          if(dummyPoint1!= null) {
			    dummyPoint1.x-=2;
		      markView.invalidate();
            }	
		} else if (id == R.id.general_btn_sure || id == R.id.enhance_btn_sure
				|| id == R.id.color_btn_sure || id == R.id.color_ex_btn_sure) {
			if (markView.activeMarker != null) {
				markView.activeMarker.reset();
				markView.activeMarker = null;
				setButtonsVisible(false);

				markView.invalidate();
			}
		} else if (id == R.id.general_btn_right || id == R.id.enhance_btn_right
				|| id == R.id.color_btn_right || id == R.id.color_ex_btn_right) {
            PointMeasure.MarkPoint dummyPoint2 = null;
			if(markView.activeMarker!=null) {
               dummyPoint2 = markView.activeMarker.getSelectedPoint();
           }
          if(dummyPoint2!= null) {
			    dummyPoint2.x+=2;
		      markView.invalidate();
            }	
		} else if (id == R.id.general_btn_down || id == R.id.enhance_btn_down
				|| id == R.id.color_btn_down || id == R.id.color_ex_btn_down) {
            PointMeasure.MarkPoint dummyPoint3 = null;
			if(markView.activeMarker!=null) {
               dummyPoint3 = markView.activeMarker.getSelectedPoint();
           }
          if(dummyPoint3!= null) {
			    dummyPoint3.y+=2;
		      markView.invalidate();
            }	
		} else if (id == R.id.general_clean || id == R.id.enhance_clean
				|| id == R.id.color_clean || id == R.id.color_ex_clean) {
			if (markView.activeMarker != null) {
				markView.group.remove(markView.activeMarker);
				cleanButton.setVisibility(View.INVISIBLE); 
				markView.invalidate();
				fiveButtonsLayout.setVisibility(View.INVISIBLE);
				// If the deleted marker was the finished-type one, the group's flag is cleared so
				// a new one can be drawn.
				if (labelPending) {
					markView.group.hasFinishedMarker = false;
					labelPending = false;
				}
			} else if (markView.pendingAnnotation != null) {
				markView.group.remove(markView.pendingAnnotation);
				annotateEdit.setHint("ANNOTATE");
				annotateEdit.setVisibility(View.INVISIBLE);
				cleanButton.setVisibility(View.INVISIBLE);
				markView.invalidate();
			}
		}
		}
	}
	
	/**
	 * Sets the handler that receives the horizontal-fling navigation messages.
	 */
	public void setHandler(Handler handler) {
		listener = handler;
	}
	
	/**
	 * Clears every item from the group, closes any annotation still being edited, and resets the
	 * finished-marker state; nothing happens while the overlay has no group.
	 */
	public void cancelAnnotation() {
		if (markView.group != null) {
			markView.group.clear();
			saveAnnotation();
			markView.invalidate();
			markView.group.hasFinishedMarker = false;
			labelPending = false;
			setButtonsVisible(false);
		}
	}
	
	/**
	 * Starts creating a new measurement or annotation and installs the overlay's touch handler;
	 * any biopsy guide edit is ended first so the touches go to measuring.
	 */
	@SuppressLint("ClickableViewAccessibility")
	public void addMeasure(MeasureItem item) {
		if (editMode) {
			editMode = false;
			biopsyAngleLabel.setVisibility(View.INVISIBLE);
			biopsyPositionLabel.setVisibility(View.INVISIBLE);
			biopsyPositionXLabel.setVisibility(View.INVISIBLE);
			setButtonsVisible(false);
		}
		if (markView == null) 
			return;
        
		// Creation is refused while an annotation is still waiting for its placement tap, or while
		// a marker is still waiting for its points; an annotation already placed and being edited
		// is saved first.
		if (markView.currentAnnotation != null) {
			Log.d("TTT", "Finish Annotate Creating first.");
			return;
		}
		if (markView.pendingAnnotation != null) {
			saveAnnotation();
        }
		if (markView.pendingMarker != null) {
			Log.d("TTT", "Finish Measure Creating first.");
			return;
		}
		// At most four type-1 items may exist; a fifth is refused with a toast.
		if (item.getType() == 1 && markView.group.countByType(1) >= 4) {
			Log.d("TTT", "Too much Measuring.");
			Toast toast = Toast.makeText(activity, activity.getString(R.string.measure_max), Toast.LENGTH_LONG);
			toast.show();
			return;
		}
		// Only one finished-type marker is kept: adding a new one removes the old finished marker
		// from the group before the new one is added.
		if (item.getType() == 1 && markView.group.hasFinishedMarker && ((PointMeasure)item).isFinished()) {
			if (markView.group.getFinishedMarker() != null) {
				markView.group.remove(markView.group.getFinishedMarker());
				markView.group.hasFinishedMarker = false;
				labelPending = false;
			}
		}
			// The group is reset before the new item is added, and after this the new item is the
			// only one being created.
			markView.group.reset();
		markView.group.add(item);
		
		if (item.getType() == 1) {		
			markView.pendingMarker = (PointMeasure)item;
	    	
		      // The renderer is prepared with the last drawn frame so that its depth scale matches
		      // the image the marker is placed on.
		      ImageRenderer converter = ImageRenderer.forKey("GENERAL_VIEW_DSCOR");
		       converter.prepare(frame);
                float scaleFactor = converter.getDepthScale();
		       markView.pendingMarker.setScaleX(scaleFactor);
		       
		       markView.pendingMarker.setHighlighted(markerHighlight);
		       // Finished-type markers use mark bitmap 4 for both the normal and the active state;
		       // the others use their own index, with a separate active bitmap.
		       if(markView.pendingMarker.isFinished()) {
	            Bitmap localBitmap = markView.getMarkBitmap(4, false);
	            Bitmap activeBitmap  = markView.getMarkBitmap(4, false); 
	            markView.pendingMarker.setBitmaps(localBitmap, activeBitmap);
		       }
			  else {
			       Bitmap localBitmap = markView.getMarkBitmap(markView.pendingMarker.getIndex(), false);
		           Bitmap activeBitmap  = markView.getMarkBitmap(markView.pendingMarker.getIndex(), true);
	  	           markView.pendingMarker.setBitmaps(localBitmap, activeBitmap);
			  }
	        
		       // Nothing stays selected while a new marker is being placed.
		       markView.activeMarker = null;
			
		} else if (item.getType() == 2) {

			// An annotation is selected at once but stays out of pendingAnnotation until a tap
			// gives it valid bounds.
			markView.currentAnnotation = (AnnotateMark)item;
			markView.currentAnnotation.select();
			markView.pendingAnnotation = null;
		}
					
		markView.invalidate();
		markView.setClickable(true);
		// Replaced on each addMeasure call; downY keeps the y of the last down event so that a
		// later move can measure how far the finger has travelled.
		markView.setOnTouchListener(new View.OnTouchListener() {
			
			float downY;
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				// Every touch on the overlay hides the soft keyboard.
				InputMethodManager imm = (InputMethodManager)activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(annotateEdit.getWindowToken(), 0);
				
				if (editMode) {
					return onEditTouch(v, event);
				} else {
					return onMeasureTouch(v, event);
				}
			}
			// Touches during guide editing are not handled here and pass on.
			protected boolean onEditTouch(View v, MotionEvent event) {
				return false;				
			}
			// Each event builds two points: p is the raw touch and point is shifted 0.7 dipScale
			// up and to the left; for example, with dipScale at 100 px, a touch at (500, 500)
			// gives point (430, 430).
			protected boolean onMeasureTouch(View v, MotionEvent event) {
				Log.d("tttt", "editMeasure: ");
				float fx = event.getX();
				float fy = event.getY();

				ImageRenderer.Point p = new ImageRenderer.Point(fx, fy);
				ImageRenderer.Point point = new ImageRenderer.Point((float) (fx - 0.7 * dipScale), (float) (fy - 0.7 * dipScale));
				switch (event.getAction()) {
				// A down event places a waiting annotation, adds a point to a marker being
				// created, or else selects what lies under the finger, in that order.
				case MotionEvent.ACTION_DOWN:
                    touchHeld = true;				
					downY = event.getY();
					// Clamps the annotation so its edit box stays inside the root view; with a
					// root 1080 wide and a box 300 wide, fx is capped at 700.
					if (markView.currentAnnotation != null && !markView.currentAnnotation.isValid()) {
						if (fy > rootView.getHeight() - annotateEdit.getHeight()) {
							fy = rootView.getHeight() - annotateEdit.getHeight();
						}
						if (fx > rootView.getWidth() - annotateEdit.getWidth() - 80) {
							fx = rootView.getWidth() - annotateEdit.getWidth() - 80;
						}
						// The placed annotation gets the edit box's width and a height of 50 px.
						PointMeasure.Bounds bounds = new PointMeasure.Bounds(fx, fy, annotateEdit.getWidth(), 50);
						markView.currentAnnotation.setBounds(bounds);
						markView.invalidate();
						// Once the bounds make it valid, the annotation moves to pendingAnnotation
						// so that the edit box opens below.
						if (markView.currentAnnotation.isValid()) {
							markView.pendingAnnotation = markView.currentAnnotation;
							markView.currentAnnotation = null;
						}
					} else if (markView.pendingMarker != null && !markView.pendingMarker.isValid()) {
						// A finished-type marker takes the raw touch point, since it is drawn by
						// dragging; the other types take the offset point, one per tap, until
						// isValid says they have enough.
						if(markView.pendingMarker.isFinished()) {
							markView.pendingMarker.addPoint(p);
						} else {
						    markView.pendingMarker.addPoint(point);
						    markView.invalidate();
						    if (markView.pendingMarker.isValid()) {
							  markView.pendingMarker = null;
						    }
							// The point that was just placed is hit-tested, so a marker completed
							// by this tap becomes the active one.
							MeasureItem measureItem = markView.group.hitTest(point);
							if (measureItem != null && measureItem.getType() == 1) {
								markView.activeMarker = (PointMeasure)measureItem;
							}
					    }
					} else {
						// not measure creating
						markView.group.reset(); // mark reset first
						// With nothing being created, any selection is dropped and the hit item,
						// if there is one, becomes the selection.
						markView.activeMarker = null;
						// A hit marker becomes active and its selected point follows the finger
						// only if the finger stays down for the delay; a hit annotation replaces
						// the one being edited, after that one is saved.
						MeasureItem measureItem = markView.group.hitTest(p);
						if (measureItem != null) {
							if (measureItem.getType() == 1) {
								markView.activeMarker = (PointMeasure)measureItem;
								delayedMove(fx, fy);
							} else if (measureItem.getType() == 2) {
								saveAnnotation();
								markView.pendingAnnotation = (AnnotateMark)measureItem;
							}
						} else {
							// A tap on empty space closes any annotation being edited and leaves
							// nothing selected.
							if (labelPending){								
								EditableMeasure viewpoint = (EditableMeasure)markView.group.getFinishedMarker();
								if (viewpoint != null && isNearPoint(viewpoint.getPoints(), p)) {
									System.out.println("hhhhhhhhhh------->");
									point = new ImageRenderer.Point(viewpoint.getBounds().x + 5, viewpoint.getBounds().y + 5);
									measureItem = markView.group.hitTest(point);
								} 
								markView.activeMarker = null;
								saveAnnotation();
							}
							else{
								markView.activeMarker = null;
								saveAnnotation();
							}
						}
					}
					// for UI
					if (markView.activeMarker != null) {
						if (markView.activeMarker.isActive()) {
							cleanButton.setX(markView.activeMarker.getBounds().x + markView.activeMarker.getBounds().width - 40);
							cleanButton.setY(markView.activeMarker.getBounds().y + 10);
							cleanButton.setVisibility(View.VISIBLE);
							
							if (markView.activeMarker.isFinished()) {
								labelPending = true;
							}
						}
					} else if (markView.pendingAnnotation != null) {
						cleanButton.setX(markView.pendingAnnotation.getBounds().x + markView.pendingAnnotation.getBounds().width);
						cleanButton.setY(markView.pendingAnnotation.getBounds().y);
						cleanButton.setVisibility(View.VISIBLE);
					} else {
						cleanButton.setVisibility(View.INVISIBLE);
					}
					markView.invalidate();
						
					// With no active marker, the overlay stops being clickable once nothing is
					// being created or a finished-type marker is complete; while a marker still
					// needs points it stays clickable.
					if (markView.activeMarker == null) {
						setButtonsVisible(false);
						if (markView.pendingMarker != null) {
							if (markView.pendingMarker.isFinished() && ((EditableMeasure)markView.pendingMarker).isComplete()) {
								markView.setClickable(false);
							}
						} else {
							markView.setClickable(false);
						}
					}
					else {
						// An active marker keeps the overlay clickable, and the arrow buttons
						// appear only when one of its points is selected.
						markView.setClickable(true);
						if (markView.activeMarker.getSelectedPoint() != null) {
							setButtonsVisible(true);
						}
					}
					
					// Opens the edit box over the annotation being edited, with its width, and
					// shows its saved text or the hint when the text is null or empty.
					if (markView.pendingAnnotation != null) {
						PointMeasure.Bounds bounds = markView.pendingAnnotation.getBounds();
						annotateEdit.setX(bounds.x);
						annotateEdit.setY(bounds.y);
						annotateEdit.setWidth((int)bounds.width);
						String text = markView.pendingAnnotation.getText();
						if (text == null) {
							annotateEdit.setHint("ANNOTATE");
						} else if (text.length() <= 0) {
							annotateEdit.setHint("ANNOTATE");
						} else {
							annotateEdit.setText(text);
						}
						annotateEdit.setVisibility(View.VISIBLE);
					
					}
					break;
					
				// A move extends a finished-type marker with each raw point; otherwise it drags
				// the selected point of the active marker.
				case MotionEvent.ACTION_MOVE: 
					if (markView.pendingMarker != null && markView.pendingMarker.isFinished()) {
						point = new ImageRenderer.Point(event.getX(), event.getY());
	                   markView.pendingMarker.addPoint(point);
	                   markView.invalidate();
					   labelPending = true;								
					}
					else if ((markView.activeMarker != null) && 
					(markView.activeMarker.getSelectedPoint() != null)) {
						// Only vertical travel is measured: with a down at y = 500, a move to 505
						// is ignored, while a move to 512 starts the drag and clears touchHeld so
						// the delayed move will not also act.
						float distance = Math.abs(downY - event.getY());
						if (distance > 10) {
							touchHeld = false;
							Log.d("tttt", "editMeasure: " + (downY - event.getY()));
							markView.activeMarker.getSelectedPoint().x = (float) (event.getX() - 0.7 * dipScale);
							markView.activeMarker.getSelectedPoint().y = (float) (event.getY() - 0.7 * dipScale);
							markView.invalidate();
						}
					}
					
					
					break;
					
				// Lifting ends a finished-type marker: the last raw point is added, the marker is
				// completed and creation ends.
				case MotionEvent.ACTION_UP:
					if (markView.pendingMarker != null && markView.pendingMarker.isFinished()) {
						ImageRenderer.Point p1 = new ImageRenderer.Point(event.getX(), event.getY());
						markView.pendingMarker.addPoint(p1);
						((EditableMeasure)markView.pendingMarker).complete();
					    markView.pendingMarker = null;
					}
					
					// Lifting cancels any delayed move that is still waiting.
					touchHeld = false;
					break;
				}
				// Returns false so the event goes on to markView's own handling; the clickable
				// flag set above is what that handling sees.
				return false;
				
			}
			
			// true when p lies within 20 px of one of the points
			private boolean isNearPoint(ArrayList<ImageRenderer.Point> pointList, ImageRenderer.Point p) {
				// The sentinel of 10000 stays when no point is within the 50 px threshold, and
				// then the result is false; for points at 30 and 15 px the nearest is 15, which
				// gives true.
				float distance = 10000;
				float threshold = 50; 
				
				for (int i=0;i<pointList.size();i++){
					ImageRenderer.Point tempPoint = pointList.get(i);
					float dis =(float)
							Math.sqrt((tempPoint.x - p.x)*(tempPoint.x - p.x) + (tempPoint.y - p.y)*(tempPoint.y - p.y));
					if (dis <  threshold) {
						if (dis < distance) {
							distance = dis;
						}
				    }
				}
				if (distance < 20)
					return true;
				else 
					return false;
				
			}

		});
		
	}
	
	
	/**
	 * Waits off the UI thread, then reads touchHeld and moves the point on the UI thread, where the
	 * touches are handled, so lifting or dragging within 300 ms cancels the move.
	 */
	private void delayedMove(final float fx, final float fy){
		
		// A new thread is started for each selecting tap, so several may wait at once; each one
		// checks touchHeld and the current selection only when it runs.
		Thread delayedMoveThread = new Thread(){
			
			@Override
			public void run() {
				super.run();
				try {
					sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				markView.post(new Runnable() {
					@Override
					public void run() {
						// Uses the touch position from the down event, not the current one, with
						// the same 7 mm offset as in the touch handler.
						if ((touchHeld) && (markView.activeMarker != null) && (markView.activeMarker.getSelectedPoint() != null)) {
							markView.activeMarker.getSelectedPoint().x = (float) (fx - 0.7 * dipScale);
							markView.activeMarker.getSelectedPoint().y = (float) (fy - 0.7 * dipScale);
							markView.postInvalidate();
						}
					}
				});

			}			
		};
		
		delayedMoveThread.start();
		
		
	}
	
	/**
	 * Showing reveals only the five-button group; hiding also hides the two outer buttons, which
	 * only setBiopsyMode shows again.
	 */
	protected void setButtonsVisible(boolean visible) {
		if (visible) {
			fiveButtonsLayout.setVisibility(View.VISIBLE);			
		} else {
			fiveButtonsLayout.setVisibility(View.INVISIBLE);
			outLeftButton.setVisibility(View.INVISIBLE);
			outRightButton.setVisibility(View.INVISIBLE);
		}
	}
	
	/**
	 * Copies the edit box's text, size and text size into the annotation being edited, then ends
	 * editing and hides the box and the clean button; it does nothing when no annotation is being
	 * edited.
	 */
	protected void saveAnnotation() {
		if (markView.pendingAnnotation != null) {
			// The width and height are read before the box is hidden, so they are still the sizes
			// it was shown with.
			String text = annotateEdit.getText().toString();
			markView.pendingAnnotation.setText(text);
			int w = annotateEdit.getWidth();
			int h = annotateEdit.getHeight();
			PointMeasure.Bounds bounds = markView.pendingAnnotation.getBounds();
			bounds.width = w;
    		bounds.height = h;
            markView.pendingAnnotation.setBounds(bounds);
            float textSize = annotateEdit.getTextSize();
            markView.pendingAnnotation.setTextSize(textSize);
            // Clearing the reference here means a second call does nothing.
            markView.pendingAnnotation = null;
            annotateEdit.setText("");
            annotateEdit.setVisibility(View.INVISIBLE);
            cleanButton.setVisibility(View.INVISIBLE);
        }
	}

	@Override
	public boolean isEditable() {
		return true;
	}
	
	/**
	 * Mode 1 and mode 2 both start guide editing, and mode 2 also shows the two outer buttons; any
	 * other mode leaves editMode as it is, but the labels are still refreshed to match the guide
	 * type.
	 */
	public void setBiopsyMode(int mode) {
		if (biopsyView != null) {
			biopsyView.setBiopsy(mode);
			
			if (mode == 1) {
				outLeftButton.setVisibility(View.INVISIBLE);
				outRightButton.setVisibility(View.INVISIBLE);
				editMode = true;
			}
			else if (mode == 2){
				outLeftButton.setVisibility(View.VISIBLE);
				outRightButton.setVisibility(View.VISIBLE);
				editMode = true;
			}
			updateBiopsyLabels();
		}
	}
	
	/**
	 * Ignored when the layout has no biopsy view.
	 */
	public void setBiopsyRight(boolean isRight) {
		if (biopsyView == null)
			return;
		biopsyView.setBiopsyR(isRight);
	}
	
	/**
	 * Ignored when the layout has no biopsy view.
	 */
	public void setRevertMode(boolean mode) {
		if (biopsyView == null)
			return;
		biopsyView.setRevert(mode);
	}
	
	/**
	 * Shows the labels of the current guide type and the arrow buttons, or hides them all when the
	 * type is neither 1 nor 2.
	 */
	protected void updateBiopsyLabels() {
		// The pattern keeps exactly one decimal: 12.345 is shown as 12.3 and 5 as 5.0.
		DecimalFormat format = new DecimalFormat("##0.0");
		if (USBiopsyView.guideType == 1) {
			biopsyPositionLabel.setText("Position: " + format.format(USBiopsyView.linearGuide.position) + "mm");
			biopsyAngleLabel.setText("Angle: " + USBiopsyView.linearGuide.angle + "°");
			biopsyPositionLabel.setVisibility(View.VISIBLE);
			biopsyPositionXLabel.setVisibility(View.INVISIBLE);
			biopsyAngleLabel.setVisibility(View.VISIBLE);
			biopsyAngleLabel.invalidate();
			setButtonsVisible(true);
			
		}
		else if (USBiopsyView.guideType == 2) {
			// For guide type 2 the three labels show the Y position, the X position and the
			// radius, so the angle label shows the radius.
			biopsyPositionLabel.setText("PositionY: " + format.format(USBiopsyView.convexGuide.positionY) + "mm");
			biopsyPositionXLabel.setText("PositionX: " + format.format(USBiopsyView.convexGuide.positionX) + "mm");
			biopsyAngleLabel.setText("Radius: " + format.format(USBiopsyView.convexGuide.radius) + "mm");
			biopsyPositionLabel.setVisibility(View.VISIBLE);
			biopsyPositionXLabel.setVisibility(View.VISIBLE);
			biopsyAngleLabel.setVisibility(View.VISIBLE);
			setButtonsVisible(true);
		}
		else {
			// With no known guide, the labels and all arrow buttons are hidden.
			biopsyPositionLabel.setVisibility(View.INVISIBLE);
			biopsyPositionXLabel.setVisibility(View.INVISIBLE);
			biopsyAngleLabel.setVisibility(View.INVISIBLE);
			setButtonsVisible(false);
		}
	}
	
	/**
	 * Mode 1 clears the finished-marker flag when an overlay exists; any other mode leaves guide
	 * editing and hides its labels and buttons, if a biopsy view exists.
	 */
	@Override
	public void setMode(int mode) {
		super.setMode(mode);
		if (mode == 1) {
			if (markView != null) {
				labelPending = false;
			}
		} else if (biopsyView != null) {
			editMode = false;
			biopsyAngleLabel.setVisibility(View.INVISIBLE);
			biopsyPositionLabel.setVisibility(View.INVISIBLE);
			biopsyPositionXLabel.setVisibility(View.INVISIBLE);
			setButtonsVisible(false);	
		}
	}
}
