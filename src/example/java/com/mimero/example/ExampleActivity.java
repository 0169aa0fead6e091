/*
 * Registers a callback that logs each kit event to standard output and counts live frames, then
 * sets the save folder and patient details, and only after that adds WirelessUSGFragment to a
 * full-screen container. The static frame count outlives the activity and is not reset, so a
 * second launch in the same process starts from the old total.
 */
package com.mimero.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import com.mimero.wirelessusgkit.externalinterface.WirelessUSGCallback;
import com.mimero.wirelessusgkit.externalinterface.WirelessUSGSetting;
import com.mimero.wirelessusgkit.view.WirelessUSGFragment;

/**
 * Example host app: registers a callback that prints every event, sets the save folder and the
 * patient, and shows the ultrasound fragment full screen.
 */
public class ExampleActivity extends Activity {

    // live images received, read by the launcher
    static int realTimeImages;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // setTheme goes before super.onCreate and setContentView, so the window is built with the
        // Material theme without an action bar.
        setTheme(android.R.style.Theme_Material_NoActionBar);
        super.onCreate(savedInstanceState);
        WirelessUSGSetting.registerCallback(new WirelessUSGCallback() {
            public void onSaveImage(String path, String value) {
                System.out.println("onSaveImage(" + path + ", " + value + ")");
            }

            public void onSaveVideo(String path, String value) {
                System.out.println("onSaveVideo(" + path + ", " + value + ")");
            }

            public void onSaveReport(String path, String value) {
                System.out.println("onSaveReport(" + path + ", " + value + ")");
            }

            public void onSaveDcm(String path, String value) {
                System.out.println("onSaveDcm(" + path + ", " + value + ")");
            }

            public void onRealTimeImage(Bitmap bitmap) {
                // ExampleHost reads this counter: it stops its loop at 20 frames and presses
                // freeze only while the counter is still 0.
                realTimeImages++;
                System.out.println("onRealTimeImage(Bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
            }

            public void onWifiConnecting() {
                System.out.println("onWifiConnecting()");
            }

            public void onFinish() {
                System.out.println("onFinish()");
            }
        });
        // folder under external storage for saved images, videos and reports
        WirelessUSGSetting.setDefaultPath("WirelessUSG/Example");
        // Patient details go in as one JSON object string with escaped quotes; the gender is a
        // number and the other fields are strings.
        WirelessUSGSetting.setPatientInfo("{\"Patient_ID\":\"P0001\",\"Patient_Name\":\"Test Patient\","
                + "\"Patient_Gender\":1,\"Patient_Birth\":\"1985-04-12\"}");

        FrameLayout frame = new FrameLayout(this);
        // The fragment transaction below finds its container by id, so the frame needs an id that
        // no other view holds.
        frame.setId(View.generateViewId());
        setContentView(frame);
        // commit only schedules the transaction, so the fragment attaches when the main looper
        // next runs it.
        getFragmentManager().beginTransaction().add(frame.getId(), new WirelessUSGFragment()).commit();
    }
}
