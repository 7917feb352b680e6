/*
 * Exercises the speed test history on three rows written straight through DatabaseHelper. It
 * covers list order and header sorting, the details screen with its map marker, deleting a row
 * after confirmation, CSV export and text sharing via the chooser, and the map screen's markers,
 * pop-over and reset. It also checks that a recreated activity lets the old map view be collected.
 * openHistory inserts the rows and navigates to the list, downloads reads the adapter's current
 * order, map waits for a map fragment's GoogleMap, and exportedCsv reads the file the last chooser
 * points at.
 */
package com.alvonia.insight.rssapp.gui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alvonia.insight.rssapp.AppTest;
import com.alvonia.insight.rssapp.R;
import com.alvonia.insight.rssapp.data.DatabaseHelper;
import com.alvonia.insight.rssapp.data.SpeedtestDbEntry;
import com.alvonia.insight.rssapp.gui.MainActivity;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The speed test history on stored rows. */
public class HistoryFragmentTest extends AppTest {

    private MainActivity activity;
    private ListView list;

    /** Three rows: the newest is the slowest; the second has no place. */
    private void openHistory() {
        // Offsets of 3, 2 and 1 s from now make the last inserted row the newest, so a
        // newest-first list reverses the insertion order.
        DatabaseHelper database = new DatabaseHelper(app);
        long now = System.currentTimeMillis();
        database.insertIntoSpeedtest(row(now - 3000, 30000, "Mobile", 50.1, 6.1));
        database.insertIntoSpeedtest(row(now - 2000, 20000, "WiFi", 0, 0));
        database.insertIntoSpeedtest(row(now - 1000, 10000, "Mobile", 52.5, 13.4));
        activity = startMain();
        activity.findViewById(R.id.buttonMenuHistory).performClick();
        idleUntil(() -> activity.findViewById(R.id.speedmonitor_results_listView) != null);
        list = activity.findViewById(R.id.speedmonitor_results_listView);
    }

    /**
     * Upload and ping follow from download: 10000 gives upload 1000 and ping 20 + 1 = 21, and
     * 20000 gives 2000 and 22. The CSV and share text below expect these numbers.
     */
    private static SpeedtestDbEntry row(long time, int download, String type, double latitude, double longitude) {
        SpeedtestDbEntry entry = new SpeedtestDbEntry();
        entry.timestamp = time;
        entry.download = download;
        entry.upload = download / 10;
        entry.ping = 20 + download / 10000;
        entry.connectionType = type;
        entry.rat = "LTE";
        entry.latitude = latitude;
        entry.longitude = longitude;
        return entry;
    }

