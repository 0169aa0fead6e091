/*
 * Turns the Wi-Fi network the phone is joined to into an active scanning device and fans its
 * events out to registered Android Handlers. A single shared instance is created on the first
 * getInstance call with a context, which also sets up RenderScript-based rendering once. When
 * monitoring is on, a background thread reads the SSID every second; on a change it maps the SSID
 * to an Examination subclass, and setDevice swaps the ScanFrame controller and announces the new
 * device. The controller reports back through the notify methods, each of which posts a Message to
 * every handler.
 */
package com.mimero.imaging;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;
import android.support.v8.renderscript.RenderScript;

import java.util.ArrayList;
import java.util.concurrent.CopyOnWriteArrayList;

public class ConnectionManager {
	/**
	 *
	 * Watches the Wi-Fi network and manages the device found from its SSID
	 *
	 */
	private static ConnectionManager instance = null;

	/**
	 * Returns null while no instance exists and the context is null; later calls ignore their
	 * context, so the first non-null context is the one kept.
	 */
	public static synchronized ConnectionManager getInstance(Context context) {

		if(instance==null && context!=null) {
			instance = new ConnectionManager(context);
			initRenderScript(context);


		}


		return instance;
	}

	/**
	 * Runs only once, when the shared instance is first made; the renderers and enhancer all share
	 * one RenderScript, and each of the two setup calls gets its own ScriptKernels.
	 */
	protected static void initRenderScript(Context context) {
		RenderScript renderScript = RenderScript.create(context);
		ImageRenderer.init(renderScript, new ScriptKernels(renderScript));
		RenderContext.setContext(renderScript, new ScriptKernels(renderScript));
		EnhanceScript contrastTransform = new EnhanceScript(renderScript);
		ImageEnhancer.getInstance().init(renderScript, contrastTransform);


		Preferences.getInstance(context);

	}

	protected Context context;
	/**
	 * Copy-on-write lets dispatch iterate while handlers are added or removed from another thread.
	 */
	protected CopyOnWriteArrayList<Handler> handlers;
	protected ConnectionManager(Context context) {
		this.context = context;
		handlers = new CopyOnWriteArrayList<Handler>();

	}
	/**
	 * Ignores null and any handler already present, compared by identity, so a handler never gets
	 * the same event twice.
	 */
	public void addHandler(Handler handler) {
		if(handler==null)
			return;
		for(int i=0;i<this.handlers.size();i++) {
			if(this.handlers.get(i)==handler)
				return;
		}

		this.handlers.add(handler);
	}
	/**
	 * Removes only the first identical entry; an unregistered or null handler is a no-op.
	 */
	public void removeHandler(Handler handler) {

		if(handler==null)
			return;
		for(int i=0;i<this.handlers.size();i++) {
			if(this.handlers.get(i)==handler) {
				this.handlers.remove(i);
				return;
			}
		}
	}

	/**
	 * Non-null while monitoring is on; turning it off asks the thread to stop and drops the
	 * reference, so turning it on again starts a fresh thread with an empty last SSID and the
	 * current network is parsed anew.
	 */
	private WifiMonitor wifiMonitor = null;
	public void setMonitoring(boolean monitoring) {
		if(monitoring) {
			if(wifiMonitor==null) {
				wifiMonitor = new WifiMonitor();
				wifiMonitor.start();
			}
		}
		else {
			if(wifiMonitor!=null) {
				wifiMonitor.stopMonitoring();
				wifiMonitor = null;
			}
		}
	}


	protected Examination device = null;
	protected ScanFrame controller = null;
	/**
	 * Clears the device without posting DEVICE_WHAT, so handlers are not told of the loss.
	 */
	public synchronized void release() {
		setMonitoring(false);
		if(controller!=null) {
			controller.release();
			controller = null;
		}

		device = null;
	}
	/**
	 * Any non-null device counts as a change, even one equal to the current device; null counts
	 * only if a device was set. On a change the old controller is released before the new one is
	 * created, wired to this manager as its listener and prepared, and then DEVICE_WHAT is posted
	 * with the new device or null.
	 */
	protected void setDevice(Examination newDevice) {

		boolean changed = false;

		if(newDevice!=null) {
			device = newDevice;
			changed = true;
		}
		else {
			if(device!=null) {
				device=null;
				changed = true;
			}
		}

		if(changed) {
			if(controller!=null)
				controller.release();
			if(device!=null) {
				controller = device.createFrame();
				controller.listener = this;
				controller.prepare();
			}
			else {
				controller = null;
			}
		}

		if(changed) {
			Message msg = new Message();
			msg.what = EventHandler.DEVICE_WHAT;
			msg.obj = device;
			dispatch(msg);
		}


	}
	public Examination getDevice() {
		return device;
	}

