/*
 * Placeholder viewer that shows no image: it ignores every frame and shows fixed dashes, a freeze
 * label and a 0/0 count. setActivity runs the parent's setup, swaps in the idle layout and starts
 * a one-second clock. The clock's Timer thread only posts a message, and the Handler then writes
 * the time into timeLabel on its own thread. onLiveChanged makes the labels fully opaque in live
 * mode and invisible otherwise.
 */
package com.mimero.wirelessusgkit.view;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mimero.imaging.Frame;
import com.mimero.wirelessusgkit.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class IdleViewer extends ScanPanel {
	TextView         timeLabel;
	TextView         gainLabel;
	TextView         zoomLabel;
	/**
	 * The message code for a clock tick; handleMessage ignores any other code.
	 */
	private final int updateMessage = 100001;
	/**
	 * Created without a Looper argument, so the handler runs on the thread that constructs the
	 * viewer, and that thread must have a Looper. updateClock therefore touches timeLabel there,
	 * not on the timer thread.
	 */
	Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
				case updateMessage:
					updateClock();
					break;
				default:
					break;
			}
		}
	};
	protected static IdleViewer instance;

	public static synchronized IdleViewer getNullInstance() {
		if (instance == null) {
		    instance = new IdleViewer();
		}
		return instance;
	}
			
	@Override
	public void setActivity(Activity activity) {
		// super.setActivity runs first, and rootView is then replaced by the idle layout.
		super.setActivity(activity);
		rootView = this.activity.getLayoutInflater().inflate(R.layout.null_viewer, null);
        timeLabel = (TextView)rootView.findViewById(R.id.null_timelabel);
        zoomLabel = (TextView)rootView.findViewById(R.id.null_zoomlabel);
        gainLabel = (TextView)rootView.findViewById(R.id.null_gainlabel);
        toolbarContainer = (LinearLayout)rootView.findViewById(R.id.null_patient_view);
        modeText    = (TextView) rootView.findViewById(R.id.null_live_label);
        frameText   = (TextView) rootView.findViewById(R.id.null_count_label);
        controlBar = (LinearLayout)rootView.findViewById(R.id.null_information);
        // Starts a new Timer each time it is called; the clock an earlier call started is cancelled.
        startClock();
	    // No frames are shown here, so depth, gain and frame count display fixed placeholders.
	    zoomLabel.setText("D: --");
	    gainLabel.setText("GN: --");
	    String freezeStr = rootView.getResources().getString(R.string.freeze);
	    modeText.setText(freezeStr);
	    frameText.setText("0"+"/"+"0");
	}

	@Override
	public void onFrame(Frame data){
	}

	Timer clock;

	public void startClock(){
		if (clock != null) {
			clock.cancel();
		}
		// With delay 0 and period 1000 ms, the first tick fires at once and then once a second on
		// the Timer's own thread.
		clock = new Timer();
		clock.schedule(new TimerTask() {
			@Override
			public void run() {
				Message msg = new Message();
				msg.what = updateMessage;
				handler.sendMessage(msg);
			}
		},0,1000);
	}

	public void updateClock(){
		// Formats the date and the 24-hour time to the second, using the device clock and the
		// default time zone.
		SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Date date = new Date();
		String dateTime = df.format(date);
		timeLabel.setText(dateTime);
	}

	@Override
	protected void onLiveChanged(boolean liveMode) {
		super.onLiveChanged(liveMode);
		if(liveMode) {
			setTextAlpha(10);
		} else {
			setTextAlpha(0);
		}
	}

	protected void setTextAlpha(int a) {
		int x = 255*a/10;
		timeLabel.setTextColor(Color.argb(x, 0xff, 0xff, 0xff));
		gainLabel.setTextColor(Color.argb(x, 0xff, 0xff, 0xff));
		zoomLabel.setTextColor(Color.argb(x, 0xff, 0xff, 0xff));
		// The patient labels follow a only in live mode; otherwise they are hidden whatever a is.
		// If the id label is missing, the other three labels are skipped as well.
		if(liveMode) {
			TextView id_lb = (TextView)toolbarContainer.findViewById(R.id.patient_id_label);
			if(id_lb != null) {
				id_lb.setTextColor(Color.argb(x, 0xff, 0xff, 0xff));
				((TextView) toolbarContainer.findViewById(R.id.patient_name_label)).setTextColor(Color.argb(x, 0xff, 0xff, 0xff));
				((TextView) toolbarContainer.findViewById(R.id.patient_sex_label)).setTextColor(Color.argb(x, 0xff, 0xff, 0xff));
				((TextView) toolbarContainer.findViewById(R.id.patient_age_label)).setTextColor(Color.argb(x, 0xff, 0xff, 0xff));
			}
		}else {
			TextView id_lb = (TextView)toolbarContainer.findViewById(R.id.patient_id_label);
			if(id_lb != null) {
				id_lb.setTextColor(Color.argb(0, 0xff, 0xff, 0xff));
				((TextView) toolbarContainer.findViewById(R.id.patient_name_label)).setTextColor(Color.argb(0, 0xff, 0xff, 0xff));
				((TextView) toolbarContainer.findViewById(R.id.patient_sex_label)).setTextColor(Color.argb(0, 0xff, 0xff, 0xff));
				((TextView) toolbarContainer.findViewById(R.id.patient_age_label)).setTextColor(Color.argb(0, 0xff, 0xff, 0xff));
			}
		}
	}
}
