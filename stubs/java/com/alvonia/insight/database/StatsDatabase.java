/*
 * Replaces the measurement SDK's statistics store: an SQLite database that the passive monitoring
 * services and the speed tests fill, read back as one aggregate per day (or quarter hour) that
 * holds data.
 */
package com.alvonia.insight.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.alvonia.insight.data.RadioInfo;
import com.alvonia.insight.database.metrics.AppUsageMetrics;
import com.alvonia.insight.database.metrics.AusFrequencyAgg;
import com.alvonia.insight.database.metrics.CTSuccessAgg;
import com.alvonia.insight.database.metrics.MpaSignalStrengthAgg;
import com.alvonia.insight.database.metrics.RatShareAgg;
import com.alvonia.insight.database.metrics.TTRDataSpeedAgg;
import com.alvonia.insight.database.metrics.TimeAgg;
import com.alvonia.insight.database.metrics.VcDropAgg;
import com.alvonia.insight.enums.ConnectionTypes;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntFunction;
import java.util.function.Supplier;

public class StatsDatabase extends SQLiteOpenHelper {

    /** Technologies as stored: mobile generations and Wi-Fi. */
    public static final String TECH_2G = "2G";
    public static final String TECH_3G = "3G";
    public static final String TECH_4G = "4G";
    public static final String TECH_WIFI = "WIFI";

    private static final String[] TABLES = {"mpa", "ct", "ttr", "vc", "aus"};

