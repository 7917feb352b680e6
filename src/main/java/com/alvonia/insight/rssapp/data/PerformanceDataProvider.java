/*
 * Reads daily aggregates of six metric kinds from the statistics database and folds them into
 * weekly sums. The weeks are keyed in a TreeMap by the start of their Sunday, and one
 * PerformanceHistoryEntry is emitted per week, newest first. Every metric loop uses the same
 * window: week() drops days before the first Sunday asked for and days on or after the latest
 * Sunday. Counts are summed, speeds keep the weekly maximum, and per-app traffic and time are
 * summed by package name for the top lists. A week appears only if at least one aggregate fell in
 * it, so weeks without data leave gaps instead of empty entries.
 */
package com.alvonia.insight.rssapp.data;

import android.content.Context;

import com.alvonia.insight.InsightCore;
import com.alvonia.insight.database.Granularity;
import com.alvonia.insight.database.SortOrder;
import com.alvonia.insight.database.StatsDatabase;
import com.alvonia.insight.database.metrics.AppUsageMetrics;
import com.alvonia.insight.database.metrics.AusFrequencyAgg;
import com.alvonia.insight.database.metrics.CTSuccessAgg;
import com.alvonia.insight.database.metrics.MpaSignalStrengthAgg;
import com.alvonia.insight.database.metrics.RatShareAgg;
import com.alvonia.insight.database.metrics.TTRDataSpeedAgg;
import com.alvonia.insight.database.metrics.TimeAgg;
import com.alvonia.insight.database.metrics.VcDropAgg;
import com.alvonia.insight.rssapp.AppSettings;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Builds the weekly performance history from the statistics database. A week runs from Sunday
 * 00:00 to the next Sunday 00:00; only finished weeks, up to the latest Sunday, are listed.
 */
public class PerformanceDataProvider {

    /** How many weeks back the history reaches. */
    private static final int HISTORY_WEEKS = 52;

    /** How many apps each top list of a week holds. */
    private static final int TOP_APPS = 3;

    /**
     * Given at construction; the no-argument constructor takes the shared database from
     * InsightCore.
     */
    private final StatsDatabase mStatsDatabase;

    public PerformanceDataProvider() {
        this(InsightCore.getStatsDatabase());
    }

    public PerformanceDataProvider(StatsDatabase statsDatabase) {
        mStatsDatabase = statsDatabase;
    }

    /**
     * Stores the start of the latest Sunday (today, if today is a Sunday) as the time of the last
     * history entry.
     */
    public void setLastSunday(Context context) {
        // Stores the local midnight that starts the latest Sunday, in milliseconds; on a Sunday
        // that is today's midnight.
        new AppSettings(context).setPerformanceHistoryLastTime(lastSunday().getTimeInMillis());
    }

    /**
     * Returns true if the database holds data for the week before the latest Sunday.
     */
    public boolean isLastWeekDataCollected() {
        // The window is the single finished week, the seven days before the latest Sunday. The
        // result is true if any metric has a day in that week.
        List<PerformanceHistoryEntry> history = getPerformanceHistory(1);
        return !history.isEmpty();
    }

    /**
     * Returns one entry per finished week that holds data, newest first.
     */
    public ArrayList<PerformanceHistoryEntry> getPerformanceHistory() {
        return getPerformanceHistory(HISTORY_WEEKS);
    }

