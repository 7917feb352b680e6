/*
 * Robolectric tests that fill the shared StatsDatabase with samples, open the performance screens
 * from MainActivity's menu and check what the tiles, detail charts, day list, app-usage switch,
 * info dialog and weekly history show, plus the ordering done by SortUtils. The helper open starts
 * the activity, clicks a menu button and polls until the content frame holds the wanted fragment
 * with an inflated view. shown reads that fragment, bars reads a chart's values, and recordDay
 * writes one fixed day of samples. Samples are written before open, or followed by a refresh,
 * because the asserted values come from what the screen read from the database.
 */
package com.alvonia.insight.rssapp.gui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.os.Process;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alvonia.insight.InsightCore;
import com.alvonia.insight.database.StatsDatabase;
import com.alvonia.insight.database.metrics.AppUsageMetrics;
import com.alvonia.insight.performancelibrary.data.AppUsageData;
import com.alvonia.insight.performancelibrary.enums.AppUsageType;
import com.alvonia.insight.performancelibrary.fragments.PerformanceDetailFragment;
import com.alvonia.insight.performancelibrary.ui.barchartview.BarChartView;
import com.alvonia.insight.performancelibrary.ui.barchartview.BarItem;
import com.alvonia.insight.performancelibrary.utils.SortUtils;
import com.alvonia.insight.rssapp.AppTest;
import com.alvonia.insight.rssapp.R;
import com.alvonia.insight.rssapp.adapters.PerformanceHistoryDetailAdapter;
import com.alvonia.insight.rssapp.gui.MainActivity;

import org.achartengine.GraphicalView;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The performance tiles, their details and the weekly history on recorded samples. */
public class PerformanceTest extends AppTest {

    /**
     * 86,400,000 ms; the long factor makes the product a long, and the tests subtract whole
     * multiples of it to place samples on earlier days.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private MainActivity activity;
    /**
     * Taken from InsightCore when the test instance is built; the assertions rely on the screens
     * reading the same records written here.
     */
    private final StatsDatabase stats = InsightCore.getStatsDatabase();

    /**
     * The poll also waits for getView() to be non-null, because every following findViewById on
     * the activity needs the fragment's layout inflated.
     */
    private void open(int button, Class<? extends Fragment> screen) {
        activity = startMain();
        activity.findViewById(button).performClick();
        idleUntil(() -> screen.isInstance(shown()) && shown().getView() != null);
    }

    /**
     * Returns whatever fragment currently fills content_frame; callers check its type themselves.
     */
    private Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * Collects item.value in the chart's own item order, so a list such as [0.0, 0.0, 25000.0]
     * also fixes which position carries the value.
     */
    private List<Double> bars(int chart) {
        List<Double> values = new ArrayList<>();
        for (BarItem item : ((BarChartView) activity.findViewById(chart)).getData().items) {
            values.add(item.value);
        }
        return values;
    }

    /**
     * One day's worth: 4G, 3G and 2G radio samples at levels 4, 3 and 2, a 4G speed of 25,000,000,
     * two connectivity tests that differ only in the fourth argument, and one 4G call recorded
     * with false. Test one turns these into 33 % shares, a 25000 speed bar, 50 % availability and
     * 0 % drops.
     */
    private void recordDay(long time) {
        stats.addRadioSample(time, StatsDatabase.TECH_4G, 4);
        stats.addRadioSample(time, StatsDatabase.TECH_3G, 3);
        stats.addRadioSample(time, StatsDatabase.TECH_2G, 2);
        stats.addDataSpeed(time, StatsDatabase.TECH_4G, 25_000_000);
        stats.addConnectivityTest(time, false, StatsDatabase.TECH_4G, true, 30);
        stats.addConnectivityTest(time, false, StatsDatabase.TECH_4G, false, 0);
        stats.addVoiceCall(time, StatsDatabase.TECH_4G, false);
    }