	public ScanFrame getController() {

		return controller;
	}


	protected String[] supportedModels = null;
	/**
	 * A null array is ignored, so the list cannot be cleared once set; while it is null every SSID
	 * maps to no device.
	 */
	public void setSupportedModels(String[] models) {
		if(models!=null)
			supportedModels = models;
	}
	protected String[] blockedModels = null;
	/**
	 * Walks supportedModels in order and builds the Examination class tied to the first model
	 * whose name, followed by a space, starts the SSID; models not listed are never matched even
	 * if the SSID fits.
	 */
	protected Examination parseDevice(String name) {

		if(supportedModels==null)
			return null;

		Examination newDevice = null;

		for(int i=0;i<supportedModels.length;i++) {
			// The trailing space keeps prefixes apart: with SSID "SL-3S 01", model "SL-3" needs
			// "SL-3 " and fails, so only "SL-3S" can match.
			if(supportedModels[i].equals("SV-1") && name.startsWith("SV-1 ")) {
				newDevice = new WmpExamination(name);
			}
			else if(supportedModels[i].equals("SV-1S") && name.startsWith("SV-1S ")) {
				newDevice = new WmpExamination(name);
			}
			else if(supportedModels[i].equals("SV-1A") && name.startsWith("SV-1A ")) {
				newDevice = new MModeImaging(name);
			}
			else if(supportedModels[i].equals("SV-1SA") && name.startsWith("SV-1SA ")) {
				newDevice = new WmpExamination(name);
			}
			else if(supportedModels[i].equals("SV-2") && name.startsWith("SV-2 ")) {
				newDevice = new WmpExamination(name);
			}

			else if(supportedModels[i].equals("HD-1A") && name.startsWith("HD-1A ")) {
				newDevice = new WhpPreset(name);
			}

			else if(supportedModels[i].equals("SS-1") && name.startsWith("SS-1 ")){
				newDevice = new WspPreset(name);
			}

			else if(supportedModels[i].equals("SS-2") && name.startsWith("SS-2 ")){
				newDevice = new WspPreset(name);
			}

			else if(supportedModels[i].equals("SS-1A") && name.startsWith("SS-1A ")){
				newDevice = new WspPreset(name);
			}

			else if(supportedModels[i].equals("SS-1S") && name.startsWith("SS-1S ")){
				newDevice = new WspPreset(name);
			}


			else if(supportedModels[i].equals("SS-2S") && name.startsWith("SS-2S ")){
				newDevice = new WspScanMode(name);
			}

			else if(supportedModels[i].equals("SS-3S") && name.startsWith("SS-3S ")){
				newDevice = new SectorImaging(name);
			}

			else if(supportedModels[i].equals("SL-1") && name.startsWith("SL-1 ")) {
				newDevice = new WlpLinearPresetA(name);
			}
			else if(supportedModels[i].equals("SL-2") && name.startsWith("SL-2 ")) {
				newDevice = new WlpLinearPresetB(name);
			}
			else if(supportedModels[i].equals("SL-3") && name.startsWith("SL-3 ")) {
				newDevice = new WlpLinearPresetA(name);
			}
			else if(supportedModels[i].equals("SL-1S") && name.startsWith("SL-1S ")) {
				newDevice = new WlpLinearPresetA(name);
			}
			else if(supportedModels[i].equals("SL-2S") && name.startsWith("SL-2S ")) {
				newDevice = new WlpLinearPresetA(name);
			}
			else if(supportedModels[i].equals("SL-3S") && name.startsWith("SL-3S ")) {
				newDevice = new WlpLinearPresetA(name);
			}
			else if(supportedModels[i].equals("SL-2C") && name.startsWith("SL-2C ")) {
				newDevice = new WlpLinearPresetA(name);
			}
			else if(supportedModels[i].equals("SS-3C") && name.startsWith("SS-3C ")) {
				newDevice = new WapImagingModeA(name);
			}

			else if(supportedModels[i].equals("SL-3V") && name.startsWith("SL-3V ")) {
				newDevice = new WlpLinearPresetA(name);
			}

			else if(supportedModels[i].equals("SC-1S") && name.startsWith("SC-1S ")) {
				newDevice = new WcpDopplerPreset(name);
			}

			else if(supportedModels[i].equals("SC-2S") && name.startsWith("SC-2S ")) {
				newDevice = new WcpImagingPresetC(name);
			}

			else if(supportedModels[i].equals("SF-1") && name.startsWith("SF-1 ")) {
				newDevice = new WfpDopplerPresetA(name);
			}
			else if(supportedModels[i].equals("SF-1A") && name.startsWith("SF-1A ")) {
				newDevice = new WfpDopplerPresetB(name);
			}
			else if(supportedModels[i].equals("SF-1B") && name.startsWith("SF-1B ")) {
				newDevice = new WfpDopplerPresetC(name);
			}
			else if(supportedModels[i].equals("SU-1") && name.startsWith("SU-1 ")) {
				newDevice = new DopplerMode(name);
			}

			else if(supportedModels[i].equals("SU-2") && name.startsWith("SU-2 ")) {
				newDevice = new PulsedDopplerMode(name);
			}

			else if(supportedModels[i].equals("SX-1") && name.startsWith("SX-1 ")) {
				newDevice = new CombinedImaging(name);
			}

			else if(supportedModels[i].equals("SL-2T") && name.startsWith("SL-2T ")) {
				newDevice = new WlpLinearPresetA(name);
			}

			else if(supportedModels[i].equals("SL-3T") && name.startsWith("SL-3T ")) {
				newDevice = new WlpLinearPresetA(name);
			}

			else if(supportedModels[i].equals("KL-1") && name.startsWith("KL-1 ")) {
				newDevice = new WlpLinearPresetA(name);
			}

			else if(supportedModels[i].equals("KL-2") && name.startsWith("KL-2 ")) {
				newDevice = new WlpLinearPresetA(name);
			}

			else if(supportedModels[i].equals("KC-1") && name.startsWith("KC-1 ")) {
				newDevice = new KcaExamination(name);
			}

			else if(supportedModels[i].equals("SS-3T") && name.startsWith("SS-3T ")) {
				newDevice = new WapImagingModeB(name);
			}

			else if(supportedModels[i].equals("SL-2H") && name.startsWith("SL-2H ")) {
				newDevice = new WhpAdvancedPreset(name);
			}

			else if(supportedModels[i].equals("SL-5C") && name.startsWith("SL-5C ")) {
				newDevice = new WlpLinearPresetA(name);
			}

			else if(supportedModels[i].equals("SX-1C") && name.startsWith("SX-1C ")) {
				newDevice = new DualProbeSystem(name);
			}

			else if(supportedModels[i].equals("SS-5C") && name.startsWith("SS-5C ")) {
				newDevice = new WapImagingModeC(name);
			}

			else if(supportedModels[i].equals("SS-5H") && name.startsWith("SS-5H ")) {
				newDevice = new WapTissueModeB(name);
			}

			else if(supportedModels[i].equals("KL-3C") && name.startsWith("KL-3C ")) {
				newDevice = new WlpLinearPresetA(name);
			}

			else if(supportedModels[i].equals("KL-4C") && name.startsWith("KL-4C ")) {
				newDevice = new WlpLinearPresetA(name);
			}

			else if(supportedModels[i].equals("KC-3C") && name.startsWith("KC-3C ")) {
				newDevice = new KcbImagingPresetA(name);
			}


			else if(supportedModels[i].equals("KC-1C") && name.startsWith("KC-1C ")) {
				newDevice = new KcbShallowExamination(name);
			}

			else if(supportedModels[i].equals("KC-2C") && name.startsWith("KC-2C ")) {
				newDevice = new KcbDeepExamination(name);
			}

			else if(supportedModels[i].equals("SL-3C") && name.startsWith("SL-3C ")) {
				newDevice = new WlpLinearPresetA(name);
			}

			else if(supportedModels[i].equals("SS-3H") && name.startsWith("SS-3H ")) {
				newDevice = new WapTissueModeA(name);
			}

			else if(supportedModels[i].equals("SX-2C") && name.startsWith("SX-2C ")) {
				newDevice = new Sx2cDualConfig(name);
			}

			else if(supportedModels[i].equals("SX-3C") && name.startsWith("SX-3C ")) {
				newDevice = new Sx3cDualConfig(name);
			}

			else if(supportedModels[i].equals("SX-4C") && name.startsWith("SX-4C ")) {
				newDevice = new Sx4cDualConfig(name);
			}
			else if(supportedModels[i].equals("SX-5C") && name.startsWith("SX-5C ")) {
				newDevice = new Sx5cDualConfig(name);
			}

			else if(supportedModels[i].equals("SX-1T") && name.startsWith("SX-1T ")) {
				newDevice = new TwinTransducerSystem(name);
			}

			else if(supportedModels[i].equals("SC-2C") && name.startsWith("SC-2C ")) {
				newDevice = new WcpImagingPresetB(name);
			}

			else if(supportedModels[i].equals("SS-3HS") && name.startsWith("SS-3HS ")) {
				newDevice = new WapScanMode(name);
			}

			else if(supportedModels[i].equals("KC-3CS") && name.startsWith("KC-3CS ")) {
				newDevice = new KcbImagingPresetB(name);
			}

			else if(supportedModels[i].equals("SX-1CS") && name.startsWith("SX-1CS ")) {
				newDevice = new SplitProbeSystem(name);
			}

			// Leaves the loop once a device is built; an unmatched SSID yields null after every
			// model is tried.
			if(newDevice!=null)
				break;
		}

		return filterDevice(newDevice);
	}
	/**
	 * Drops a device whose variant, turned into a string, equals any blocked name; a null blocked
	 * list or a null device passes through unchanged.
	 */
	private Examination filterDevice(Examination device) {
		if(blockedModels==null) {
			return device;
		}
		if(device==null) {
			return device;
		}


		for(String name:blockedModels) {
			if(name.equals(""+device.variant)) {
				return null;
			}
		}

		return device;
	}
	/**
	 * Runs until stopMonitoring clears running; because the flag is volatile the loop sees the
	 * change on its next pass, after at most one more one-second sleep.
	 */
	private class WifiMonitor extends Thread {
		private volatile boolean running = true;
		private String lastSsid = "";
		public void stopMonitoring() {
			running = false;
		}
		public void run() {
			while(running) {

				try {
					// Sleeps before the first read, so a new monitor reports its first device
					// about a second after starting; an interrupt is printed and the loop goes on.
					Thread.sleep(1000);
				} catch(Exception e) {
					e.printStackTrace();
				}

				String ssid = readSsid();
				// Parses only when the SSID changes; lastSsid starts empty, so an empty first
				// reading causes no device event.
				if(!lastSsid.equals(ssid)) {
					lastSsid = ssid;

					// Parsing happens outside the lock; only the swap below is guarded.
					Examination device = parseDevice(ssid);

					// release() stops the monitor under the same lock, so no device is set after it.
					synchronized(ConnectionManager.this) {
						if(running)
							setDevice(device);
					}


				}
			}
		}

