package com.mimero.wirelessusgkit.view;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.mimero.imaging.ConnectionManager;
import com.mimero.imaging.Preferences;
import com.mimero.wirelessusgkit.R;
import com.mimero.wirelessusgkit.externalinterface.WirelessUSGCallback;
import com.mimero.wirelessusgkit.externalinterface.WirelessUSGSetting;

import java.lang.reflect.Field;
import java.net.BindException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.StandInProbe;

/**
 * Hosts WirelessUSGFragment in an Activity under Robolectric as a host app does, against the
 * stand-in probe on loopback: open() starts the probe, adds the fragment, points DEVICE_HOST at the
 * probe, joins the phone's Wi-Fi to "MODEL AA0001" and waits for the Wi-Fi label; end() destroys
 * the activity (fragment destroyed, ConnectionManager released) and stops the probe. The probe's
 * address is 127.0.0.1 (or -Dprobe.host=127.0.0.N), else 127.0.0.101 and up while another run has it.
 */
public class JobHarness implements WirelessUSGCallback {

    public static final String HOST = System.getProperty("probe.host", "127.0.0.1");

    public StandInProbe probe;
    public final Activity activity;
    /** Callback events in order: "onRealTimeImage", "onFinish", "onSaveImage PATH VALUE", ... */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<String>());
    public volatile Bitmap lastImage;
    private final ActivityController<HostActivity> controller;
    /**
     * Tests drive the main looper by hand through this shadow; see idleUntil.
     */
    private final ShadowLooper looper = shadowOf(Looper.getMainLooper());

    public static class HostActivity extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so that it applies before any view is made.
            setTheme(android.R.style.Theme_Material_NoActionBar);
            super.onCreate(savedInstanceState);
            FrameLayout frame = new FrameLayout(this);
            frame.setId(View.generateViewId());
            setContentView(frame);
            // commitNow makes the fragment's view exist by the time setup() returns.
            getFragmentManager().beginTransaction().add(frame.getId(), new WirelessUSGFragment()).commitNow();
        }
    }

    /** Hosts the fragment with no probe; the saved settings are cleared and DEVICE_HOST set. */
    public static JobHarness embed() throws Exception {
        return new JobHarness();
    }

    /** embed() then connect(): the usual start of a job test. */
    public static JobHarness open(String model, String... probeOptions) throws Exception {
        return embed().connect(model, probeOptions);
    }

    private static JobHarness current;

    private JobHarness() throws Exception {
        // Only one harness lives at a time: a harness left open by an earlier test is closed
        // first.
        end();
        current = this;
        // The callback is registered before the activity is built, so events raised during
        // creation reach calls.
        WirelessUSGSetting.registerCallback(this);
        controller = Robolectric.buildActivity(HostActivity.class).setup();
        activity = controller.get();
        // Preferences exists once the fragment has made the ConnectionManager (initRenderScript)
        prefs().edit().clear().putString("DEVICE_HOST", HOST).commit();
    }

    /**
     * Starts the probe (StandInProbe.start options, e.g. "head=1"), joins the Wi-Fi to "MODEL AA0001"
     * and waits for the Wi-Fi label.
     */
    public JobHarness connect(String model, String... probeOptions) throws Exception {
        // The layout is model, "5001", "host=...", then the options; index 2 is filled on each
        // try.
        String[] args = new String[probeOptions.length + 3];
        args[0] = model;
        args[1] = "5001";
        System.arraycopy(probeOptions, 0, args, 3, probeOptions.length);
        // ports taken by another developer's run: the next loopback address
        for (int i = 0; probe == null; i++) {
            String host = i == 0 ? HOST : "127.0.0." + (100 + i);
            args[2] = "host=" + host;
            try {
                probe = StandInProbe.start(args);
                // DEVICE_HOST follows the address the probe actually bound.
                prefs().edit().putString("DEVICE_HOST", host).commit();
            } catch (BindException e) {
                if (i == 20)
                    throw e;
            }
        }
        joinWifi(model + " AA0001");
        assertTrue("no connection to the probe", idleUntil(() -> text(R.id.wifilabel).length() > 0, 20000));
        // the label shows while the controller still activates; activation ends with setFrozen(false),
        // whose hold clears bit 0x20 of the status sent: a freeze pressed before it would be undone
        idleUntil(() -> probe.commands().stream().anyMatch(c -> c.startsWith("5A A5 ") && (Integer.parseInt(c.substring(6, 8), 16) & 0x20) == 0)
                || probe.commands().size() >= 10, 3000);
        return this;
    }

    /** The settings store of imaging/Preferences (saved settings, DEVICE_HOST). */
    public static SharedPreferences prefs() throws Exception {
        Field field = Preferences.class.getDeclaredField("prefs");
        field.setAccessible(true);
        // The private field is read by reflection; getInstance(null) relies on the fragment having
        // made the instance already.
        return (SharedPreferences) field.get(Preferences.getInstance(null));
    }

    /** Sets the SSID the ConnectionManager's monitor reads (its context is that of the first activity). */
    public static void joinWifi(String ssid) throws Exception {
        Field field = ConnectionManager.class.getDeclaredField("context");
        field.setAccessible(true);
        Context context = (Context) field.get(ConnectionManager.getInstance(null));
        // With a null SSID the info carries no network name, which the monitor takes as the
        // network being left.
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (ssid != null)
            shadowOf(info).setSSID(ssid);
        shadowOf((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** Presses freeze and waits for live frames on screen. */
    public JobHarness live() {
        // Once connected, the freeze button starts live scanning.
        click(R.id.button_frezz);
        assertTrue("no live image: probe sent " + probe.framesSent() + " frames, last status "
                + last("5A A5") + ", images " + count("onRealTimeImage"), frames(3));
        return this;
    }

    /** Waits until n more live images reached the host (onRealTimeImage). */
    public boolean frames(int n) {
        // The target is counted from now, so images that arrived earlier do not count.
        int target = count("onRealTimeImage") + n;
        return idleUntil(() -> count("onRealTimeImage") >= target, 15000);
    }

    public int count(String call) {
        // Collections.frequency iterates, and a synchronized list must be locked by hand while it
        // is iterated.
        synchronized (calls) {
            return Collections.frequency(calls, call);
        }
    }

    /**
     * Runs the main looper one task at a time, its clock kept in step with real time (so layout
     * passes and delayed tasks run between frames), until the condition holds or the time is out.
     */
    public boolean idleUntil(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis, last = System.nanoTime();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                return false;
            long now = System.nanoTime();
            // Advancing the looper clock by the real time elapsed makes delayed tasks come due as
            // they would on a device.
            ShadowSystemClock.advanceBy(Duration.ofNanos(now - last));
            last = now;
            if (looper.isIdle())
                sleep(5);
            else
                looper.runOneTask();
        }
        return true;
    }

    /** Runs the main looper for about the given time. */
    public void idleFor(long millis) {
        // The condition never holds, so this always runs until the time is out.
        idleUntil(() -> false, millis);
    }

    /** The view with this id on the screen or in the last popup window shown. */
    public View find(int id) {
        View v = activity.findViewById(id);
        PopupWindow popup = shadowOf(activity.getApplication()).getLatestPopupWindow();
        // The popup is searched only when the activity has no such view.
        if (v == null && popup != null && popup.isShowing())
            v = popup.getContentView().findViewById(id);
        return v;
    }

    public WirelessUSGFragment fragment() {
        // HostActivity adds exactly one fragment.
        return (WirelessUSGFragment) activity.getFragmentManager().getFragments().get(0);
    }

    /** The viewer on screen (GeneralViewer, EnhanceViewer, BModeView, ColorModeView, PwExView, ...). */
    public ScanPanel viewer() {
        return ScanPanel.getCurrent();
    }

    public TextView text(int id) {
        return (TextView) find(id);
    }

    /** Waits (15 s at most) until the condition holds, else fails with the message. */
    public void await(String what, BooleanSupplier condition) {
        assertTrue(what, idleUntil(condition, 15000));
    }

    /** The last command line the probe logged that starts with the prefix ("5F F5", "59 95", ...), or "". */
    public String last(String prefix) {
        List<String> log = probe.commands();
        for (int i = log.size() - 1; i >= 0; i--)
            if (log.get(i).startsWith(prefix))
                return log.get(i);
        return "";
    }

    /** Pixels of the bitmap that are grey and not black (coloured = false), or coloured (true). */
    public static int pixels(Bitmap b, boolean coloured) {
        int n = 0;
        for (int y = 0; b != null && y < b.getHeight(); y++)
            for (int x = 0; x < b.getWidth(); x++) {
                // Alpha is ignored.
                int c = b.getPixel(x, y), r = (c >> 16) & 255, g = (c >> 8) & 255, bl = c & 255;
                // Black (r = g = b = 0) is left out of the grey count only.
                if (coloured ? r != g || g != bl : r == g && g == bl && r > 0)
                    n++;
            }
        return n;
    }

    /** The last label the viewer's depth scale draws (the deepest whole cm shown). */
    public String scale() {
        // The shadow canvas records draw calls rather than pixels, so a 1x1 bitmap is enough.
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        viewer().scaleView.draw(canvas);
        ShadowLegacyCanvas shadow = Shadow.extract(canvas);
        int n = shadow.getTextHistoryCount();
        return n == 0 ? "" : shadow.getDrawnTextEvent(n - 1).text;
    }

    /** A finger drag on the view from (x0,y0) to (x1,y1) in view pixels, in 5 moves over 50 ms. */
    public void drag(View v, float x0, float y0, float x1, float y1) {
        long t = SystemClock.uptimeMillis();
        // MOVE i is stamped at t + 10i ms, and UP at t + 60.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x0, y0, 0));
        for (int i = 1; i <= 5; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 5, y0 + (y1 - y0) * i / 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, x1, y1, 0));
        idleFor(50);
    }

    /**
     * Clicks the view as a user can: waits (3 s at most) until it is shown and enabled, as the fragment
     * updates its buttons on events and on a one-second timer.
     */
    public void click(int id) {
        String name = activity.getResources().getResourceEntryName(id);
        // find is called again each time, since the view may sit in a popup that appears later.
        assertTrue(name + " is not shown and enabled", idleUntil(() -> find(id) != null && find(id).isShown() && find(id).isEnabled(), 3000));
        find(id).performClick();
        idleFor(50);
    }

    /** Closes the harness of the test, if any (call it in @After): the next test starts clean. */
    public static void end() throws Exception {
        if (current != null) {
            JobHarness h = current;
            // current is cleared first, so a close that throws is not retried by the next end().
            current = null;
            h.close();
        }
    }

    /** Destroys the activity (fragment destroyed) and stops the probe; joins the Wi-Fi monitor threads. */
    private void close() throws Exception {
        try {
            // The controller is null only when the constructor failed after setting current.
            if (controller != null)
                controller.pause().stop().destroy();
            // Leaving the network lets the Wi-Fi monitor threads finish; each is waited on for up
            // to 3 s.
            joinWifi(null);
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (t.getClass().getName().endsWith("ConnectionManager$WifiMonitor"))
                    t.join(3000);
        } finally {
            // The probe is stopped even when tearing the activity down throws.
            if (probe != null)
                probe.stop();
        }
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // The interrupt flag is restored so the caller can still see it.
            Thread.currentThread().interrupt();
        }
    }

    public void onSaveImage(String path, String value) { calls.add("onSaveImage " + path + " " + value); }
    public void onSaveVideo(String path, String value) { calls.add("onSaveVideo " + path + " " + value); }
    public void onSaveReport(String path, String value) { calls.add("onSaveReport " + path + " " + value); }
    public void onSaveDcm(String path, String value) { calls.add("onSaveDcm " + path + " " + value); }
    /**
     * lastImage is set before the call is logged, so a waiter that sees the count also sees the
     * bitmap.
     */
    public void onRealTimeImage(Bitmap bitmap) { lastImage = bitmap; calls.add("onRealTimeImage"); }
    public void onWifiConnecting() { calls.add("onWifiConnecting"); }
    public void onFinish() { calls.add("onFinish"); }
}
