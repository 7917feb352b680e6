/*
 * Holds one result in the older format, where measured values are strings. The constructor sets
 * every string to "", speedtestId to -1 and testTimestamp to 0. Fields stay non-null for the
 * migration's equals and emptiness checks, unless a reader assigns null. The fixed
 * serialVersionUID keeps serialized forms readable as long as the field layout does not change.
 */
package com.alvonia.insight.rssapp.data;

import java.io.Serializable;

public class SpeedtestDbEntryOld implements Serializable{
    private static final long serialVersionUID = 1L;

    long speedtestId;
    public String measureId;
    public long testTimestamp;
    public String downloadAvg;
    public String uploadAvg;
    public String iPingAvg;
    public String tPingAvg;
    public String rat;
    public String operator;
    public String connectionType;
    public String wifiSSID;
    public String qoeResult;
    public String speedC1;
    public String speedC2;
    public String speedC3;

    public SpeedtestDbEntryOld (){
        speedtestId = -1;
        measureId = "";
        testTimestamp = 0;
        downloadAvg = "";
        uploadAvg = "";
        iPingAvg = "";
        tPingAvg = "";
        rat = "";
        operator = "";
        connectionType = "";
        wifiSSID = "";
        qoeResult = "";
        speedC1 = "";
        speedC2 = "";
        speedC3 = "";
    }
}
