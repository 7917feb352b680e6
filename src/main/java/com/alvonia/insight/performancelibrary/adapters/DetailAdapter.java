/*
 * Fills a list view with one row per day aggregate. getView reuses or inflates a row, turns the
 * item's year, month and day into a localized date, and fills the second text view from describe.
 * describe picks the figures by the type fixed at construction. Every item must be of the
 * aggregate class that this type names, or the cast in describe fails. Shares and speeds go
 * through the two static formatters, which print "-" when there is no total or no measurement.
 */
package com.alvonia.insight.performancelibrary.adapters;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.alvonia.insight.database.metrics.CTSuccessAgg;
import com.alvonia.insight.database.metrics.MpaSignalStrengthAgg;
import com.alvonia.insight.database.metrics.RatShareAgg;
import com.alvonia.insight.database.metrics.SignalStrengthShare;
import com.alvonia.insight.database.metrics.TTRDataSpeedAgg;
import com.alvonia.insight.database.metrics.TimeAgg;
import com.alvonia.insight.database.metrics.VcDropAgg;
import com.alvonia.insight.performancelibrary.R;
import com.alvonia.insight.performancelibrary.data.StyleData;
import com.alvonia.insight.performancelibrary.fragments.PerformanceDetailFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * The day list of a tile's detail view: one row per day aggregate of the chosen type, in the order
 * given (newest first), with the day and that day's figures.
 */
public class DetailAdapter extends BaseAdapter {

    /**
     * Used to inflate rows, format dates and read string resources.
     */
    private final Context mContext;
    /**
     * The caller's list is kept as is, not copied, so changes the caller makes to it show up in
     * this adapter.
     */
    private final ArrayList<Object> mItems;
    /**
     * One of the PerformanceDetailFragment TYPE_ constants. It decides the cast and the text in
     * describe; any other value gives empty text.
     */
    private final int mType;
    /**
     * Supplies the date colour and the values colour.
     */
    private final StyleData mStyleData;

    public DetailAdapter(Context context, ArrayList<Object> items, int type, StyleData styleData) {
        mContext = context;
        mItems = items;
        mType = type;
        mStyleData = styleData;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public Object getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so an id follows the row's place in the list, not the
        // aggregate.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when the list offers one. Inflating with the parent but without
        // attaching lets the row take the parent's layout params without being added twice.
        View view = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.list_item_detail, parent, false);
        // getItem returns Object, so every item must be a TimeAgg subclass.
        TimeAgg agg = (TimeAgg) getItem(position);
        Calendar day = Calendar.getInstance();
        // clear drops the current time of day, so the date lands on local midnight.
        day.clear();
        // The aggregate's month is 1-based and Calendar's is 0-based, so month 3 becomes
        // Calendar.MARCH.
        day.set(agg.year, agg.month - 1, agg.day);

        TextView date = (TextView) view.findViewById(R.id.textViewDetailDate);
        date.setTextColor(mStyleData.headerTextColor);
        // Numeric date with weekday, in the device's locale and format.
        date.setText(DateUtils.formatDateTime(mContext, day.getTimeInMillis(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_NUMERIC_DATE));
        TextView values = (TextView) view.findViewById(R.id.textViewDetailValues);
        values.setTextColor(mStyleData.colorChartLegend);
        values.setText(describe(agg));
        return view;
    }

