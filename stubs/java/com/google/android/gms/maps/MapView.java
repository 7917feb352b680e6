/*
 * Stand-in for the view of Google Maps: a plain surface with a grid of meridians and parallels on
 * which the markers are drawn as their icons; a tap selects the topmost marker under it.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

public final class MapView extends View {

    /** The size used before the view is laid out. */
    private static final int DEFAULT_SIZE = 512;

    private GoogleMap mMap;
    private GoogleMap.OnMapLoadedCallback mOnLoaded;
    private boolean mLoaded;
    private final Paint mGrid = new Paint();
    private final SparseArray<Bitmap> mIcons = new SparseArray<>();

    public MapView(Context context) {
        super(context);
        setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xD8));
        mGrid.setColor(Color.rgb(0xB0, 0xC4, 0xDE));
        mGrid.setStrokeWidth(2);
    }

    void setMap(GoogleMap map) {
        mMap = map;
    }

    int mapWidth() {
        return getWidth() > 0 ? getWidth() : DEFAULT_SIZE;
    }

    int mapHeight() {
        return getHeight() > 0 ? getHeight() : DEFAULT_SIZE;
    }

    /** The callback runs once the map has a size, at once if it has one already. */
    void setOnLoaded(GoogleMap.OnMapLoadedCallback callback) {
        mOnLoaded = callback;
        if (mLoaded && callback != null) {
            post(callback::onMapLoaded);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!mLoaded && right > left && bottom > top) {
            mLoaded = true;
            if (mOnLoaded != null) {
                post(mOnLoaded::onMapLoaded);
            }
        }
    }

    private Bitmap icon(Marker marker) {
        int id = marker.getIcon() == null ? 0 : marker.getIcon().resourceId;
        Bitmap icon = mIcons.get(id);
        if (icon == null && id != 0) {
            icon = BitmapFactory.decodeResource(getResources(), id);
            mIcons.put(id, icon);
        }
        return icon;
    }

    /** Where a marker's icon is drawn. */
    private Rect bounds(Marker marker) {
        Point point = mMap.getProjection().toScreenLocation(marker.getPosition());
        Bitmap icon = icon(marker);
        int width = icon == null ? 24 : icon.getWidth();
        int height = icon == null ? 24 : icon.getHeight();
        int left = Math.round(point.x - marker.getAnchorU() * width);
        int top = Math.round(point.y - marker.getAnchorV() * height);
        return new Rect(left, top, left + width, top + height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mMap == null) {
            return;
        }
        Projection projection = mMap.getProjection();
        LatLng topLeft = projection.fromScreenLocation(new Point(0, 0));
        LatLng bottomRight = projection.fromScreenLocation(new Point(getWidth(), getHeight()));
        double step = Math.max(0.0001, Math.pow(2, Math.floor(Math.log((bottomRight.longitude - topLeft.longitude) / 4) / Math.log(2))));
        for (double longitude = Math.floor(topLeft.longitude / step) * step; longitude <= bottomRight.longitude; longitude += step) {
            float x = projection.toScreenLocation(new LatLng(0, longitude)).x;
            canvas.drawLine(x, 0, x, getHeight(), mGrid);
        }
        for (double latitude = Math.floor(bottomRight.latitude / step) * step; latitude <= topLeft.latitude; latitude += step) {
            float y = projection.toScreenLocation(new LatLng(latitude, 0)).y;
            canvas.drawLine(0, y, getWidth(), y, mGrid);
        }
        for (Marker marker : mMap.getMarkers()) {
            Bitmap icon = icon(marker);
            if (icon != null) {
                Rect bounds = bounds(marker);
                canvas.drawBitmap(icon, bounds.left, bounds.top, null);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            return true;
        }
        if (event.getAction() == MotionEvent.ACTION_UP && mMap != null) {
            Marker tapped = null;
            List<Marker> markers = mMap.getMarkers();
            for (Marker marker : markers) {
                if (bounds(marker).contains((int) event.getX(), (int) event.getY())) {
                    tapped = marker;
                }
            }
            mMap.onTap(tapped, mMap.getProjection().fromScreenLocation(new Point((int) event.getX(), (int) event.getY())));
            performClick();
            return true;
        }
        return super.onTouchEvent(event);
    }
}
