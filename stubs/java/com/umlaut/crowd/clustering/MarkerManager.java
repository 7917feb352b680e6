/*
 * Replaces the measurement SDK's marker manager: places map markers, groups the ones that lie
 * close together at the current zoom into clusters, selects a tapped marker and zooms into a
 * tapped cluster. Special markers (and clusters holding one) get their own icons.
 */
package com.umlaut.crowd.clustering;

import android.graphics.Point;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class MarkerManager {

    /** Markers closer than this many pixels share a cluster. */
    private static final int CLUSTER_DISTANCE_PX = 48;

    public interface OnMapMarkerClickListener {
        boolean OnMarkerClick(MapMarker marker);
    }

    public interface OnMapLoadedListener {
        void OnMapLoaded();
    }

    public interface OnMapClickedListener {
        void OnMapClicked(LatLng latLng);
    }

    public interface OnCameraChangedListener {
        void OnCameraChanged(CameraPosition cameraPosition);
    }

    private final GoogleMap mMap;
    private final List<MapMarker> mMarkers = new ArrayList<>();
    private final List<Marker> mShown = new ArrayList<>();
    private int mIcon, mSelectedIcon, mSpecialIcon, mSpecialSelectedIcon, mClusterIcon, mClusterSpecialIcon;
    private float mAnchorU = 0.5f, mAnchorV = 1f;
    private Marker mSelected;
    private float mClusteredZoom = Float.NaN;
    private boolean mCancelled;
    private OnMapMarkerClickListener mOnMarkerClickListener;
    private OnCameraChangedListener mOnCameraChangedListener;

    public MarkerManager(GoogleMap map) {
        mMap = map;
        map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
            @Override
            public boolean onMarkerClick(Marker marker) {
                return onClick(marker);
            }
        });
        map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition position) {
                if (mCancelled) {
                    return;
                }
                if (position.zoom != mClusteredZoom && !mMarkers.isEmpty()) {
                    clusterMarkers();
                }
                if (mOnCameraChangedListener != null) {
                    mOnCameraChangedListener.OnCameraChanged(position);
                }
            }
        });
    }

    public void setMarkerIcon(int resource) {
        mIcon = resource;
    }

    public void setMarkerSelectedIcon(int resource) {
        mSelectedIcon = resource;
    }

    public void setMarkerSpecialIcon(int resource) {
        mSpecialIcon = resource;
    }

    public void setMarkerSpecialSelectedIcon(int resource) {
        mSpecialSelectedIcon = resource;
    }

    public void setMarkerClusterIcon(int resource) {
        mClusterIcon = resource;
    }

    public void setMarkerClusterSpecialIcon(int resource) {
        mClusterSpecialIcon = resource;
    }

    public void setMarkerIconAnchor(float u, float v) {
        mAnchorU = u;
        mAnchorV = v;
    }

    public void setOnMapMarkerClickListener(OnMapMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    public void setOnMapLoadedListener(final OnMapLoadedListener listener) {
        mMap.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
            @Override
            public void onMapLoaded() {
                if (!mCancelled) {
                    listener.OnMapLoaded();
                }
            }
        });
    }

    public void setOnMapClickedListener(final OnMapClickedListener listener) {
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {
                if (!mCancelled) {
                    listener.OnMapClicked(point);
                }
            }
        });
    }

    public void setOnCameraChangedListener(OnCameraChangedListener listener) {
        mOnCameraChangedListener = listener;
    }

    /** Adds a marker; it shows after the next clusterMarkers. */
    public void addMarker(double latitude, double longitude, boolean special, Object tag) {
        mMarkers.add(new MapMarker(new LatLng(latitude, longitude), special, tag));
    }

    public void clearMarkers() {
        removeShown();
        mMarkers.clear();
    }

    /** Shows the markers, grouping those that lie close together at the current zoom. */
    public void clusterMarkers() {
        removeShown();
        mClusteredZoom = mMap.getCameraPosition().zoom;
        Projection projection = mMap.getProjection();
        List<List<MapMarker>> clusters = new ArrayList<>();
        List<Point> centers = new ArrayList<>();
        for (MapMarker marker : mMarkers) {
            Point point = projection.toScreenLocation(marker.getLatLng());
            int nearest = -1;
            for (int i = 0; i < centers.size() && nearest < 0; i++) {
                if (Math.hypot(centers.get(i).x - point.x, centers.get(i).y - point.y) < CLUSTER_DISTANCE_PX) {
                    nearest = i;
                }
            }
            if (nearest < 0) {
                clusters.add(new ArrayList<MapMarker>());
                centers.add(point);
                nearest = clusters.size() - 1;
            }
            clusters.get(nearest).add(marker);
        }
        for (List<MapMarker> cluster : clusters) {
            boolean special = false;
            LatLngBounds.Builder bounds = LatLngBounds.builder();
            for (MapMarker marker : cluster) {
                special |= marker.isSpecial();
                bounds.include(marker.getLatLng());
            }
            MapMarker first = cluster.get(0);
            int icon = cluster.size() == 1 ? (special ? mSpecialIcon : mIcon) : (special ? mClusterSpecialIcon : mClusterIcon);
            Marker shown = mMap.addMarker(new MarkerOptions()
                    .position(cluster.size() == 1 ? first.getLatLng() : bounds.build().getCenter())
                    .icon(BitmapDescriptorFactory.fromResource(icon))
                    .anchor(mAnchorU, mAnchorV));
            shown.setTag(cluster);
            mShown.add(shown);
        }
    }

    /** The bounds of all markers, null without markers. */
    public LatLngBounds getBoundsAllMarker() {
        if (mMarkers.isEmpty()) {
            return null;
        }
        LatLngBounds.Builder bounds = LatLngBounds.builder();
        for (MapMarker marker : mMarkers) {
            bounds.include(marker.getLatLng());
        }
        return bounds.build();
    }

    public void unselectMarker() {
        if (mSelected != null) {
            mSelected.setIcon(BitmapDescriptorFactory.fromResource(single(mSelected).isSpecial() ? mSpecialIcon : mIcon));
            mSelected = null;
        }
    }

    /** Stops all callbacks, e.g. when the map's screen goes. */
    public void cancel() {
        mCancelled = true;
    }

    @SuppressWarnings("unchecked")
    private MapMarker single(Marker marker) {
        return ((List<MapMarker>) marker.getTag()).get(0);
    }

    @SuppressWarnings("unchecked")
    private boolean onClick(Marker marker) {
        List<MapMarker> cluster = (List<MapMarker>) marker.getTag();
        if (mCancelled || cluster == null) {
            return true;
        }
        if (cluster.size() > 1) {
            LatLngBounds.Builder bounds = LatLngBounds.builder();
            for (MapMarker member : cluster) {
                bounds.include(member.getLatLng());
            }
            mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), CLUSTER_DISTANCE_PX));
            return true;
        }
        unselectMarker();
        mSelected = marker;
        marker.setIcon(BitmapDescriptorFactory.fromResource(cluster.get(0).isSpecial() ? mSpecialSelectedIcon : mSelectedIcon));
        return mOnMarkerClickListener != null && mOnMarkerClickListener.OnMarkerClick(cluster.get(0));
    }

    private void removeShown() {
        mSelected = null;
        for (Marker marker : mShown) {
            marker.remove();
        }
        mShown.clear();
    }
}