    /** The figures of one day, a line each. */
    String describe(TimeAgg agg) {
        switch (mType) {
            case PerformanceDetailFragment.TYPE_TECHNOLOGY_SHARE: {
                RatShareAgg rat = (RatShareAgg) agg;
                // The four counts make up the whole. For 10, 30, 60 and 0 samples the lines read
                // 10 %, 30 %, 60 % and 0 %.
                long all = rat.samples2g + rat.samples3g + rat.samples4g + rat.samplesWifi;
                return "2G: " + percent(rat.samples2g, all) + "\n3G: " + percent(rat.samples3g, all)
                        + "\n4G: " + percent(rat.samples4g, all) + "\n" + mContext.getString(R.string.technology_wifi) + ": " + percent(rat.samplesWifi, all);
            }
            case PerformanceDetailFragment.TYPE_DROPPED_CALLS: {
                VcDropAgg drop = (VcDropAgg) agg;
                int calls = drop.voiceCalls2g + drop.voiceCalls3g + drop.voiceCalls4g;
                int drops = drop.drops2g + drop.drops3g + drop.drops4g;
                // The resource takes the call count, the drop count and the drop share in that
                // order. For 40 calls with 2 drops that is 40, 2 and "5 %"; a day without calls
                // shows "-" as the share.
                return mContext.getString(R.string.detail_calls, calls, drops, percent(drops, calls));
            }
            case PerformanceDetailFragment.TYPE_DATA_SPEED: {
                TTRDataSpeedAgg speed = (TTRDataSpeedAgg) agg;
                // Each technology shows its maximum for the day, and a speed of 0 prints "-".
                return "2G: " + kbps(speed.maxDataSpeed2G) + "\n3G: " + kbps(speed.maxDataSpeed3G) + "\n4G: " + kbps(speed.maxDataSpeed4G)
                        + "\n" + mContext.getString(R.string.technology_wifi) + ": " + kbps(speed.maxDataSpeedWifi);
            }
            case PerformanceDetailFragment.TYPE_NETWORK_AVAILABILITY: {
                CTSuccessAgg success = (CTSuccessAgg) agg;
                // Each share divides successes by attempts of the same kind, so a day without
                // Wi-Fi attempts shows "-" only on that line.
                return mContext.getString(R.string.technology_mobile) + ": " + percent(success.mobileSuccess, success.mobileCount)
                        + "\n" + mContext.getString(R.string.technology_wifi) + ": " + percent(success.wifiSuccess, success.wifiCount);
            }
            case PerformanceDetailFragment.TYPE_SIGNAL_STRENGTHS: {
                SignalStrengthShare share = ((MpaSignalStrengthAgg) agg).signalStrengthShareMobile;
                // Samples of unknown level are left out of the base, so the five levels add up to
                // about 100 %. With 100 samples, 20 unknown and 40 excellent, excellent shows 50
                // %.
                long known = share.getSamplesTotal() - share.getSamplesUnknown();
                return mContext.getString(R.string.signal_level_excellent) + ": " + percent(share.getSamplesExcellent(), known)
                        + "\n" + mContext.getString(R.string.signal_level_good) + ": " + percent(share.getSamplesGood(), known)
                        + "\n" + mContext.getString(R.string.signal_level_fair) + ": " + percent(share.getSamplesFair(), known)
                        + "\n" + mContext.getString(R.string.signal_level_poor) + ": " + percent(share.getSamplesPoor(), known)
                        + "\n" + mContext.getString(R.string.signal_level_bad) + ": " + percent(share.getSamplesBad(), known);
            }
            // A type without a case leaves the row's values empty.
            default:
                return "";
        }
    }

    /** A share in whole percent, "-" without a total. */
    private static String percent(long part, long total) {
        // Rounds to the nearest whole percent: 1 of 3 gives 33 % and 2 of 3 gives 67 %. A zero or
        // negative total gives "-" instead of a division by zero.
        return total > 0 ? Math.round(part * 100.0 / total) + " %" : "-";
    }

    /** A speed in bit/s as kbit/s, "-" without a measurement. */
    public static String kbps(long bitsPerSecond) {
        // Integer division truncates, so 1,999 bit/s shows 1 kbps and any value from 1 to 999
        // bit/s shows 0 kbps. Grouping follows the default locale.
        return bitsPerSecond > 0 ? String.format(Locale.getDefault(), "%,d kbps", bitsPerSecond / 1000) : "-";
    }
}
