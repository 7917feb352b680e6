/*
 * Replaces the measurement SDK's radio controller: reads the connection and the mobile radio from
 * the device's ConnectivityManager and TelephonyManager.
 */
package com.alvonia.insight.controller;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellSignalStrength;
import android.telephony.CellSignalStrengthLte;
import android.telephony.SignalStrength;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import com.alvonia.insight.data.RadioInfo;
import com.alvonia.insight.enums.ConnectionTypes;
import com.alvonia.insight.enums.NetworkTypes;

public class RadioController {

    private final Context mContext;

    public RadioController(Context context) {
        mContext = context.getApplicationContext();
    }

    /** Values are read when asked for, so there is nothing to listen to. */
    public void startListening() {
    }

    public void stopListening() {
    }

    public RadioInfo getRadioInfo() {
        return read((TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE));
    }

    public RadioInfo getRadioInfoForDefaultDataSim() {
        TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        int subscription = SubscriptionManager.getDefaultDataSubscriptionId();
        if (subscription != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            try {
                manager = manager.createForSubscriptionId(subscription);
            } catch (RuntimeException e) {
                // The default manager answers for the default data SIM then.
            }
        }
        return read(manager);
    }

    private RadioInfo read(TelephonyManager telephony) {
        RadioInfo info = new RadioInfo();
        ConnectivityManager connectivity = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = connectivity.getActiveNetworkInfo();
        if (active != null && active.isConnected()) {
            info.ConnectionType = connectionType(active.getType());
        }
        if (telephony == null) {
            return info;
        }
        int networkType = active != null && info.ConnectionType == ConnectionTypes.Mobile ? active.getSubtype() : 0;
        try {
            networkType = telephony.getDataNetworkType();
        } catch (SecurityException e) {
            // Without READ_PHONE_STATE the subtype of the active network stands.
        }
        info.NetworkType = NetworkTypes.fromTelephony(networkType);
        String operator = telephony.getNetworkOperator();
        if (operator != null && operator.length() >= 5) {
            info.MCC = operator.substring(0, 3);
            info.MNC = operator.substring(3);
        }
        try {
            for (CellInfo cell : telephony.getAllCellInfo()) {
                if (cell.isRegistered() && cell instanceof CellInfoGsm) {
                    info.GsmCellId = String.valueOf(((CellInfoGsm) cell).getCellIdentity().getCid());
                } else if (cell.isRegistered() && cell instanceof CellInfoWcdma) {
                    info.GsmCellId = String.valueOf(((CellInfoWcdma) cell).getCellIdentity().getCid());
                } else if (cell.isRegistered() && cell instanceof CellInfoLte) {
                    info.GsmCellId = String.valueOf(((CellInfoLte) cell).getCellIdentity().getCi());
                }
            }
        } catch (SecurityException | NullPointerException e) {
            // Without the location permission, or without cells, the cell stays unknown.
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            SignalStrength strength = telephony.getSignalStrength();
            if (strength != null) {
                info.SignalLevel = strength.getLevel();
                for (CellSignalStrength cell : strength.getCellSignalStrengths()) {
                    info.RXLevel = cell.getDbm();
                    if (cell instanceof CellSignalStrengthLte) {
                        CellSignalStrengthLte lte = (CellSignalStrengthLte) cell;
                        info.LteRsrp = lte.getRsrp();
                        info.LteRsrq = lte.getRsrq();
                        info.LteRssnr = lte.getRssnr();
                        info.LteRssi = lte.getRssi();
                        info.LteCqi = lte.getCqi();
                    }
                }
            }
        }
        return info;
    }

    /** Maps a ConnectivityManager network type. */
    static ConnectionTypes connectionType(int type) {
        switch (type) {
            case ConnectivityManager.TYPE_WIFI:
                return ConnectionTypes.WiFi;
            case ConnectivityManager.TYPE_MOBILE:
            case ConnectivityManager.TYPE_MOBILE_DUN:
            case ConnectivityManager.TYPE_MOBILE_HIPRI:
            case ConnectivityManager.TYPE_MOBILE_MMS:
            case ConnectivityManager.TYPE_MOBILE_SUPL:
                return ConnectionTypes.Mobile;
            case ConnectivityManager.TYPE_ETHERNET:
                return ConnectionTypes.Ethernet;
            case ConnectivityManager.TYPE_BLUETOOTH:
                return ConnectionTypes.Bluetooth;
            case ConnectivityManager.TYPE_WIMAX:
                return ConnectionTypes.WiMAX;
            default:
                return ConnectionTypes.Unknown;
        }
    }
}
