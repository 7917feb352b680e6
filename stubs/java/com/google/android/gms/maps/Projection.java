/*
 * Stand-in for Google Maps' Projection: Web Mercator, with the world 256 * 2^zoom pixels wide and
 * the camera's target at the center of the map view.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final CameraPosition mCamera;
    private final int mWidth;
    private final int mHeight;

    Projection(CameraPosition camera, int width, int height) {
        mCamera = camera;
        mWidth = width;
        mHeight = height;
    }

    /** x of a longitude on the world at zoom 0, 0 to 256. */
    static double worldX(double longitude) {
        return (longitude + 180) / 360 * 256;
    }

    /** y of a latitude on the world at zoom 0, 0 (north) to 256 (south). */
    static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-85, Math.min(85, latitude))));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * 256;
    }

    private double scale() {
        return Math.pow(2, mCamera.zoom);
    }

    public Point toScreenLocation(LatLng point) {
        // Only the target and zoom enter here; in Google Maps the camera's bearing and tilt also
        // move points on the screen.
        double x = (worldX(point.longitude) - worldX(mCamera.target.longitude)) * scale() + mWidth / 2.0;
        double y = (worldY(point.latitude) - worldY(mCamera.target.latitude)) * scale() + mHeight / 2.0;
        return new Point((int) Math.round(x), (int) Math.round(y));
    }

    public LatLng fromScreenLocation(Point point) {
        double x = (point.x - mWidth / 2.0) / scale() + worldX(mCamera.target.longitude);
        double y = (point.y - mHeight / 2.0) / scale() + worldY(mCamera.target.latitude);
        double longitude = x / 256 * 360 - 180;
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / 256))));
        return new LatLng(latitude, longitude);
    }
}
