/*
 * Receives the messages posted by ConnectionManager on the thread of its looper and turns each
 * code into a callback; subclasses override only the callbacks they need, since every default does
 * nothing. Codes with no matching case are ignored.
 */
package com.mimero.imaging;

import android.os.Handler;
import android.os.Message;

public class EventHandler extends Handler {
/**
 *
 * This is communicating via message loop
 *
 */
	public static final int DEVICE_WHAT = 8001;
	public static final int RUNNING_WHAT = 8002;
	public static final int PAUSED_WHAT = 8003;
	public static final int STEP_WHAT = 8004;
	public static final int MESSAGE_WHAT = 8005;
	public static final int DATA_WHAT = 8006;
	public static final int CHANNEL_WHAT = 8007;
	
	public void onDeviceChanged(Examination device){}
	public void onRunChanged(boolean state){}
	public void onPausedChanged(boolean state) {}
	public void onStepChanged(int index) {}
	public void onMessageText(String message) {}
	public void onData(Frame frame) {}
	public void onStopped() {}



	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);

		boolean flag;
		
		switch(msg.what) {
		
		case DEVICE_WHAT:
			onDeviceChanged((Examination) msg.obj);
			break;

		case RUNNING_WHAT:
			// For RUNNING_WHAT and PAUSED_WHAT, any positive arg1 means true; 0, the default,
			// means false.
			flag = false;
			if(msg.arg1>0) {
				flag = true;

			}
			onRunChanged(flag);
			break;
			
		case PAUSED_WHAT:
			flag = false;
			if(msg.arg1>0)
				flag = true;
			onPausedChanged(flag);
			break;

		case STEP_WHAT:
			onStepChanged(msg.arg1);
			break;
		// No argument is read; this code only signals onStopped.
		case CHANNEL_WHAT:
			onStopped();
			break;
		case MESSAGE_WHAT:
			onMessageText((String) msg.obj);
			break;
		case DATA_WHAT:
			onData((Frame) msg.obj);
			break;
		}
	}

}
