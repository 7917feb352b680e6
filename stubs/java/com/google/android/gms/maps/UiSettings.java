/* Stand-in for Google Maps' UiSettings: the stand-in map shows no controls, so the settings change nothing. */
package com.google.android.gms.maps;

public final class UiSettings {

    /**
     * Ignored here, unlike Google Maps, which shows or hides the matching control.
     */
    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
