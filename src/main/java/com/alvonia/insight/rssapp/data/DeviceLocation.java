/*
 * Extends Location with measurement and address strings; both constructors set every added field
 * to an empty string, so none is null, and the one-argument form passes an empty measureTime.
 */
package com.alvonia.insight.rssapp.data;

import android.location.Location;

/**
 * Class which wrap geographical position of the user.
 */
public class DeviceLocation extends Location {

    public String measureId;
    public String measureState;
    public String measureTime;
    public String city;
    public String country;
    public String zipCode;
    public String isp;

    public DeviceLocation(String provider){
        this(provider,"");
    }

    public DeviceLocation(String provider, String measureTime){
        super(provider);
        measureId = "";
        measureState = "";
        this.measureTime = measureTime;
        city = "";
        country = "";
        zipCode = "";
        isp = "";
    }
}