    private ArrayList<PerformanceHistoryEntry> getPerformanceHistory(int weeks) {
        // If today is a Wednesday, this is the Sunday three days back at 00:00; with 52 weeks,
        // first is 364 days earlier, also a Sunday.
        Calendar lastSunday = lastSunday();
        // Cloned so that moving first back leaves lastSunday where it is.
        Calendar first = (Calendar) lastSunday.clone();
        first.add(Calendar.DAY_OF_YEAR, -7 * weeks);
        // The database counts days back from today: one more week covers the running one, whose
        // days are left out below.
        int days = 7 * (weeks + 1) + 1;

        // Sorted keys let the result be read newest first at the end.
        TreeMap<Long, Week> byWeek = new TreeMap<>();
        // Every loop asks for the same span, 7 * 53 + 1 = 372 days for 52 weeks, and week() drops
        // the days outside the window. week() also creates a week on first use, so any metric with
        // a day in a week makes that week appear.
        for (RatShareAgg agg : mStatsDatabase.getMpaRatShareAggForLastDays(days, SortOrder.ASC)) {
            Week week = week(byWeek, agg, first, lastSunday);
            if (week != null) {
                week.samples2g += agg.samples2g;
                week.samples3g += agg.samples3g;
                week.samples4g += agg.samples4g;
                week.samplesWifi += agg.samplesWifi;
            }
        }
        for (MpaSignalStrengthAgg agg : mStatsDatabase.getMpaSignalStrengthAggForLastDays(days, SortOrder.ASC)) {
            Week week = week(byWeek, agg, first, lastSunday);
            if (week != null) {
                // The base leaves out samples of unknown level, so a week's five level shares add
                // up to about 100 %.
                week.signalKnown += agg.signalStrengthShareMobile.getSamplesTotal() - agg.signalStrengthShareMobile.getSamplesUnknown();
                week.signalExcellent += agg.signalStrengthShareMobile.getSamplesExcellent();
                week.signalGood += agg.signalStrengthShareMobile.getSamplesGood();
                week.signalFair += agg.signalStrengthShareMobile.getSamplesFair();
                week.signalPoor += agg.signalStrengthShareMobile.getSamplesPoor();
                week.signalBad += agg.signalStrengthShareMobile.getSamplesBad();
            }
        }
        for (TTRDataSpeedAgg agg : mStatsDatabase.getTTRDataSpeedAggForLastDays(days, SortOrder.ASC, Granularity.DAYS)) {
            Week week = week(byWeek, agg, first, lastSunday);
            if (week != null) {
                // The week keeps the best daily maximum, not a sum or an average: daily maxima of
                // 800, 1,200 and 950 leave 1,200.
                week.speed2g = Math.max(week.speed2g, agg.maxDataSpeed2G);
                week.speed3g = Math.max(week.speed3g, agg.maxDataSpeed3G);
                week.speed4g = Math.max(week.speed4g, agg.maxDataSpeed4G);
                week.speedWifi = Math.max(week.speedWifi, agg.maxDataSpeedWifi);
            }
        }
        for (CTSuccessAgg agg : mStatsDatabase.getCTSuccessAggForLastDays(days, SortOrder.ASC)) {
            Week week = week(byWeek, agg, first, lastSunday);
            if (week != null) {
                // Attempts and successes are summed separately, so the weekly rate weights each
                // day by its attempts.
                week.mobileCount += agg.mobileCount;
                week.mobileSuccess += agg.mobileSuccess;
                week.wifiCount += agg.wifiCount;
                week.wifiSuccess += agg.wifiSuccess;
            }
        }
        for (VcDropAgg agg : mStatsDatabase.getVcDropAggForLastDays(days, SortOrder.ASC)) {
            Week week = week(byWeek, agg, first, lastSunday);
            if (week != null) {
                // Calls and drops of all technologies are pooled into one weekly count.
                week.calls += agg.voiceCalls2g + agg.voiceCalls3g + agg.voiceCalls4g;
                week.drops += agg.drops2g + agg.drops3g + agg.drops4g;
            }
        }
        for (AusFrequencyAgg agg : mStatsDatabase.getAusFrequencyAggForLastDays(days, SortOrder.ASC)) {
            Week week = week(byWeek, agg, first, lastSunday);
            if (week != null) {
                for (AppUsageMetrics app : agg.appUsageList) {
                    // Everything from the first colon on is cut off, so names that differ only
                    // after a colon are pooled under one key.
                    String packageName = app.packageName.split(":")[0];
                    long[] usage = week.apps.get(packageName);
                    if (usage == null) {
                        // Index 0 holds traffic bytes and index 1 usage time in ms, matching the
                        // indices topApps is called with.
                        usage = new long[2];
                        week.apps.put(packageName, usage);
                    }
                    usage[0] += app.trafficRxBytes + app.trafficTxBytes;
                    usage[1] += app.usageTime;
                }
            }
        }

        ArrayList<PerformanceHistoryEntry> history = new ArrayList<>();
        // Walks from the latest week to the oldest.
        for (Map.Entry<Long, Week> week : byWeek.descendingMap().entrySet()) {
            history.add(week.getValue().toEntry(week.getKey()));
        }
        return history;
    }

    /** The week a day aggregate falls in, or null outside the finished weeks asked for. */
    private static Week week(TreeMap<Long, Week> byWeek, TimeAgg agg, Calendar first, Calendar lastSunday) {
        // Cleared to midnight, with the 1-based month shifted to Calendar's 0-based one.
        Calendar day = Calendar.getInstance();
        day.clear();
        day.set(agg.year, agg.month - 1, agg.day);
        // Keeps days from first, inclusive, up to lastSunday, exclusive, so the running week and
        // anything older than the window drop out.
        if (day.before(first) || !day.before(lastSunday)) {
            return null;
        }
        // Steps back to the week's Sunday, in at most six steps.
        while (day.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
            day.add(Calendar.DAY_OF_YEAR, -1);
        }
        // All days of one week reach the same Sunday midnight and so share one Week.
        Week week = byWeek.get(day.getTimeInMillis());
        if (week == null) {
            week = new Week();
            byWeek.put(day.getTimeInMillis(), week);
        }
        return week;
    }

