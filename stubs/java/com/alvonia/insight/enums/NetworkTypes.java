/* Replaces the measurement SDK's radio technologies; the name is the technology's text, e.g. LTE. */
package com.alvonia.insight.enums;

import android.telephony.TelephonyManager;

public enum NetworkTypes {
    Unknown(0), GPRS(2), EDGE(2), GSM(2), CDMA(2), _1xRTT(2), IDEN(2),
    UMTS(3), EVDO_0(3), EVDO_A(3), EVDO_B(3), HSDPA(3), HSUPA(3), HSPA(3), HSPAP(3), EHRPD(3), TD_SCDMA(3),
    LTE(4), IWLAN(4), NR(5);

    /** The mobile generation, 0 when not known. */
    public final int generation;

    NetworkTypes(int generation) {
        this.generation = generation;
    }

    /** Maps a TelephonyManager network type. */
    public static NetworkTypes fromTelephony(int type) {
        switch (type) {
            case TelephonyManager.NETWORK_TYPE_GPRS: return GPRS;
            case TelephonyManager.NETWORK_TYPE_EDGE: return EDGE;
            case TelephonyManager.NETWORK_TYPE_GSM: return GSM;
            case TelephonyManager.NETWORK_TYPE_CDMA: return CDMA;
            case TelephonyManager.NETWORK_TYPE_1xRTT: return _1xRTT;
            case TelephonyManager.NETWORK_TYPE_IDEN: return IDEN;
            case TelephonyManager.NETWORK_TYPE_UMTS: return UMTS;
            case TelephonyManager.NETWORK_TYPE_EVDO_0: return EVDO_0;
            case TelephonyManager.NETWORK_TYPE_EVDO_A: return EVDO_A;
            case TelephonyManager.NETWORK_TYPE_EVDO_B: return EVDO_B;
            case TelephonyManager.NETWORK_TYPE_HSDPA: return HSDPA;
            case TelephonyManager.NETWORK_TYPE_HSUPA: return HSUPA;
            case TelephonyManager.NETWORK_TYPE_HSPA: return HSPA;
            case TelephonyManager.NETWORK_TYPE_HSPAP: return HSPAP;
            case TelephonyManager.NETWORK_TYPE_EHRPD: return EHRPD;
            case TelephonyManager.NETWORK_TYPE_TD_SCDMA: return TD_SCDMA;
            case TelephonyManager.NETWORK_TYPE_LTE: return LTE;
            case TelephonyManager.NETWORK_TYPE_IWLAN: return IWLAN;
            case TelephonyManager.NETWORK_TYPE_NR: return NR;
            default: return Unknown;
        }
    }
}
