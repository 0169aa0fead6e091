package com.mimero.wifi;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.v4.app.ActivityCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * Finds and joins probe networks over WifiManager. A probe's SSID is its model name, a space and
 * its code ("SX-2C AA0001"), the rule ConnectionManager.parseDevice uses. Each scan result refills
 * the Wi-Fi list.
 */
public class WifiConnector {

    private static WifiConnector instance = null;

    private Context context;
    private WifiManager wifiManager;
    private TreeSet<String> probeNames = new TreeSet<>();

    private BroadcastReceiver scanReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            WifiListAdapter.getInstance(null).setList(buildEntries(getFilteredResults()));
        }
    };

    /**
     * The first call with an activity creates the connector; with null it returns the current one,
     * which is null after destroy.
     */
    public static WifiConnector getInstance(Activity activity) {
        // Only the first call with an activity creates the connector; later activities are
        // ignored.
        if (instance == null && activity != null) {
            instance = new WifiConnector(activity);
        }
        return instance;
    }

    private WifiConnector(Activity activity) {
        // The receiver is registered on the application context, so it outlives the activity until
        // destroy.
        context = activity.getApplicationContext();
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        context.registerReceiver(scanReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    public void startScan() {
        wifiManager.startScan();
    }

    /**
     * Remembers the names as probe names and returns them sorted, without repeats.
     */
    public List<String> buildEntries(List<String> names) {
        // Names are only added, never removed, and stay in the set for later filters.
        probeNames.addAll(names);
        // The TreeSet sorts the names and drops repeats.
        return new ArrayList<>(new TreeSet<>(names));
    }

    /**
     * SSIDs of the last scan that equal a probe name or start with one followed by a space.
     */
    public List<String> getFilteredResults() {
        List<String> result = new ArrayList<>();
        for (ScanResult scan : wifiManager.getScanResults()) {
            String ssid = scan.SSID;
            // With no probe names yet, nothing matches.
            for (String name : probeNames) {
                // The space matters: "SX-2C" matches "SX-2C AA0001" but not "SX-2CB AA0001".
                if (ssid.equals(name) || ssid.startsWith(name + " ")) {
                    result.add(ssid);
                    // Stops at the first match, so each SSID is added only once.
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Scan results need the location permission: asks for it and returns false while it is missing.
     */
    public boolean requestLocationPermission(Activity activity) {
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // Returns false at once; the answer arrives later in the activity's permission
            // callback, tagged with this request code.
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 112);
            return false;
        }
        return true;
    }

    public void enableWifi() {
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }
    }

    /**
     * Joins the open network of a probe: reuses its configuration if there is one, else adds it.
     */
    public void connect(String ssid) {
        // Configured SSIDs are stored in quotes, so the comparison and the new entry use the
        // quoted form.
        String quoted = "\"" + ssid + "\"";
        int netId = -1;
        // the list is null while Wi-Fi is off
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();
        // If several configurations match, the last one wins.
        for (int i = 0; configs != null && i < configs.size(); i++) {
            if (quoted.equals(configs.get(i).SSID)) {
                netId = configs.get(i).networkId;
            }
        }
        if (netId == -1) {
            WifiConfiguration config = new WifiConfiguration();
            config.SSID = quoted;
            // An open network, with no key management.
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            netId = wifiManager.addNetwork(config);
        }
        wifiManager.enableNetwork(netId, true);
        wifiManager.reconnect();
    }

    public void disconnectIfEnabled(String ssid) {
        WifiInfo info = wifiManager.getConnectionInfo();
        // getSSID returns the name in quotes; the quotes are stripped before comparing.
        if (wifiManager.isWifiEnabled() && ssid.equals(info.getSSID().replace("\"", ""))) {
            wifiManager.disconnect();
        }
    }

    public void destroy() {
        context.unregisterReceiver(scanReceiver);
        // The next getInstance call with an activity creates a new connector.
        instance = null;
    }
}
