/* Replaces the measurement SDK's Wi-Fi controller: reads the connected network from WifiManager. */
package com.alvonia.insight.controller;

import android.content.Context;
import android.net.wifi.WifiManager;

import com.alvonia.insight.data.WifiInfo;

public class WifiController {

    private final Context mContext;

    public WifiController(Context context) {
        mContext = context.getApplicationContext();
    }

    /** Values are read when asked for, so there is nothing to listen to. */
    public void startListening() {
    }

    public void stopListening() {
    }

    public WifiInfo getWifiInfo() {
        WifiInfo info = new WifiInfo();
        WifiManager manager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
        android.net.wifi.WifiInfo connection = manager == null ? null : manager.getConnectionInfo();
        String ssid = connection == null ? null : connection.getSSID();
        if (ssid != null && !ssid.equals(WifiManager.UNKNOWN_SSID)) {
            info.WifiSSID = ssid.replace("\"", "");
        }
        return info;
    }
}
