/*
 * Holds a Serializable summary of network performance. The constructor creates the four TechData
 * maxima and two empty usage lists, so none of them is null. The rate, usage and signal counts
 * start at 0, and dateFrom and dateTo start as null.
 */
package com.alvonia.insight.rssapp.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class PerformanceHistoryEntry implements Serializable{

    public TechData max2GSpeed;
    public TechData max3GSpeed;
    public TechData max4GSpeed;
    public TechData maxWifiSpeed;

    public double mobileSuccessRate;
    public double wifiSuccessRate;

    public List<AppUsageData> dataUsage;
    public List<AppUsageData> timeUsage;

    public double dropCallPercent;
    public int usage2G;
    public int usage3G;
    public int usage4G;
    public int usageWifi;

    public int signalPoor;
    public int signalFair;
    public int signalGood;
    public int signalBad;
    public int signalExe;

    public Calendar dateFrom;
    public Calendar dateTo;

    public PerformanceHistoryEntry() {
        this.max2GSpeed = new TechData();
        this.max3GSpeed = new TechData();
        this.max4GSpeed = new TechData();
        this.maxWifiSpeed = new TechData();
        this.dataUsage = new ArrayList<>();
        this.timeUsage = new ArrayList<>();
    }


    /**
     * AppUsageData and TechData are inner, non-static classes, so each one holds a reference to an
     * enclosing entry and must be made through one, as in entry.new TechData(). Serializing one
     * also serializes that entry.
     */
    public class AppUsageData implements Serializable {
        public String appName;
        public double value;

        public AppUsageData() {
            this.appName = null;
        }
    }

    public class TechData implements Serializable {
        /**
         * value starts as the Integer 0; any Number subtype can replace it.
         */
        public Number value;
        public double latLocation;
        public double lngLocation;

        public TechData() {
            value = 0;
        }
    }
}
