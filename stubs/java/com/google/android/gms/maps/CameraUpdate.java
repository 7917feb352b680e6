/* Stand-in for Google Maps' CameraUpdate: computes the new camera from the map's current one and size. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public abstract class CameraUpdate {
    abstract CameraPosition apply(CameraPosition current, int width, int height);
}
