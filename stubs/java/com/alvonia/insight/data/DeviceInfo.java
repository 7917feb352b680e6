/* Replaces the measurement SDK's device snapshot, read by DeviceController. */
package com.alvonia.insight.data;

import com.alvonia.insight.enums.ThreeState;

public class DeviceInfo {
    public ThreeState PowerSaveMode = ThreeState.Unknown;
    public String SimOperatorName = "";
}
