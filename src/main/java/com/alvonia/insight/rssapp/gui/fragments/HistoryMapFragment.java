/*
 * Shows saved speed test results as clustered markers on a map, and a pop-over with one result's
 * figures when a marker is tapped. onCreateView inflates the layout and asks the child map
 * fragment for its map; once the map is ready, a MarkerManager is built on it, and its listeners
 * drive everything else. When the map loads, refreshMap reads all results from the database, adds
 * markers and zooms to their bounds; a marker tap fills the pop-over in showPopOver and pans the
 * camera. mGoogleMap and mMarkerManager stay null until the map callback runs, so refreshMap and
 * zoomToBounds return early before then.
 */
package com.alvonia.insight.rssapp.gui.fragments;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.alvonia.insight.enums.ConnectionTypes;
import com.alvonia.insight.rssapp.R;
import com.alvonia.insight.rssapp.TYPEFACE;
import com.alvonia.insight.rssapp.data.DatabaseHelper;
import com.alvonia.insight.rssapp.data.SpeedtestDbEntry;
import com.alvonia.insight.rssapp.util.ConvertUtils;
import com.umlaut.crowd.clustering.MapMarker;
import com.umlaut.crowd.clustering.MarkerManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

public class HistoryMapFragment extends Fragment {

	private static final String TAG = HistoryMapFragment.class.getCanonicalName();

	/**
	 * The inflated view; it is detached from any old parent before reuse, because a view can have
	 * only one parent.
	 */
	private View mView = null;

	private ImageButton mButtonResetMap;
	private LinearLayout mLayoutPopOver;

