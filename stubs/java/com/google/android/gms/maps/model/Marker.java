/* Stand-in for Google Maps' Marker: kept by the map, drawn as its icon and clickable. */
package com.google.android.gms.maps.model;

public final class Marker {
    private final LatLng mPosition;
    private BitmapDescriptor mIcon;
    private final float mAnchorU;
    private final float mAnchorV;
    private Object mTag;
    private boolean mRemoved;

    public Marker(MarkerOptions options) {
        mPosition = options.position;
        mIcon = options.icon;
        mAnchorU = options.anchorU;
        mAnchorV = options.anchorV;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
    }

    public float getAnchorU() {
        return mAnchorU;
    }

    public float getAnchorV() {
        return mAnchorV;
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    public void remove() {
        // Only sets a flag here; Google Maps takes the marker off the map at once.
        mRemoved = true;
    }

    public boolean isRemoved() {
        return mRemoved;
    }
}
