/*
 * Lets a caller learn whenever the user presses or releases on the map. onCreateView takes the
 * view built by SupportMapFragment and adds a transparent TouchableWrapper that fills it. The
 * wrapper sees each touch first, calls the listener, and then passes the event on to normal
 * dispatch. setListener must be called before the first touch, because the wrapper calls mListener
 * directly.
 */
package com.alvonia.insight.rssapp.gui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.core.content.res.ResourcesCompat;

import com.google.android.gms.maps.SupportMapFragment;

public class CustomMapFragment extends SupportMapFragment {

    public interface OnTouchListener {
        void onTouch();
    }

	/**
	 * FrameLayout that overrides the dispatchTouchEvent method which handles all touch screen events.
	 * First, it calls the onTouch() method of the listener and then dispatches the event to all child views.
     */
    private class TouchableWrapper extends FrameLayout {
		/**
		 * Constructor
		 * @param context
         */
		public TouchableWrapper(Context context) {
            super(context);
        }

		/**
		 * Handles all touch screen events
		 * @param event
		 * @return
         */
        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // Only ACTION_DOWN and ACTION_UP notify, so a tap or drag calls onTouch twice; move
            // and cancel events pass without a call.
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    mListener.onTouch();
                    break;

                case MotionEvent.ACTION_UP:
                    mListener.onTouch();
                    break;
            }
            // The listener call does not change dispatch: the event always goes through
            // FrameLayout's normal handling, and its result is returned.
            return super.dispatchTouchEvent(event);
        }
    }

    private OnTouchListener mListener;

	/**
	 * Creates the view with a custom TouchableWrapper to handle the users input
	 * @param inflater
	 * @param parent
	 * @param savedInstanceState
	 * @return
	 */
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {
        View layout = super.onCreateView(inflater, parent, savedInstanceState);

		// Create a custom container for the google maps view
		TouchableWrapper frameLayout = new TouchableWrapper(getActivity());
        // Transparent, so the map stays visible under the overlay.
        frameLayout.setBackgroundColor(ResourcesCompat.getColor(getResources(), android.R.color.transparent, null));
        // The wrapper is added last with MATCH_PARENT in both directions, so it covers the whole
        // map view and is drawn on top of it.
        if(layout != null) {
			((ViewGroup) layout).addView(frameLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));
		}
        return layout;
    }


	/**
	 * Sets the listener
	 * @param listener
	 */
	public void setListener(OnTouchListener listener) {
        mListener = listener;
    }
}