    @Test
    public void tilesShowBarsFromTheSamplesAndTheirNoDataTextWithout() {
        // Nothing is recorded yet, so each tile must show its no-data layout and the RAT share
        // chart must stay gone.
        open(R.id.buttonMenuPerformance, PerformanceContainerFragment.class);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayoutRatShare).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.barChartRatShare).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayoutAvailability).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayoutSignalStrengthShare).getVisibility());

        // The screen is already open, so refresh is called to make it read the new samples.
        recordDay(System.currentTimeMillis());
        ((PerformanceContainerFragment) shown()).refresh();

        assertEquals(View.VISIBLE, activity.findViewById(R.id.barChartRatShare).getVisibility());
        // Three equal shares of 33.3 %; Wi-Fi, with no samples and no speed, gets no remainder and no bar.
        assertEquals(List.of(33.0, 33.0, 33.0), bars(R.id.barChartRatShare));
        // The 25,000,000 recorded for 4G appears as 25000.0 in the third bar, one thousandth of
        // the stored figure; the other two bars have no speed samples.
        assertEquals(List.of(0.0, 0.0, 25000.0), bars(R.id.barChartDataSpeed));
        // One of the two connectivity tests counts as available: 1 of 2 gives 50.0.
        assertEquals(List.of(50.0), bars(R.id.barChartAvailability));
        // The single call was recorded with false and counts as not dropped, giving 0.0.
        assertEquals(List.of(0.0), bars(R.id.barChartDropCall));
        // Excellent, good and fair a third each; poor and bad have no samples and get no remainder.
        assertEquals(List.of(33.0, 33.0, 33.0, 0.0, 0.0), bars(R.id.barChartSignalStrengthShare));
    }

    @Test
    public void tappedTileOpensItsChartAndDaysAndBackReturns() {
        // Two days of samples give the detail list two day rows.
        recordDay(System.currentTimeMillis() - DAY);
        recordDay(System.currentTimeMillis());
        // The extra Wi-Fi sample falls on today, a day that already has a row, so the count below
        // must still be 2.
        stats.addRadioSample(System.currentTimeMillis(), StatsDatabase.TECH_WIFI, -1);
        open(R.id.buttonMenuPerformance, PerformanceContainerFragment.class);

        activity.findViewById(R.id.cardViewRadio).performClick();
        idleUntil(() -> shown() instanceof PerformanceDetailFragment && shown().getView() != null);
        // The detail fragment must have put a chart view as the first child of graphContainer.
        assertTrue(((android.view.ViewGroup) activity.findViewById(R.id.graphContainer)).getChildAt(0) instanceof GraphicalView);
        ListView days = shown().getView().findViewById(android.R.id.list);
        // Header rows are subtracted so only day rows are counted.
        assertEquals(2, days.getAdapter().getCount() - days.getHeaderViewsCount());
        // The adapter item at position 1 is expected to be today's RatShareAgg, compared by day of
        // month.
        String today = ((com.alvonia.insight.database.metrics.RatShareAgg) days.getAdapter().getItem(1)).day + "";
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)), today);

        activity.onBackPressed();
        idleUntil(() -> shown() instanceof PerformanceContainerFragment && shown().getView() != null);

        activity.findViewById(R.id.cardViewSpeed).performClick();
        idleUntil(() -> shown() instanceof PerformanceDetailFragment);
        // The up button is the second way back; the poll waits until the container's view is
        // inflated again.
        shadowOf(activity).clickMenuItem(android.R.id.home);
        idleUntil(() -> shown() instanceof PerformanceContainerFragment && shown().getView() != null);
    }

    @Test
    public void dropChartShowsADayWithoutCallsOnTheGenerationsAsZero() throws Exception {
        // Yesterday's one 4G call is recorded with true, the opposite of recordDay's call, so that
        // day is all drops.
        stats.addVoiceCall(System.currentTimeMillis() - DAY, StatsDatabase.TECH_4G, true);
        // Today's only call was on a network of no known generation, so today has no counted calls.
        stats.addVoiceCall(System.currentTimeMillis(), null, false);
        open(R.id.buttonMenuPerformance, PerformanceContainerFragment.class);

        activity.findViewById(R.id.cardViewDrop).performClick();
        idleUntil(() -> shown() instanceof PerformanceDetailFragment && shown().getView() != null);
        View chart = ((android.view.ViewGroup) activity.findViewById(R.id.graphContainer)).getChildAt(0);
        // The plotted values are read from GraphicalView's private mDataset field through
        // reflection; series 0 holds the percentages.
        Field dataset = GraphicalView.class.getDeclaredField("mDataset");
        dataset.setAccessible(true);
        XYSeries percent = ((XYMultipleSeriesDataset) dataset.get(chart)).getSeries().get(0);
        // Index 0 is the day without counted calls and plots 0; index 1 is the day whose only call
        // had true and plots 100.
        assertEquals(0.0, percent.getY(0), 0);
        assertEquals(100.0, percent.getY(1), 0);
    }

    @Test
    public void appUsageSwitchCyclesTrafficTimeAndSpeed() {
        // Grants this app's uid and package the usage-stats app op before the screen opens.
        shadowOf((AppOpsManager) app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // One usage record for this app itself: 2 sessions, 30 minutes in milliseconds and
        // 12,000,000 received bytes.
        AppUsageMetrics usage = new AppUsageMetrics();
        usage.packageName = app.getPackageName();
        usage.sessions = 2;
        usage.usageTime = 30 * 60 * 1000;
        usage.trafficRxBytes = 12_000_000;
        stats.addAppUsage(System.currentTimeMillis(), usage);
        open(R.id.buttonMenuPerformance, PerformanceContainerFragment.class);
        TextView header = activity.findViewById(R.id.textViewAppUsage);
        BarChartView chart = activity.findViewById(R.id.barChartAppUsage);
        // The tile starts on traffic: 12,000,000 bytes are shown as 12.0 MB.
        assertEquals("MB", chart.getData().items[0].unit);
        assertEquals(12.0, chart.getData().items[0].value, 0);

        String[] headers = new String[3];
        String[] units = new String[3];
        // Each click moves the tile to the next measure; the header and first item's unit are read
        // after every click, so three clicks must cycle back to traffic.
        for (int i = 0; i < 3; i++) {
            activity.findViewById(R.id.imageViewSwitchAppUsage).performClick();
            headers[i] = header.getText().toString();
            units[i] = chart.getData().items[0].unit;
        }

        assertEquals(activity.getString(R.string.tile_appusage_time_header), headers[0]);
        assertEquals(activity.getString(R.string.tile_appusage_speed_header), headers[1]);
        assertEquals(activity.getString(R.string.tile_appusage_traffic_header), headers[2]);
        assertEquals(List.of("Min", "MB/Min", "MB"), List.of(units));
    }

    @Test
    public void infoIconOpensTheExplanationWithTheSwitchIcon() {
        open(R.id.buttonMenuPerformance, PerformanceContainerFragment.class);
        // The info icon opens a dialog, fetched below as the latest one Robolectric recorded.
        activity.findViewById(R.id.imageViewInfoAppUsage).performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.tile_appusage_header), ((TextView) dialog.findViewById(R.id.textViewTitle)).getText().toString());
        CharSequence text = ((TextView) dialog.findViewById(R.id.textViewContent)).getText();
        ImageSpan[] icons = ((Spanned) text).getSpans(0, text.length(), ImageSpan.class);
        assertEquals(1, icons.length);
        // Exactly one ImageSpan must start where the literal {SWITCH} placeholder sits, so the
        // placeholder text stays in the string and the icon is drawn over it; if the text were
        // missing, indexOf would give -1 and the check would fail.
        assertEquals(text.toString().indexOf("{SWITCH}"), ((Spanned) text).getSpanStart(icons[0]));
    }

    @Test
    public void historyListsOneRowPerWeekAndATappedRowShowsThatWeek() {
        // Moves back to the latest Sunday, or stays on today if it is one, keeping the current
        // time of day.
        Calendar sunday = Calendar.getInstance();
        while (sunday.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
            sunday.add(Calendar.DAY_OF_YEAR, -1);
        }
        // Offsets from that Sunday keep days 3 and 4 back in one calendar week and day 10 back in
        // the week before, whether weeks start on Sunday or Monday, so exactly two week rows
        // result.
        recordDay(sunday.getTimeInMillis() - 3 * DAY);
        recordDay(sunday.getTimeInMillis() - 4 * DAY);
        recordDay(sunday.getTimeInMillis() - 10 * DAY);
        // Only the older week gets a Wi-Fi speed of 80,000,000, above 4G's 25,000,000 in every
        // recorded day.
        stats.addDataSpeed(sunday.getTimeInMillis() - 10 * DAY, StatsDatabase.TECH_WIFI, 80_000_000);
        open(R.id.buttonMenuPerformanceHistory, PerformanceHistoryFragment.class);
        ListView weeks = activity.findViewById(R.id.listViewPerformanceHistory);
        // Row 0 is the newer week and row 1 the older one, as the checks below require.
        assertEquals(2, weeks.getAdapter().getCount());
        // The row of the 4G week, recycled for the week that Wi-Fi's speed wins, drops its 4G label.
        View row = weeks.getAdapter().getView(0, null, weeks);
        assertEquals("4G", ((TextView) row.findViewById(R.id.textViewPerformanceSpeedType)).getText().toString());
        weeks.getAdapter().getView(1, row, weeks);
        assertEquals(View.GONE, row.findViewById(R.id.textViewPerformanceSpeedType).getVisibility());

        // Opens the older week, the one with the Wi-Fi speed.
        weeks.performItemClick(null, 1, 0);
        idleUntil(() -> shown() instanceof PerformanceHistoryFragment.WeekFragment && shown().getView() != null);

        // Each item of the week's adapter is a String[] whose element 1 is the shown value; items
        // 3, 4 and 17 hold 4G speed, Wi-Fi speed and the 50 % figure.
        PerformanceHistoryDetailAdapter figures = (PerformanceHistoryDetailAdapter) ((ListView) shown().getView()).getAdapter();
        assertEquals("25,000 kbps", ((String[]) figures.getItem(3))[1]);
        assertEquals("80,000 kbps", ((String[]) figures.getItem(4))[1]);
        assertEquals("50 %", ((String[]) figures.getItem(17))[1]);
    }

    @Test
    public void sortingPutsTheLargestFirstByTheChosenMeasure() {
        Map<Integer, Double> shares = new HashMap<>();
        shares.put(1, 10.0);
        shares.put(2, 60.0);
        shares.put(3, 30.0);
        // Keys come back by falling value, 60, 30 then 10; reading keySet in order also needs the
        // returned map to keep that order.
        assertEquals(List.of(2, 3, 1), new ArrayList<>(SortUtils.sortByValueIntergerDouble(shares).keySet()));

        Map<String, AppUsageData> apps = new HashMap<>();
        apps.put("mail", usage(100, 5_000, 10));
        apps.put("video", usage(900, 1_000, 900));
        apps.put("maps", usage(300, 9_000, 30));
        // Traffic 900, 300, 100 orders video, maps, mail.
        assertEquals(List.of("video", "maps", "mail"), new ArrayList<>(SortUtils.sortByValueStringAppUsageDataTraffic(apps, AppUsageType.APP_USAGE_TRAFFIC).keySet()));
        // Time 9,000, 5,000, 1,000 orders maps, mail, video.
        assertEquals(List.of("maps", "mail", "video"), new ArrayList<>(SortUtils.sortByValueStringAppUsageDataTraffic(apps, AppUsageType.APP_USAGE_TIME).keySet()));
        // Speed 900, 30, 10 orders video, maps, mail.
        assertEquals(List.of("video", "maps", "mail"), new ArrayList<>(SortUtils.sortByValueStringAppUsageDataTraffic(apps, AppUsageType.APP_USAGE_SPEED).keySet()));
    }

    /**
     * Builds an AppUsageData holding only the three measures that the sort is chosen by.
     */
    private static AppUsageData usage(long traffic, long time, long speed) {
        AppUsageData usage = new AppUsageData();
        usage.trafficBytes = traffic;
        usage.usageTime = time;
        usage.speedBytesInSec = speed;
        return usage;
    }
}
