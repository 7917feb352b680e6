/*
 * Shows one stored speed test as a map of where it ran and a list of label/value rows. The values
 * arrive as fragment arguments under the KEY_ constants, and onCreate copies them into fields.
 * onCreateView reads those fields to place the map marker, and fillListViewEntry turns them into
 * string pairs for SpeedtestHistoryDetailAdapter. The options menu opens a two-button dialog that
 * either exports the test by its id or shares download, upload and ping through a chooser.
 */
package com.alvonia.insight.rssapp.gui.fragments;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.alvonia.insight.enums.ConnectionTypes;
import com.alvonia.insight.rssapp.AppConstants;
import com.alvonia.insight.rssapp.R;
import com.alvonia.insight.rssapp.TYPEFACE;
import com.alvonia.insight.rssapp.adapters.SpeedtestHistoryDetailAdapter;
import com.alvonia.insight.rssapp.data.SpeedtestDbEntry;
import com.alvonia.insight.rssapp.gui.MainActivity;
import com.alvonia.insight.rssapp.util.ConvertUtils;
import com.alvonia.insight.rssapp.util.ShareUtils;
import com.alvonia.insight.rssapp.util.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class HistoryDetailsFragment extends Fragment {

    /**
     * Keys the creator must use, each with the type onCreate reads back: KEY_ID and KEY_TIME as
     * long, the speeds and ping as int, the coordinates as double, the rest as String.
     */
    public static final String KEY_ID = "id";
    public static final String KEY_TIME = "time";
    public static final String KEY_DOWNLOAD = "download";
    public static final String KEY_UPLOAD = "upload";
    public static final String KEY_PING = "ping";
    public static final String KEY_CONNECTIONTYPE = "connectionType";
    public static final String KEY_OPERATOR = "operator";
    public static final String KEY_RAT = "rat";
    public static final String KEY_SSID = "ssid";
    public static final String KEY_LATITUDE = "latitude";
    public static final String KEY_LONGITUDE = "longitude";

    private ListView mResultsListView;
    private View mHeader;

    private SupportMapFragment mMapFragment;

    /**
     * These defaults are overwritten in onCreate; an absent key reads as 0 or null, so the string
     * fields can end up null.
     */
    private long mTestTimespamp = 0;
    private int mDownload = 0;
    private int mUpload = 0;
    private int mPing = 0;
    private String mConnectionType = "";
    private String mOperator = "";
    private String mRat = "";
    private String mSsid = "";
    private double mLatitude = 0.0f;
    private double mLongitude = 0.0f;
    private long mSpeedtestId = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The retained instance keeps these fields across configuration changes, while the views
        // are rebuilt in onCreateView each time.
        setRetainInstance(true);
        setHasOptionsMenu(true);

        // Arguments must be set before the fragment is created; every field here comes from them.
        mSpeedtestId = getArguments().getLong(KEY_ID);
        mTestTimespamp = getArguments().getLong(KEY_TIME);
        mDownload = getArguments().getInt(KEY_DOWNLOAD);
        mUpload = getArguments().getInt(KEY_UPLOAD);
        mPing = getArguments().getInt(KEY_PING);
        mConnectionType = getArguments().getString(KEY_CONNECTIONTYPE);
        mOperator = getArguments().getString(KEY_OPERATOR);
        mRat = getArguments().getString(KEY_RAT);
        mSsid = getArguments().getString(KEY_SSID);
        mLatitude = getArguments().getDouble(KEY_LATITUDE);
        mLongitude = getArguments().getDouble(KEY_LONGITUDE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent,
                             Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.fragment_speedtest_history_detailed,
                parent, false);

        mResultsListView = (ListView) v.findViewById(R.id.speedtest_results_listview);

        // Inflated against the list view for its layout params but not attached; fillListViewEntry
        // adds it as the list header.
        mHeader = inflater.inflate(R.layout.item_speedtest_history_detailed_header, mResultsListView, false);
        ((TextView)mHeader.findViewById(R.id.tv_history_detail_header)).setTypeface(TYPEFACE.RobotoLight(getActivity()));

        // Get the map
        mMapFragment = (SupportMapFragment)getChildFragmentManager().findFragmentById(R.id.speedtest_results_map);

        // Update the map
        mMapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                googleMap.setMyLocationEnabled(false);
                googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                googleMap.getUiSettings().setZoomControlsEnabled(false);
                googleMap.getUiSettings().setMyLocationButtonEnabled(false);

                LatLng latLng = new LatLng(mLatitude, mLongitude);
                // Zoom level 13 around the test location; with no coordinate arguments this
                // centres on 0.0, 0.0.
                googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng,13));
                // Add a marker at the test location
                googleMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.speedtester_results_flag30)).anchor(0.0f, 1.0f).position(latLng));

                googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        // Returning true consumes the click, so the map skips its default marker
                        // handling such as moving the camera or opening an info window.
                        return true;
                    }
                });
            }
        });

        // Fill speedtest entry
        SpeedtestDbEntry speedtestEntry = new SpeedtestDbEntry();

        speedtestEntry.timestamp = mTestTimespamp;
        speedtestEntry.connectionType = mConnectionType;
        speedtestEntry.download = mDownload;
        speedtestEntry.upload= mUpload;
        speedtestEntry.ping = mPing;

        speedtestEntry.operator = mOperator;
        speedtestEntry.rat = mRat;
        speedtestEntry.wifiSSID = mSsid;

        speedtestEntry.latitude = mLatitude;
        speedtestEntry.longitude = mLongitude;

        fillListViewEntry(speedtestEntry);

        return v;
    }

    /**
     * Fill the listView with items for all attributes
     * @param speedtestEntry
     */
    private void fillListViewEntry(SpeedtestDbEntry speedtestEntry) {
        if(speedtestEntry == null)
            return;

        ArrayList<String[]> items = new ArrayList<String[]>();
        // Each row is {label, value}, and "-" stays when the value is missing; a timestamp of 0
        // shows "-", and any other value is formatted by getFormattedTime.
        String[] timestampItem = {getResources().getString(R.string.speedtester_results_detailed_list_timestamp), "-"};
        if(speedtestEntry.timestamp !=0)
            timestampItem[1] = getFormattedTime(speedtestEntry.timestamp);
        items.add(timestampItem);

        String[] downloadItem = {getResources().getString(R.string.speedtester_results_detailed_list_download), "-"};
        // A measured value of exactly 0 also shows "-", so a real zero reading looks like missing
        // data; the same holds for upload and ping.
        if(speedtestEntry.download !=0)
            downloadItem[1] = ConvertUtils.insertThousandsSeperator(speedtestEntry.download) + " kbps";
        items.add(downloadItem);

        String[] uploadItem = {getResources().getString(R.string.speedtester_results_detailed_list_upload), "-"};
        if(speedtestEntry.upload !=0)
            uploadItem[1] = ConvertUtils.insertThousandsSeperator(speedtestEntry.upload) + " kbps";
        items.add(uploadItem);

        String[] pingItem = {getResources().getString(R.string.speedtester_results_detailed_list_ping), "-"};
        if(speedtestEntry.ping !=0)
            pingItem[1] = ConvertUtils.insertThousandsSeperator(speedtestEntry.ping) + " ms";
        items.add(pingItem);

        String[] connectionTypeItem = {getResources().getString(R.string.speedtester_results_detailed_list_connection), "-"};
        // Known connection types get a localized label; any other stored string is shown exactly
        // as it is.
        if(speedtestEntry.connectionType.equals(ConnectionTypes.Mobile.toString()))
            connectionTypeItem[1] = getResources().getString(R.string.speedtester_results_detailed_list_value_connection_mobile);
        else if(speedtestEntry.connectionType.equals(ConnectionTypes.WiFi.toString()))
            connectionTypeItem[1] = getResources().getString(R.string.speedtester_results_detailed_list_value_connection_wlan);
        else if(speedtestEntry.connectionType.equals(ConnectionTypes.Ethernet.toString()))
            connectionTypeItem[1] = getResources().getString(R.string.speedtester_results_detailed_list_value_connection_ethernet);
        else if(speedtestEntry.connectionType.equals(ConnectionTypes.Bluetooth.toString()))
            connectionTypeItem[1] = getResources().getString(R.string.speedtester_results_detailed_list_value_connection_bluetooth);
        else
            connectionTypeItem[1] = speedtestEntry.connectionType;
        items.add(connectionTypeItem);

        String[] operatorItem = {getResources().getString(R.string.speedtester_results_detailed_list_operator), "-"};
        if(!StringUtils.isNullOrEmpty(speedtestEntry.operator))
            operatorItem[1] = speedtestEntry.operator;
        items.add(operatorItem);

        // One extra row depends on the type: mobile adds the RAT row, WiFi adds the SSID row, and
        // other types add neither, so the list has six or seven rows.
        if(speedtestEntry.connectionType.equals(ConnectionTypes.Mobile.toString())) {
            String[] ratItem = {getResources().getString(R.string.speedtester_results_detailed_list_rat), "-"};
            if(!StringUtils.isNullOrEmpty(speedtestEntry.rat))
                ratItem[1] = speedtestEntry.rat;
            items.add(ratItem);
        } else if(speedtestEntry.connectionType.equals(ConnectionTypes.WiFi.toString())) {
            String[] ssidItem = {getResources().getString(R.string.speedtester_results_detailed_list_ssid), "-"};
            if(!StringUtils.isNullOrEmpty(speedtestEntry.wifiSSID))
                ssidItem[1] = speedtestEntry.wifiSSID;
            items.add(ssidItem);
        }

        // Add the header
        mResultsListView.addHeaderView(mHeader);

        SpeedtestHistoryDetailAdapter adapter = new SpeedtestHistoryDetailAdapter(getActivity(), items);
        mResultsListView.setAdapter(adapter);
    }

    /**
     * Formats the specified time as dd.MM.yyyy HH:mm
     * @param msecFromEpoch
     * @return
     */
    public String getFormattedTime(long msecFromEpoch) {
        // Formats in the device's default time zone; DateFormat.format(Object) treats the long as
        // epoch milliseconds.
        return new SimpleDateFormat("dd.MM.yyyy HH:mm", AppConstants.APP_LOCALE).format(msecFromEpoch);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.history_detail, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The share item returns true once handled; all other items return false so the host can
        // handle them.
        switch (item.getItemId()) {

            case R.id.itemExportOrShareSpeedtest:

                showExportOrShareDialog();

                // Close the menu drawer if it is open
                ((MainActivity)getActivity()).closeDrawer();

                return true;
        }

        return false;
    }

    /**
     * Builds a dialog on the custom two-button layout: the left button exports the test by
     * mSpeedtestId, and the right button shares the speeds and ping.
     */
    private void showExportOrShareDialog() {
        // Show an informative dialog
        final Dialog dialog = new Dialog(getActivity());

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Tell the dialog to use the custom dialog XML layout we created
        dialog.setContentView(R.layout.dialog_custom_message_double);

        // Setup the title
        TextView textViewTitle = ((TextView)dialog.findViewById(R.id.textViewTitle));
        textViewTitle.setTypeface(TYPEFACE.RobotoLight(getActivity()));
        textViewTitle.setText(R.string.speedtest_share_my_speedtest);

        // Setup the content
        TextView textViewContent = ((TextView)dialog.findViewById(R.id.textViewContent));
        textViewContent.setTypeface(TYPEFACE.RobotoLight(getActivity()));
        textViewContent.setText(R.string.speedtest_share_export_or_share);

        // Send - Button
        Button button = (Button)dialog.findViewById(R.id.buttonLeft);
        button.setText(R.string.speedtest_share_send);
        button.setTypeface(TYPEFACE.RobotoLight(getActivity()));

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // The dialog is cancelled before the export starts, so it is already gone while
                // the export runs.
                dialog.cancel();

                ShareUtils.exportSpeedtest(mSpeedtestId, getActivity());
            }
        });

        // Share - Button
        button = (Button)dialog.findViewById(R.id.buttonRight);
        button.setText(R.string.speedtest_share);
        button.setTypeface(TYPEFACE.RobotoLight(getActivity()));

        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                dialog.cancel();

                // The share text uses only download, upload and ping; the location and connection
                // details are left out.
                Intent shareIntent = ShareUtils.createShareIntent(mDownload, mUpload, mPing, getActivity());

                // A chooser lets the user pick the target app each time.
                startActivity(Intent.createChooser(shareIntent, getActivity().getString(R.string.speedtest_share_intent)));
            }
        });

        dialog.show();
    }


}
