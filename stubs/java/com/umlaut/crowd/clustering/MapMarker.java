/* Replaces the measurement SDK's map marker: one place on the map with the object it stands for. */
package com.umlaut.crowd.clustering;

import com.google.android.gms.maps.model.LatLng;

public class MapMarker {
    private final LatLng mLatLng;
    private final boolean mSpecial;
    private final Object mTag;

    MapMarker(LatLng latLng, boolean special, Object tag) {
        mLatLng = latLng;
        mSpecial = special;
        mTag = tag;
    }

    public LatLng getLatLng() {
        return mLatLng;
    }

    public boolean isSpecial() {
        return mSpecial;
    }

    public Object getTag() {
        return mTag;
    }
}
