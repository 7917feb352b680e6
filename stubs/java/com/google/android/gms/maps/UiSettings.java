/* Stand-in for Google Maps' UiSettings: the stand-in map shows no controls, so they are only kept. */
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean mZoomControls = true;
    private boolean mMyLocationButton = true;

    public void setZoomControlsEnabled(boolean enabled) {
        mZoomControls = enabled;
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
        mMyLocationButton = enabled;
    }
}
