package com.mimero.wifi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Rows of the Wi-Fi popup: the probe SSID and its connection state. Tapping a row joins that
 * network.
 */
public class WifiListAdapter extends BaseAdapter {

    /**
     * One adapter is shared for the whole process, and it keeps the context from the first call
     * that passed a non-null one.
     */
    private static WifiListAdapter instance = null;

    private Context context;
    private List<String> list = new ArrayList<>();
    // SSID -> "wifi_connected" or "wifi_not_connected"
    private HashMap<String, String> states = new HashMap<>();

    /**
     * A null context never creates the adapter; it only returns the existing one.
     */
    public static WifiListAdapter getInstance(Context context) {
        if (instance == null && context != null) {
            instance = new WifiListAdapter(context);
        }
        return instance;
    }

    private WifiListAdapter(Context context) {
        this.context = context;
    }

    public void setList(List<String> list) {
        // The list is kept as passed, not copied, and must not be null because getCount and
        // getView read it directly.
        this.list = list;
        notifyDataSetChanged();
    }

    public void setConnectionState(String ssid, String state) {
        // A later state for the same SSID replaces the earlier one.
        states.put(ssid, state);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // A recycled row is reused as it is, so every field below is set again on each bind.
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        final String ssid = list.get(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(ssid);
        // The state is a string resource name; without such a resource it is shown as it is.
        String state = states.containsKey(ssid) ? states.get(ssid) : "";
        int id = context.getResources().getIdentifier(state, "string", context.getPackageName());
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(id != 0 ? context.getString(id) : state);
        // The listener is replaced on every bind because a recycled row may have shown a different
        // SSID before.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap starts its own thread, so the connect call never blocks the UI thread.
                new Thread() {
                    @Override
                    public void run() {
                        WifiConnector.getInstance(null).connect(ssid);
                    }
                }.start();
            }
        });
        return convertView;
    }
}
