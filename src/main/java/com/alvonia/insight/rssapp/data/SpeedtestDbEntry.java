/*
 * Holds one speedtest_history row, one field per column; reads fill id, but insertIntoSpeedtest
 * never writes it.
 */
package com.alvonia.insight.rssapp.data;

/**
 * Class to wrap database entry as object.
 */
public class SpeedtestDbEntry {

    public long id;
    public long timestamp;
    public int download;
    public int upload;
    public int ping;
    public String connectionType;
    public String operator;
    public String wifiSSID;
    public String rat;
    public double latitude;
    public double longitude;

}