    private List<Integer> downloads() {
        List<Integer> values = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            values.add(((SpeedtestDbEntry) list.getAdapter().getItem(i)).download);
        }
        return values;
    }

    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private GoogleMap map(Fragment parent, int id) {
        // A one-element array lets the callback hand out the map; the test waits because the map
        // is delivered asynchronously.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) parent.getChildFragmentManager().findFragmentById(id)).getMapAsync(googleMap -> map[0] = googleMap);
        idleUntil(() -> map[0] != null);
        return map[0];
    }

    @Test
    public void listIsNewestFirstAndHeaderTapsSortAndReverse() {
        openHistory();
        // Newest first: 10000 (1 s ago), 20000, 30000.
        assertEquals(List.of(10000, 20000, 30000), downloads());

        // The first tap on the download header sorts descending and the second reverses it. Both
        // orders are captured before asserting.
        activity.findViewById(R.id.speedtester_results_overview_layout_download).performClick();
        List<Integer> sorted = downloads();
        activity.findViewById(R.id.speedtester_results_overview_layout_download).performClick();
        List<Integer> reversed = downloads();

        assertEquals(List.of(30000, 20000, 10000), sorted);
        assertEquals(List.of(10000, 20000, 30000), reversed);
    }

    @Test
    public void rowOpensItsDetailsWithAMarkerAtItsPlace() {
        openHistory();
        // Position 2 in the newest-first list is the oldest row, with 30000 kbps at 50.1, 6.1.
        list.performItemClick(list.getAdapter().getView(2, null, list), 2, 0);
        idleUntil(() -> shown() instanceof HistoryDetailsFragment);

        List<Marker> markers = map(shown(), R.id.speedtest_results_map).getMarkers();
        assertEquals(1, markers.size());
        assertEquals(50.1, markers.get(0).getPosition().latitude, 1e-9);
        assertEquals(6.1, markers.get(0).getPosition().longitude, 1e-9);
        ListView details = activity.findViewById(R.id.speedtest_results_listview);
        // The third detail entry's value column shows the download with a dot as thousands
        // separator.
        assertEquals("30.000 kbps", ((String[]) details.getAdapter().getItem(2))[1]);
    }

    @Test
    public void longPressAndOkDeletesThatRow() {
        openHistory();
        // The newest row's id is kept; position 1 is the 20000 WiFi row that the long press
        // targets.
        long kept = ((SpeedtestDbEntry) list.getAdapter().getItem(0)).id;
        list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.confirmation), ((TextView) dialog.findViewById(R.id.textViewTitle)).getText().toString());
        assertEquals(activity.getString(R.string.speedtester_results_delete_one_speedtest_confirmation),
                ((TextView) dialog.findViewById(R.id.textViewContent)).getText().toString());

        dialog.findViewById(R.id.buttonOk).performClick();

        // After OK the database holds two rows without the 20000 one, the newest still comes
        // first, and the list is refreshed to match.
        List<SpeedtestDbEntry> rows = new DatabaseHelper(app).readSpeedtestResults();
        assertEquals(2, rows.size());
        assertFalse(rows.stream().anyMatch(entry -> entry.download == 20000));
        assertEquals(kept, rows.get(0).id);
        assertEquals(List.of(10000, 30000), downloads());
    }

    /** The CSV the chooser last started sends, line by line. */
    private List<String> exportedCsv() throws Exception {
        // The next started activity must be a chooser whose wrapped intent carries the file Uri in
        // EXTRA_STREAM. That Uri's path is read as a local file.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Uri file = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        return Files.readAllLines(new File(file.getPath()).toPath());
    }

    @Test
    public void exportAllAndExportOneWriteTheCsvAndOpenTheChooser() throws Exception {
        openHistory();
        shadowOf(activity).clickMenuItem(R.id.itemExportSpeedtests);
        // Export all gives a header plus three rows, newest first: 10000,1000,21,Mobile,52.5,13.4.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonOk).performClick();
        List<String> all = exportedCsv();
        assertEquals(4, all.size());
        assertTrue(all.get(0).startsWith("Date,Download (kbit/s)"));
        assertTrue(all.get(1).contains(",10000,1000,21,Mobile,52.5,13.4"));

        // Position 1 is the 20000 WiFi row; exporting it gives a header and one line with 0.0,0.0.
        list.performItemClick(null, 1, 0);
        idleUntil(() -> shown() instanceof HistoryDetailsFragment);
        shadowOf(activity).clickMenuItem(R.id.itemExportOrShareSpeedtest);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonLeft).performClick();
        List<String> one = exportedCsv();
        assertEquals(2, one.size());
        assertTrue(one.get(1).contains(",20000,2000,22,WiFi,0.0,0.0"));

        // Where the file can't be written, no chooser opens to send it.
        File csv = new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.export_file_name) + ".csv");
        // A directory of the same name replaces the exported file so that writing fails. Both
        // steps are asserted so the setup itself is known to hold.
        assertTrue(csv.delete() && csv.mkdir());
        shadowOf(activity).clickMenuItem(R.id.itemExportOrShareSpeedtest);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonLeft).performClick();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void shareSendsTheTextLine() {
        openHistory();
        // Position 0 is the newest row, whose values 10000, 1000 and 21 appear in the shared text.
        list.performItemClick(null, 0, 0);
        idleUntil(() -> shown() instanceof HistoryDetailsFragment);
        shadowOf(activity).clickMenuItem(R.id.itemExportOrShareSpeedtest);
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonRight).performClick();

        Intent share = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("My speed test with News and Network Test: download 10000 kbit/s, upload 1000 kbit/s, ping 21 ms",
                share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void mapOfARecreatedActivityLetsTheOldScreenGo() {
        openHistory();
        activity.findViewById(R.id.speedtester_results_overview_map_button).performClick();
        idleUntil(() -> shown() instanceof HistoryMapFragment && shown().getView() != null);
        // Only a weak reference is kept, so the test itself doesn't keep the old map view alive.
        WeakReference<View> oldMap = new WeakReference<>(shown().getView());

        // As on a rotation: the old activity, with its screens, is given up.
        activity.recreate();
        activity = null;
        list = null;
        // Up to ten rounds of looper idling and garbage collection; the view stays reachable if
        // anything still holds the old screen.
        for (int i = 0; i < 10 && oldMap.get() != null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            System.gc();
        }
        assertNull(oldMap.get());
    }

    @Test
    public void mapMarksEachPlaceShowsATappedOneAndResetsToAll() {
        openHistory();
        activity.findViewById(R.id.speedtester_results_overview_map_button).performClick();
        idleUntil(() -> shown() instanceof HistoryMapFragment);
        GoogleMap map = map(shown(), R.id.map_speedtest_streckennetz);
        // Only two markers appear, because the 0,0 row has no place to mark.
        idleUntil(() -> map.getMarkers().size() == 2);
        View popOver = activity.findViewById(R.id.layoutPopOver);

        // The marker at latitude 52.5 belongs to the 10000 Mobile row.
        Marker berlin = map.getMarkers().stream().filter(marker -> marker.getPosition().latitude == 52.5).findFirst().get();
        Point place = map.getProjection().toScreenLocation(berlin.getPosition());
        MapView view = find(activity.findViewById(R.id.content_frame), MapView.class);
        long time = SystemClock.uptimeMillis();
        // The tap lands 5 px above the anchor, on the icon drawn above the marker's position.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, place.x, place.y - 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, place.x, place.y - 5, 0));

        assertEquals(View.VISIBLE, popOver.getVisibility());
        // The camera brings the tapped marker just below the pop-over at the map's top.
        int markerTop = map.getProjection().toScreenLocation(berlin.getPosition()).y
                - BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_map_marker).getHeight();
        assertEquals(popOver.getBottom(), markerTop, 1);
        assertEquals("10.000", ((TextView) activity.findViewById(R.id.textViewDownlinkValue)).getText().toString());
        assertEquals("Mobile", ((TextView) activity.findViewById(R.id.textViewConnectionTypeValue)).getText().toString());

        // Moving the camera to 0,0 at zoom 12 pushes the markers away; reset must bring every
        // marker back inside the map view's bounds.
        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(0, 0), 12));
        activity.findViewById(R.id.buttonResetMap).performClick();
        for (Marker marker : map.getMarkers()) {
            Point point = map.getProjection().toScreenLocation(marker.getPosition());
            assertTrue(point.x >= 0 && point.x <= view.getWidth() && point.y >= 0 && point.y <= view.getHeight());
        }
    }
}
