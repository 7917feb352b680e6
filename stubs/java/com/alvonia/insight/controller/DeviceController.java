/* Replaces the measurement SDK's device controller: power-save mode and SIM operator from Android. */
package com.alvonia.insight.controller;

import android.content.Context;
import android.os.PowerManager;
import android.telephony.TelephonyManager;

import com.alvonia.insight.data.DeviceInfo;
import com.alvonia.insight.enums.ThreeState;

public class DeviceController {

    public static DeviceInfo getDeviceInfo(Context context) {
        DeviceInfo info = new DeviceInfo();
        PowerManager power = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (power != null) {
            info.PowerSaveMode = power.isPowerSaveMode() ? ThreeState.Enabled : ThreeState.Disabled;
        }
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony != null && telephony.getSimOperatorName() != null) {
            info.SimOperatorName = telephony.getSimOperatorName();
        }
        return info;
    }
}
