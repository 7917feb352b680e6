/* Replaces the measurement SDK's enum of connection types; the names are stored in the app's database. */
package com.alvonia.insight.enums;

public enum ConnectionTypes {
    Bluetooth, Ethernet, Mobile, Unknown, WiFi, WiMAX
}