		/**
		 * Returns the current SSID with quote characters removed; the platform reports a named
		 * network wrapped in double quotes, which would otherwise break the startsWith matches.
		 */
		public String readSsid() {
			if(context==null) {
				return "";
			}
			String ssid = "";
			WifiManager wifiManager = (WifiManager) context.getApplicationContext()
					.getSystemService(Context.WIFI_SERVICE);
			assert wifiManager != null;

			final WifiInfo connectionInfo = wifiManager.getConnectionInfo();
			ssid = connectionInfo.getSSID().replace("\"", "");
			return ssid;
		}
	}
	/**
	 * arg1 is 1 when active and stays 0 otherwise; EventHandler reads any positive arg1 as true.
	 * The current device is attached as obj.
	 */
	public void notifyRunning(boolean active) {

		Message msg = new Message();
		if(active)
			msg.arg1 = 1;
		msg.what = EventHandler.RUNNING_WHAT;
		msg.obj = device;
		dispatch(msg);
	}
	public void notifyPaused(boolean frozen) {

		Message msg = new Message();
		msg.what = EventHandler.PAUSED_WHAT;
		msg.arg1 = 0;
		if(frozen)
			msg.arg1 = 1;
		dispatch(msg);
	}
	/**
	 * The Frame object itself goes to every handler, so all of them share one instance.
	 */
	public void notifyData(Frame frame){

		Message msg = new Message();
		msg.what = EventHandler.DATA_WHAT;
		msg.obj = frame;
		dispatch(msg);

	}
	public void notifyStep(int index) {

		Message msg = new Message();
		msg.what = EventHandler.STEP_WHAT;
		msg.arg1 = index;
		dispatch(msg);
	}
	/**
	 * EventHandler routes CHANNEL_WHAT to onStopped, and the channel in arg1 is not passed on.
	 */
	public void notifyChannel(int channel) {

		Message msg = new Message();
		msg.what = EventHandler.CHANNEL_WHAT;
		msg.arg1 = channel;
		dispatch(msg);
	}
	/**
	 * Each handler in turn gets its own copy of the message.
	 */
	private void dispatch(Message msg) {

		for(Handler handler : handlers)
			handler.sendMessage(Message.obtain(msg));
	}
}
