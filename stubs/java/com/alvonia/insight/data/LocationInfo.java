/* Replaces the measurement SDK's location snapshot: the device's last known location. */
package com.alvonia.insight.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

public class LocationInfo {
    public double LocationLatitude;
    public double LocationLongitude;

    /** The newest last known location of any provider, or 0/0 without one or without permission. */
    @SuppressLint("MissingPermission")
    public static LocationInfo lastKnown(Context context) {
        LocationInfo info = new LocationInfo();
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        Location newest = null;
        try {
            for (String provider : manager.getProviders(false)) {
                Location location = manager.getLastKnownLocation(provider);
                if (location != null && (newest == null || location.getTime() > newest.getTime())) {
                    newest = location;
                }
            }
        } catch (SecurityException e) {
            // Without the location permission the place stays unknown.
        }
        if (newest != null) {
            info.LocationLatitude = newest.getLatitude();
            info.LocationLongitude = newest.getLongitude();
        }
        return info;
    }
}
