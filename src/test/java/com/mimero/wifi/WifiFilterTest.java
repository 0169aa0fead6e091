package com.mimero.wifi;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowScanResult;

/** J23: the Wi-Fi list shows only probe networks, "MODEL CODE" of a supported model. */
@RunWith(RobolectricTestRunner.class)
public class WifiFilterTest {

    @Test
    public void probeNetworksOnly() {
        WifiConnector stale = WifiConnector.getInstance(null);
        if (stale != null) {
            try {
                stale.destroy();
            } catch (RuntimeException e) {
                // its receiver went with an earlier test's application
            }
        }
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WifiConnector connector = WifiConnector.getInstance(activity);
        try {
            connector.buildEntries(List.of("SX-1C", "SX-2C", "SL-1"));
            List<ScanResult> results = new ArrayList<>();
            for (String ssid : new String[] {"SX-2C AA0001", "SX-1CS AB0002", "SL-1 AC0003", "SL-12 AD0004",
                    "Home SX-2C", "SX-2CAA0005", "SX-1C AE0006", "SX-2C AA0001"})
                results.add(ShadowScanResult.newInstance(ssid, "00:11:22:33:44:55", "", -50, 2437));
            WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            shadowOf(wifi).setScanResults(results);
            List<String> found = connector.getFilteredResults();
            assertEquals(List.of("SX-2C AA0001", "SL-1 AC0003", "SX-1C AE0006", "SX-2C AA0001"), found);
            // the popup list: sorted, each network once
            assertEquals(List.of("SL-1 AC0003", "SX-1C AE0006", "SX-2C AA0001"), connector.buildEntries(found));
        } finally {
            connector.destroy();
        }
    }
}
