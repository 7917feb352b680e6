/* Replaces the measurement SDK's radio snapshot, read by RadioController. */
package com.alvonia.insight.data;

import com.alvonia.insight.enums.ConnectionTypes;
import com.alvonia.insight.enums.NetworkTypes;

public class RadioInfo {
    public ConnectionTypes ConnectionType = ConnectionTypes.Unknown;
    public NetworkTypes NetworkType = NetworkTypes.Unknown;
    public String MCC = "";
    public String MNC = "";
    public String GsmCellId = "";
    /** Signal strength in dBm, 0 when not known. */
    public int RXLevel;
    /** Signal level 0 (none) to 4 (great) as Android reports it, -1 when not known. */
    public int SignalLevel = -1;
    public int LteRsrp = Integer.MAX_VALUE;
    public int LteRsrq = Integer.MAX_VALUE;
    public int LteRssnr = Integer.MAX_VALUE;
    public int LteRssi = Integer.MAX_VALUE;
    public int LteCqi = Integer.MAX_VALUE;
}