    /** The start of the latest Sunday. */
    private static Calendar lastSunday() {
        // The current local time cut to midnight, then walked back a day at a time until a Sunday;
        // on a Sunday no step is taken.
        Calendar sunday = Calendar.getInstance();
        sunday.set(Calendar.HOUR_OF_DAY, 0);
        sunday.set(Calendar.MINUTE, 0);
        sunday.set(Calendar.SECOND, 0);
        sunday.set(Calendar.MILLISECOND, 0);
        while (sunday.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
            sunday.add(Calendar.DAY_OF_YEAR, -1);
        }
        return sunday;
    }

    /** Sums of one week. */
    private static class Week {
        /**
         * Sample counts per technology, summed over the week.
         */
        long samples2g, samples3g, samples4g, samplesWifi;
        /**
         * signalKnown is the base for the five level shares.
         */
        long signalKnown, signalExcellent, signalGood, signalFair, signalPoor, signalBad;
        /**
         * Weekly maxima of the daily maximum speeds.
         */
        long speed2g, speed3g, speed4g, speedWifi;
        int mobileCount, mobileSuccess, wifiCount, wifiSuccess;
        int calls, drops;
        /** Per app: traffic in bytes and usage time in ms. */
        final Map<String, long[]> apps = new HashMap<>();

        /**
         * start is the week's Sunday key. The entry runs from that Sunday to the next, seven
         * calendar days later, which keeps midnight across a daylight-saving change.
         */
        PerformanceHistoryEntry toEntry(long start) {
            PerformanceHistoryEntry entry = new PerformanceHistoryEntry();
            entry.dateFrom = Calendar.getInstance();
            entry.dateFrom.setTimeInMillis(start);
            entry.dateTo = (Calendar) entry.dateFrom.clone();
            entry.dateTo.add(Calendar.DAY_OF_YEAR, 7);

            // Speeds are copied as stored; a week without speed data keeps 0.
            entry.max2GSpeed.value = speed2g;
            entry.max3GSpeed.value = speed3g;
            entry.max4GSpeed.value = speed4g;
            entry.maxWifiSpeed.value = speedWifi;

            // A week without technology samples gets 0 for every share.
            long samples = samples2g + samples3g + samples4g + samplesWifi;
            entry.usage2G = percent(samples2g, samples);
            entry.usage3G = percent(samples3g, samples);
            entry.usage4G = percent(samples4g, samples);
            entry.usageWifi = percent(samplesWifi, samples);

            entry.signalExe = percent(signalExcellent, signalKnown);
            entry.signalGood = percent(signalGood, signalKnown);
            entry.signalFair = percent(signalFair, signalKnown);
            entry.signalPoor = percent(signalPoor, signalKnown);
            entry.signalBad = percent(signalBad, signalKnown);

            // The rates stay unrounded doubles: 45 successes of 50 gives 90.0, and no attempts
            // gives 0.
            entry.mobileSuccessRate = mobileCount > 0 ? mobileSuccess * 100.0 / mobileCount : 0;
            entry.wifiSuccessRate = wifiCount > 0 ? wifiSuccess * 100.0 / wifiCount : 0;
            entry.dropCallPercent = calls > 0 ? drops * 100.0 / calls : 0;

            // Each top list is sorted separately from the same app map, so one app can appear in
            // both.
            entry.dataUsage = topApps(entry, 0);
            entry.timeUsage = topApps(entry, 1);
            return entry;
        }

        /** The apps with the most traffic (bytes, index 0) or usage time (ms, index 1), largest first. */
        private List<PerformanceHistoryEntry.AppUsageData> topApps(PerformanceHistoryEntry entry, final int index) {
            // Sorts a copy of the entries, leaving the app map as it is.
            List<Map.Entry<String, long[]>> sorted = new ArrayList<>(apps.entrySet());
            Collections.sort(sorted, new Comparator<Map.Entry<String, long[]>>() {
                @Override
                public int compare(Map.Entry<String, long[]> a, Map.Entry<String, long[]> b) {
                    // Largest first. Ties keep the HashMap's iteration order, which is not
                    // defined.
                    return Long.compare(b.getValue()[index], a.getValue()[index]);
                }
            });
            List<PerformanceHistoryEntry.AppUsageData> top = new ArrayList<>();
            for (Map.Entry<String, long[]> app : sorted) {
                // Stops at three apps, or at the first app with nothing at this index, since the
                // sorted order puts only such apps after it. A week whose apps all have 0 traffic
                // gets an empty traffic list.
                if (top.size() == TOP_APPS || app.getValue()[index] <= 0) {
                    break;
                }
                // AppUsageData is an inner class of PerformanceHistoryEntry, so it is created
                // through the entry.
                PerformanceHistoryEntry.AppUsageData data = entry.new AppUsageData();
                // The stored name is the package name cut at the colon, not a display label.
                data.appName = app.getKey();
                data.value = app.getValue()[index];
                top.add(data);
            }
            return top;
        }

        private static int percent(long part, long total) {
            // Rounded to a whole percent, with 0 when there is no total: 1 of 8 gives 13.
            return total > 0 ? (int) Math.round(part * 100.0 / total) : 0;
        }
    }
}
