package com.mimero.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.mimero.imaging.Preferences;
import com.mimero.wirelessusgkit.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

/**
 * Runs ExampleActivity under Robolectric against the stand-in probe on 127.0.0.1 (started before,
 * see run-example.sh): the phone is joined to the probe's Wi-Fi, the app runs until live images
 * arrive, and the screen is written to target/example/screen.png. Not a test: main runs it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class ExampleHost {

    /**
     * Runs this class through JUnit so Robolectric sets up the Android environment. Each failure's
     * trace is printed, and the exit code is 0 only if the run succeeded.
     */
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(ExampleHost.class);
        for (Failure failure : result.getFailures())
            System.out.println(failure.getTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // the probe's address; ConnectionManager keeps this Preferences instance
        Preferences.getInstance(app).putString("DEVICE_HOST", "127.0.0.1");
        // The Wi-Fi manager reports this SSID as the current connection, so the app sees the phone
        // as joined to the probe's network.
        WifiInfo wifi = ShadowWifiInfo.newInstance();
        shadowOf(wifi).setSSID("SX-2C AA0001");
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

        ActivityController<ExampleActivity> controller = Robolectric.buildActivity(ExampleActivity.class).setup();
        ExampleActivity activity = controller.get();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // connected stays 0 until the Wi-Fi label first shows text. end is 60 s after the loop
        // starts.
        long connected = 0, end = System.currentTimeMillis() + 60000;
        boolean pressed = false;
        // Ends at 20 live images or at the deadline, whichever comes first.
        while (ExampleActivity.realTimeImages < 20 && System.currentTimeMillis() < end) {
            // one message at a time: frames may come faster than the main thread shows them
            if (looper.isIdle())
                Thread.sleep(20);
            else
                looper.runOneTask();
            // the Wi-Fi label shows the probe once it is connected
            if (connected == 0 && ((TextView) activity.findViewById(R.id.wifilabel)).length() > 0) {
                connected = System.currentTimeMillis();
                System.out.println("connected to " + ((TextView) activity.findViewById(R.id.wifilabel)).getText());
            }
            // the probe starts frozen: press freeze to go live
            if (!pressed && connected != 0 && System.currentTimeMillis() - connected > 2000 && ExampleActivity.realTimeImages == 0) {
                // Pressed at most once, and only after 2 s connected with no live image.
                System.out.println("pressing freeze to go live");
                activity.findViewById(R.id.button_frezz).performClick();
                pressed = true;
            }
        }
        // Only zero images fails; reaching the deadline with 1 to 19 images still passes.
        if (ExampleActivity.realTimeImages == 0)
            throw new AssertionError("no live image from the probe on 127.0.0.1");

        View screen = activity.getWindow().getDecorView();
        // Bitmap of the decor view's laid-out size; at the hdpi qualifier 1 dp is 1.5 pixels, so
        // 360 dp is 540 pixels.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/example/screen.png");
        // Creates target/example when missing. If it cannot be made, the FileOutputStream below
        // throws.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen written to " + file);
        // Tears the activity down so the fragment gets its pause, stop and destroy calls. This is
        // skipped if anything above threw.
        controller.pause().stop().destroy();
    }
}