    public StatsDatabase(Context context) {
        super(context, "insight_stats", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE mpa (ts INTEGER, tech TEXT, level INTEGER)");
        db.execSQL("CREATE TABLE ct (ts INTEGER, wifi INTEGER, tech TEXT, success INTEGER, latency INTEGER)");
        db.execSQL("CREATE TABLE ttr (ts INTEGER, tech TEXT, speed INTEGER)");
        db.execSQL("CREATE TABLE vc (ts INTEGER, tech TEXT, dropped INTEGER)");
        db.execSQL("CREATE TABLE aus (ts INTEGER, package TEXT, sessions INTEGER, usage_time INTEGER, rx INTEGER, tx INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    /** The technology a radio snapshot counts for: Wi-Fi, a mobile generation (5G as 4G), or null. */
    public static String technology(RadioInfo info) {
        if (info.ConnectionType == ConnectionTypes.WiFi) {
            return TECH_WIFI;
        }
        switch (info.NetworkType.generation) {
            case 2: return TECH_2G;
            case 3: return TECH_3G;
            case 4:
            case 5: return TECH_4G;
            default: return null;
        }
    }

    //region Writing

    /** A coverage sample: technology and Android's signal level (0 to 4, -1 unknown). */
    public void addRadioSample(long time, String tech, int level) {
        ContentValues values = values(time, tech);
        values.put("level", level);
        insert("mpa", values);
    }

    public void addConnectivityTest(long time, boolean wifi, String tech, boolean success, int latencyMs) {
        ContentValues values = values(time, tech);
        values.put("wifi", wifi ? 1 : 0);
        values.put("success", success ? 1 : 0);
        values.put("latency", latencyMs);
        insert("ct", values);
    }

    /** A measured data speed in bit/s. */
    public void addDataSpeed(long time, String tech, long bitsPerSecond) {
        ContentValues values = values(time, tech);
        values.put("speed", bitsPerSecond);
        insert("ttr", values);
    }

    public void addVoiceCall(long time, String tech, boolean dropped) {
        ContentValues values = values(time, tech);
        values.put("dropped", dropped ? 1 : 0);
        insert("vc", values);
    }

    public void addAppUsage(long time, AppUsageMetrics usage) {
        ContentValues values = new ContentValues();
        values.put("ts", time);
        values.put("package", usage.packageName);
        values.put("sessions", usage.sessions);
        values.put("usage_time", usage.usageTime);
        values.put("rx", usage.trafficRxBytes);
        values.put("tx", usage.trafficTxBytes);
        insert("aus", values);
    }

    public void wipeAllData() {
        for (String table : TABLES) {
            getWritableDatabase().delete(table, null, null);
        }
    }

    public void wipeAusFrequency() {
        getWritableDatabase().delete("aus", null, null);
    }

    private static ContentValues values(long time, String tech) {
        ContentValues values = new ContentValues();
        values.put("ts", time);
        values.put("tech", tech);
        return values;
    }

    private void insert(String table, ContentValues values) {
        getWritableDatabase().insert(table, null, values);
    }

    //endregion
    //region Reading

    public RatShareAgg[] getMpaRatShareAggForLastDays(int days, SortOrder order) {
        return aggregate("mpa", "tech", days, order, Granularity.DAYS, RatShareAgg::new, RatShareAgg[]::new, (agg, row) -> {
            String tech = row.getString(1);
            if (TECH_2G.equals(tech)) agg.samples2g++;
            else if (TECH_3G.equals(tech)) agg.samples3g++;
            else if (TECH_4G.equals(tech)) agg.samples4g++;
            else if (TECH_WIFI.equals(tech)) agg.samplesWifi++;
        });
    }

    /** Mobile samples only. */
    public MpaSignalStrengthAgg[] getMpaSignalStrengthAggForLastDays(int days, SortOrder order) {
        return aggregate("mpa", "level", days, order, Granularity.DAYS, TECH_WIFI,
                MpaSignalStrengthAgg::new, MpaSignalStrengthAgg[]::new,
                (agg, row) -> agg.signalStrengthShareMobile.add(row.isNull(1) ? -1 : row.getInt(1)));
    }

    public CTSuccessAgg[] getCTSuccessAggForLastDays(int days, SortOrder order) {
        return aggregate("ct", "wifi, tech, success, latency", days, order, Granularity.DAYS, CTSuccessAgg::new, CTSuccessAgg[]::new, (agg, row) -> {
            boolean success = row.getInt(3) == 1;
            int latency = success ? row.getInt(4) : 0;
            if (row.getInt(1) == 1) {
                agg.wifiCount++;
                if (success) {
                    agg.wifiSuccess++;
                    agg.wifiMinLatency = minLatency(agg.wifiMinLatency, latency);
                }
                return;
            }
            agg.mobileCount++;
            if (success) {
                agg.mobileSuccess++;
                agg.mobileMinLatency = minLatency(agg.mobileMinLatency, latency);
                String tech = row.getString(2);
                if (TECH_2G.equals(tech)) agg.mobileMinLatency2G = minLatency(agg.mobileMinLatency2G, latency);
                else if (TECH_3G.equals(tech)) agg.mobileMinLatency3G = minLatency(agg.mobileMinLatency3G, latency);
                else if (TECH_4G.equals(tech)) agg.mobileMinLatency4G = minLatency(agg.mobileMinLatency4G, latency);
            }
        });
    }

    public TTRDataSpeedAgg[] getTTRDataSpeedAggForLastDays(int days, SortOrder order, Granularity granularity) {
        return aggregate("ttr", "tech, speed", days, order, granularity, TTRDataSpeedAgg::new, TTRDataSpeedAgg[]::new, (agg, row) -> {
            String tech = row.getString(1);
            long speed = row.getLong(2);
            if (TECH_2G.equals(tech)) agg.maxDataSpeed2G = Math.max(agg.maxDataSpeed2G, speed);
            else if (TECH_3G.equals(tech)) agg.maxDataSpeed3G = Math.max(agg.maxDataSpeed3G, speed);
            else if (TECH_4G.equals(tech)) agg.maxDataSpeed4G = Math.max(agg.maxDataSpeed4G, speed);
            else if (TECH_WIFI.equals(tech)) agg.maxDataSpeedWifi = Math.max(agg.maxDataSpeedWifi, speed);
        });
    }

    public VcDropAgg[] getVcDropAggForLastDays(int days, SortOrder order) {
        return aggregate("vc", "tech, dropped", days, order, Granularity.DAYS, VcDropAgg::new, VcDropAgg[]::new, (agg, row) -> {
            String tech = row.getString(1);
            int dropped = row.getInt(2);
            if (TECH_2G.equals(tech)) {
                agg.voiceCalls2g++;
                agg.drops2g += dropped;
            } else if (TECH_3G.equals(tech)) {
                agg.voiceCalls3g++;
                agg.drops3g += dropped;
            } else if (TECH_4G.equals(tech)) {
                agg.voiceCalls4g++;
                agg.drops4g += dropped;
            }
        });
    }

    /** One entry per app and day, summed over that day. */
    public AusFrequencyAgg[] getAusFrequencyAggForLastDays(int days, SortOrder order) {
        return aggregate("aus", "package, sessions, usage_time, rx, tx", days, order, Granularity.DAYS, AusFrequencyAgg::new, AusFrequencyAgg[]::new, (agg, row) -> {
            AppUsageMetrics usage = null;
            for (AppUsageMetrics app : agg.appUsageList) {
                if (app.packageName.equals(row.getString(1))) {
                    usage = app;
                }
            }
            if (usage == null) {
                usage = new AppUsageMetrics();
                usage.packageName = row.getString(1);
                agg.appUsageList.add(usage);
            }
            usage.sessions += row.getInt(2);
            usage.usageTime += row.getLong(3);
            usage.trafficRxBytes += row.getLong(4);
            usage.trafficTxBytes += row.getLong(5);
        });
    }

    private static int minLatency(int current, int latency) {
        return current == 0 || (latency > 0 && latency < current) ? latency : current;
    }

    private interface RowReader<T> {
        void add(T agg, Cursor row);
    }

    private <T extends TimeAgg> T[] aggregate(String table, String columns, int days, SortOrder order, Granularity granularity,
                                              Supplier<T> create, IntFunction<T[]> array, RowReader<T> reader) {
        return aggregate(table, columns, days, order, granularity, null, create, array, reader);
    }

    /**
     * Groups the rows of the last days (from the start of the day days - 1 days ago) by day or
     * quarter hour, leaving out rows of the technology excluded when one is given.
     */
    private <T extends TimeAgg> T[] aggregate(String table, String columns, int days, SortOrder order, Granularity granularity,
                                              String excluded, Supplier<T> create, IntFunction<T[]> array, RowReader<T> reader) {
        Calendar since = Calendar.getInstance();
        since.set(Calendar.HOUR_OF_DAY, 0);
        since.set(Calendar.MINUTE, 0);
        since.set(Calendar.SECOND, 0);
        since.set(Calendar.MILLISECOND, 0);
        since.add(Calendar.DAY_OF_YEAR, -(days - 1));

        Map<Long, T> groups = new LinkedHashMap<>();
        String from = String.valueOf(since.getTimeInMillis());
        Cursor row = getReadableDatabase().rawQuery("SELECT ts, " + columns + " FROM " + table + " WHERE ts >= ?"
                + (excluded == null ? "" : " AND (tech IS NULL OR tech <> ?)") + " ORDER BY ts",
                excluded == null ? new String[]{from} : new String[]{from, excluded});
        try {
            Calendar time = Calendar.getInstance();
            while (row.moveToNext()) {
                time.setTimeInMillis(row.getLong(0));
                T agg = create.get();
                agg.year = time.get(Calendar.YEAR);
                agg.month = time.get(Calendar.MONTH) + 1;
                agg.day = time.get(Calendar.DAY_OF_MONTH);
                if (granularity == Granularity.QUARTERS) {
                    agg.hour = time.get(Calendar.HOUR_OF_DAY);
                    agg.quarter = time.get(Calendar.MINUTE) / 15 + 1;
                }
                long key = ((agg.year * 100L + agg.month) * 100 + agg.day) * 100 + agg.hour * 4 + agg.quarter;
                T group = groups.get(key);
                if (group == null) {
                    group = agg;
                    groups.put(key, group);
                }
                reader.add(group, row);
            }
        } finally {
            row.close();
        }
        List<T> result = new ArrayList<>(groups.values());
        if (order == SortOrder.DESC) {
            Collections.reverse(result);
        }
        return result.toArray(array.apply(result.size()));
    }

    //endregion
}