	private SupportMapFragment mMapFragment;
	private GoogleMap mGoogleMap;
	private MarkerManager mMarkerManager;
	/**
	 * Set true just before showPopOver starts its camera animation, so the next camera-change
	 * callback only clears the flag instead of hiding the pop-over and unselecting the marker.
	 */
	private boolean mIsCameraMovingToMarker;
	/**
	 * Map view height in pixels, taken on the first map-loaded callback and zero until then;
	 * showPopOver uses it to place the tapped marker below the pop-over.
	 */
	private int mHeightMap;
	private TextView mTextViewDate;
	private TextView mTextViewTime;
	private TextView mTextViewDownlinkValue;
	private TextView mTextViewUplinkValue;
	private TextView mTextViewPingValue;
	private TextView mTextViewConnectionTypeValue;
	private DateFormat mDateFormatter;
	private DateFormat mTimeFormatter;
	/**
	 * Pixel height of the marker drawable, set in onCreate; showPopOver uses it as a vertical
	 * offset and zoomToBounds adds it to the bounds padding.
	 */
	private int mHeightMarker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mDateFormatter = DateFormat.getDateInstance(DateFormat.SHORT);
		mTimeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT);

		// Get height of marker from drawable
		Bitmap bitmap = BitmapFactory.decodeResource(
				getActivity().getResources(), R.drawable.ic_map_marker);
		mHeightMarker = bitmap.getHeight();
		// Only the height is kept, so the decoded bitmap is recycled at once to free its pixel
		// memory.
		bitmap.recycle();
	}

	@Override
	public void onDestroyView() {
		Log.d(TAG, "onDestroyView");
		if (mMarkerManager != null) {
			// The null check covers a view destroyed before the map callback ever created the
			// manager.
			mMarkerManager.cancel();
		}
		super.onDestroyView();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		if (mView != null) {
			ViewGroup parent = (ViewGroup) mView.getParent();
			if (parent != null) {
				parent.removeView(mView);
			}
		}
		// If inflation throws an InflateException, the view from the previous inflation stays in
		// mView and is returned again.
		try {
			mView = inflater.inflate(R.layout.fragment_speedtest_history_map, container, false);
		} catch (InflateException e) {
		}

		mButtonResetMap = (ImageButton) mView.findViewById(R.id.buttonResetMap);
		mButtonResetMap.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				zoomToBounds();
			}
		});

		// The map is a child fragment declared in the inflated layout, so it is found through the
		// child fragment manager; if it is absent, no map callback is registered and the map
		// fields stay null.
		mMapFragment = ((SupportMapFragment) this.getChildFragmentManager().findFragmentById(R.id.map_speedtest_streckennetz));
		if (mMapFragment != null) {
			mMapFragment.getMapAsync(new OnMapReadyCallback() {
				@Override
				public void onMapReady(GoogleMap googleMap) {
					mGoogleMap = googleMap;
					mGoogleMap.setMyLocationEnabled(false);
					mGoogleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
					mGoogleMap.getUiSettings().setZoomControlsEnabled(false);
					mGoogleMap.getUiSettings().setMyLocationButtonEnabled(false);
					// Clears anything already drawn on the map before the marker manager takes it
					// over.
					mGoogleMap.clear();

					// Create the marker manager
					mMarkerManager = new MarkerManager(mGoogleMap);

					// Set the custom resources
					mMarkerManager.setMarkerClusterIcon(R.drawable.ic_map_marker_cluster);
					mMarkerManager.setMarkerClusterSpecialIcon(R.drawable.ic_map_marker_cluster_red);
					mMarkerManager.setMarkerIcon(R.drawable.ic_map_marker);
					mMarkerManager.setMarkerSelectedIcon(R.drawable.ic_map_marker_selected);
					mMarkerManager.setMarkerSpecialIcon(R.drawable.ic_map_marker_red);
					mMarkerManager.setMarkerSpecialSelectedIcon(R.drawable.ic_map_marker_red);
					// Anchor (0.5, 1.0) puts the bottom centre of each icon on the marker's
					// coordinate, which is why showPopOver offsets by the full marker height.
					mMarkerManager.setMarkerIconAnchor(0.5f, 1.0f);

					mMarkerManager.setOnMapMarkerClickListener(new MarkerManager.OnMapMarkerClickListener() {
						@Override
						public boolean OnMarkerClick(MapMarker marker) {
							// The tag is the SpeedtestDbEntry passed to addMarker in refreshMap; a
							// marker without one returns false, so the click is not handled here.
							SpeedtestDbEntry result = (SpeedtestDbEntry) marker.getTag();
							if (result == null) {
								return false;
							}
							// Must be set before showPopOver starts its animation, or the
							// resulting camera change would hide the pop-over just shown.
							mIsCameraMovingToMarker = true;
							showPopOver(result, marker);

							return true;
						}
					});

					mMarkerManager.setOnMapLoadedListener(new MarkerManager.OnMapLoadedListener() {
						@Override
						public void OnMapLoaded() {
							// Taken only once, on the first load, when the map view has been laid
							// out.
							if (mHeightMap == 0) {
								mHeightMap = mMapFragment.getView().getHeight();
							}
							refreshMap();
						}
					});

					mMarkerManager.setOnMapClickedListener(new MarkerManager.OnMapClickedListener() {
						@Override
						public void OnMapClicked(LatLng latLng) {
							mLayoutPopOver.setVisibility(View.INVISIBLE);
						}
					});

					mMarkerManager.setOnCameraChangedListener(new MarkerManager.OnCameraChangedListener() {
						@Override
						public void OnCameraChanged(CameraPosition cameraPosition) {
							if (mIsCameraMovingToMarker) {
								mIsCameraMovingToMarker = false;
								return;
							}
							// Any other camera move, such as the user panning, hides the pop-over
							// and unselects the marker.
							mLayoutPopOver.setVisibility(View.INVISIBLE);
							mMarkerManager.unselectMarker();
						}
					});
				}
			});
		}

		mLayoutPopOver = (LinearLayout) mView.findViewById(R.id.layoutPopOver);
		// Hidden until a marker is tapped.
		mLayoutPopOver.setVisibility(View.INVISIBLE);

		mTextViewDate = (TextView) mView.findViewById(R.id.textViewDate);
		// Values, date and time use the bold face; labels and units use the light face.
		mTextViewDate.setTypeface(TYPEFACE.RobotoBold(getActivity()));

		mTextViewTime = (TextView) mView.findViewById(R.id.textViewTime);
		mTextViewTime.setTypeface(TYPEFACE.RobotoBold(getActivity()));

		TextView textViewDownlinkLabel = (TextView) mView.findViewById(R.id.textViewDownlinkLabel);
		textViewDownlinkLabel.setTypeface(TYPEFACE.RobotoLight(getActivity()));

		mTextViewDownlinkValue = (TextView) mView.findViewById(R.id.textViewDownlinkValue);
		mTextViewDownlinkValue.setTypeface(TYPEFACE.RobotoBold(getActivity()));

		TextView textViewDownlinkUnit = (TextView) mView.findViewById(R.id.textViewDownlinkUnit);
		textViewDownlinkUnit.setTypeface(TYPEFACE.RobotoLight(getActivity()));

		TextView textViewUplinkLabel = (TextView) mView.findViewById(R.id.textViewUplinkLabel);
		textViewUplinkLabel.setTypeface(TYPEFACE.RobotoLight(getActivity()));

		mTextViewUplinkValue = (TextView) mView.findViewById(R.id.textViewUplinkValue);
		mTextViewUplinkValue.setTypeface(TYPEFACE.RobotoBold(getActivity()));

		TextView textViewUplinkUnit = (TextView) mView.findViewById(R.id.textViewUplinkUnit);
		textViewUplinkUnit.setTypeface(TYPEFACE.RobotoLight(getActivity()));

		TextView textViewPingLabel = (TextView) mView.findViewById(R.id.textViewPingLabel);
		textViewPingLabel.setTypeface(TYPEFACE.RobotoLight(getActivity()));

		mTextViewPingValue = (TextView) mView.findViewById(R.id.textViewPingValue);
		mTextViewPingValue.setTypeface(TYPEFACE.RobotoBold(getActivity()));

		TextView textViewPingUnit = (TextView) mView.findViewById(R.id.textViewPingUnit);
		textViewPingUnit.setTypeface(TYPEFACE.RobotoLight(getActivity()));

		TextView textViewConnectionTypeLabel = (TextView) mView
				.findViewById(R.id.textViewConnectionTypeLabel);
		textViewConnectionTypeLabel.setTypeface(TYPEFACE.RobotoLight(getActivity()));

		mTextViewConnectionTypeValue = (TextView) mView
				.findViewById(R.id.textViewConnectionTypeValue);
		mTextViewConnectionTypeValue.setTypeface(TYPEFACE.RobotoBold(getActivity()));

		return mView;
	}

	private void showPopOver(SpeedtestDbEntry result, MapMarker marker) {
		String downlinkValueText = ConvertUtils.insertThousandsSeperator(result.download);
		String uplinkValueText = ConvertUtils.insertThousandsSeperator(result.upload);
		String pingValueText = ConvertUtils.insertThousandsSeperator(result.ping);

		// A stored value of 0 is shown as a dash instead of a formatted zero.
		if (result.download == 0) {
			downlinkValueText = "-";
		}
		if (result.upload == 0) {
			uplinkValueText = "-";
		}
		if (result.ping == 0) {
			pingValueText = "-";
		}

		mTextViewDownlinkValue.setText(downlinkValueText);
		mTextViewUplinkValue.setText(uplinkValueText);
		mTextViewPingValue.setText(pingValueText);

		// A stored type matching none of the three enum names is shown as the raw stored string.
		String connectionTypeText = result.connectionType;

		if (connectionTypeText.equals(ConnectionTypes.Mobile.toString())) {
			connectionTypeText = getResources().getString(
					R.string.speedtester_results_detailed_list_value_connection_mobile);
		} else if (connectionTypeText.equals(ConnectionTypes.WiFi.toString())) {
			connectionTypeText = getResources().getString(
					R.string.speedtester_results_detailed_list_value_connection_wlan);
		} else if (connectionTypeText.equals(ConnectionTypes.Ethernet.toString())) {
			connectionTypeText = getResources().getString(
					R.string.speedtester_results_detailed_list_value_connection_ethernet);
		}

		mTextViewConnectionTypeValue.setText(connectionTypeText);

		// The timestamp is read as milliseconds since the epoch, as java.util.Date expects.
		mTextViewTime.setText(mTimeFormatter.format(new Date(result.timestamp)));
		mTextViewDate.setText(mDateFormatter.format(new Date(result.timestamp)));

		mLayoutPopOver.setVisibility(View.VISIBLE);
		mLayoutPopOver.invalidate();

		int heightPopup = mLayoutPopOver.getHeight();
		CameraPosition currentCameraPosition = mGoogleMap.getCameraPosition();
		Projection proj = mGoogleMap.getProjection();

		// Recentering on the shifted point moves the marker's anchor to popup height plus marker
		// height from the map's top. For example, with map 1000, pop-over 300, marker 60 and the
		// marker at y 400, the new centre is 400 + (500 - 300) - 60 = 540, so the marker moves up
		// 40 px to y 360.
		Point p = proj.toScreenLocation(marker.getLatLng());

		// Center = (HeightMap / 2) - Height of MarkerInfo - Height of Marker
		p.y = p.y + (mHeightMap / 2 - heightPopup) - mHeightMarker;
		LatLng newLocation = proj.fromScreenLocation(p);

		CameraPosition newCameraPosition = CameraPosition.fromLatLngZoom(newLocation,
				currentCameraPosition.zoom);
		// Animates over 500 ms and keeps the current zoom level.
		mGoogleMap.animateCamera(CameraUpdateFactory.newCameraPosition(newCameraPosition), 500, null);
	}

	private void refreshMap() {
		Log.d(TAG, "refreshMap");
		if (mGoogleMap == null) {
			return;
		}

		// Hides a pop-over that may show a result from before the markers are rebuilt.
		mLayoutPopOver.setVisibility(View.GONE);

		mMarkerManager.clearMarkers();

		// Every refresh reads all stored results again from the database.
		DatabaseHelper dbHelper = new DatabaseHelper(getActivity());
		ArrayList<SpeedtestDbEntry> speedtestEntries = dbHelper.readSpeedtestResults();

		// With no results, nothing is added and the camera is only reframed by zoomToBounds.
		if (speedtestEntries.size() == 0) {
			zoomToBounds();
			return;
		}

		for (int i = 0; i < speedtestEntries.size(); i++) {
			SpeedtestDbEntry current = speedtestEntries.get(i);

			// An entry at exactly 0,0 is treated as having no location and gets no marker; the
			// third argument is true only for the first entry in list order.
			if (current.latitude != 0 || current.longitude != 0) {
				mMarkerManager.addMarker(current.latitude, current.longitude, i == 0,
						current);
			}
		}

		// Clustering runs once, after all markers are added.
		mMarkerManager.clusterMarkers();
		zoomToBounds();
	}

	private void zoomToBounds() {
		if (mGoogleMap == null) {
			return;
		}
		LatLngBounds bounds = mMarkerManager.getBoundsAllMarker();
		if (bounds == null) {
			// Fallback when the manager reports no bounds: a fixed point at zoom level 5.
			LatLng centerOfGermany = new LatLng(51.163375, 10.447683);
			mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(centerOfGermany, 5f));
		} else {
			// Padding in pixels is the reset button's width plus the marker height, e.g. 48 + 60 =
			// 108 px on every side.
			mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, mButtonResetMap.getWidth() + mHeightMarker));
		}
	}

}
