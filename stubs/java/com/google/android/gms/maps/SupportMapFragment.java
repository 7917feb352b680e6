/* Stand-in for Google Maps' SupportMapFragment: a fragment whose view is the stand-in map view. */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {

    private GoogleMap mMap;
    private final List<OnMapReadyCallback> mWaiting = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        FrameLayout layout = new FrameLayout(getActivity());
        MapView view = new MapView(getActivity());
        layout.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mMap = new GoogleMap(view);
        for (OnMapReadyCallback callback : mWaiting) {
            getMapAsync(callback);
        }
        mWaiting.clear();
        return layout;
    }

    /** The callback gets the map on the main thread once the map view exists. */
    public void getMapAsync(final OnMapReadyCallback callback) {
        if (mMap == null) {
            mWaiting.add(callback);
            return;
        }
        final GoogleMap map = mMap;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
            }
        });
    }
}
