/* Replaces the measurement SDK's Wi-Fi snapshot, read by WifiController. */
package com.alvonia.insight.data;

public class WifiInfo {
    public String WifiSSID = "";
}
