/*
 * Shows one row per performance-history entry and reorders those rows on request. getView fills a
 * new or recycled row with the date range, the largest speed and the largest usage share, each
 * with an icon and, for mobile, a 2G/3G/4G label picked by usingTechnology, plus a signal label
 * and colour from setSignalStrength. sort(SortColumn, SortOrder) builds a comparator over the same
 * values, using getMax for speed and usage and getSignalStrengthIndex for signal, then notifies
 * the list. The signal decision chain exists twice, in setSignalStrength and
 * getSignalStrengthIndex, and both must stay in step for the signal sort to match what rows show.
 */
package com.alvonia.insight.rssapp.adapters;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import com.alvonia.insight.rssapp.R;
import com.alvonia.insight.rssapp.TYPEFACE;
import com.alvonia.insight.rssapp.data.PerformanceHistoryEntry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;

/**
 * Custom List Adapter for performance history
 */
public class PerformanceHistoryAdapter extends ArrayAdapter<PerformanceHistoryEntry> {

    /**
     * Direction for sort(SortColumn, SortOrder). In every column ASC puts the smaller value first
     * and DESC puts the larger value first.
     */
    public enum SortOrder {
        ASC, DESC
    }

    /**
     * Columns that sort(SortColumn, SortOrder) can order by; each maps to one branch of its
     * comparator.
     */
    public enum SortColumn {
        Week, Speed, Technology, Signal
    }

    public PerformanceHistoryAdapter(Context context, ArrayList<PerformanceHistoryEntry> users) {
        super(context, R.layout.item_performance_history, users);
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        final PerformanceHistoryEntry entry = getItem(position); // Get data item for this position
        final Context context = this.getContext();
        if (convertView == null) { // Check if an existing view is being reused or inflate the view
            convertView = LayoutInflater.from(context).inflate(R.layout.item_performance_history, parent, false);
        }
        // A null item leaves the row as inflated or as last filled, with nothing bound.
        if(entry == null){
            return convertView;
        }
        // Views
        TextView week = convertView.findViewById(R.id.textViewPerformanceDateToFrom);
        TextView speed = convertView.findViewById(R.id.textViewPerformanceSpeed);
        TextView technology = convertView.findViewById(R.id.textViewPerformanceTech);
        TextView signal = convertView.findViewById(R.id.textViewPerformanceSignal);

        // type text views
        TextView speedType = convertView.findViewById(R.id.textViewPerformanceSpeedType);
        TextView technologyType = convertView.findViewById(R.id.textViewPerformanceTechType);

        // Icons
        ImageView speedIcon = convertView.findViewById(R.id.imageViewPerformanceSpeed);
        ImageView technologyIcon = convertView.findViewById(R.id.imageViewPerformanceTech);
        ImageView signalBackground = convertView.findViewById(R.id.viewPerformanceSignal);

        // set fonts
        week.setTypeface(TYPEFACE.RobotoLight(context));
        speed.setTypeface(TYPEFACE.RobotoLight(context));
        technology.setTypeface(TYPEFACE.RobotoLight(context));
        signal.setTypeface(TYPEFACE.RobotoLight(context));

        speedType.setTypeface(TYPEFACE.RobotoBold(context));
        technologyType.setTypeface(TYPEFACE.RobotoBold(context));

        // Day without padding, two-digit month and four-digit year for dateFrom, then a line
        // holding only '|', then dateTo in the same form.
        week.setText(String.format(Locale.getDefault(), "%1$te/%1$tm/%1$tY\n|\n%2$te/%2$tm/%2$tY", entry.dateFrom, entry.dateTo));

        // usingTechnology returns the winning Number as passed in; longValue drops any fraction,
        // so a winner of 1500.9 displays as '1.50 kbps'.
        long speedNumeric = usingTechnology(speedIcon, speedType, context, entry.max2GSpeed.value, entry.max3GSpeed.value, entry.max4GSpeed.value, entry.maxWifiSpeed.value).longValue();
        speed.setText(getReadableSpeed(speedNumeric));

        // Same selection over the usage shares; intValue truncates, so 72.8 shows as '72 %', and
        // all-zero usage shows '0 %' with no icon.
        int technologyPercent = usingTechnology(technologyIcon, technologyType, context, entry.usage2G, entry.usage3G, entry.usage4G, entry.usageWifi).intValue();
        technology.setText(String.format(Locale.getDefault(),"%d %%", technologyPercent));
        setSignalStrength(entry,signal,signalBackground);
        return convertView;
    }

    /**
     * Sorts the adapter's items with a comparator chosen by column and direction, then notifies
     * the list so visible rows are rebound in the new order.
     */
    public void sort(@NonNull final SortColumn sortColumn, @NonNull final SortOrder sortOrder){
        sort(new Comparator<PerformanceHistoryEntry>() {
            @Override
            public int compare(PerformanceHistoryEntry lhs, PerformanceHistoryEntry rhs) {
                if(sortColumn == SortColumn.Speed){
                    // Speed rows compare the largest of their four speeds, found by getMax,
                    // whichever technology it belongs to.
                    double max1 = getMax(lhs.max2GSpeed.value, lhs.max3GSpeed.value,lhs.max4GSpeed.value,lhs.maxWifiSpeed.value);
                    double max2 = getMax(rhs.max2GSpeed.value, rhs.max3GSpeed.value,rhs.max4GSpeed.value,rhs.maxWifiSpeed.value);
                    if(sortOrder == SortOrder.ASC) {
                        return (int) (max1 - max2);
                    }
                    return (int) (max2 - max1);
                } else if(sortColumn == SortColumn.Signal){
                    // Signal rows compare the 0 to 5 rank from getSignalStrengthIndex, so an entry
                    // with no signal counts sorts below Bad.
                    double signal1 = getSignalStrengthIndex(lhs);
                    double signal2 = getSignalStrengthIndex(rhs);
                    if(sortOrder == SortOrder.ASC) {
                        return (int) (signal1 - signal2);
                    }
                    return (int) (signal2 - signal1);
                } else if(sortColumn == SortColumn.Technology){
                    // Technology rows compare the largest usage share, which is the value
                    // usingTechnology shows when shares are not negative, not which technology
                    // won.
                    double tech1 = getMax(lhs.usage2G, lhs.usage3G,lhs.usage4G,lhs.usageWifi);
                    double tech2 = getMax(rhs.usage2G, rhs.usage3G,rhs.usage4G,rhs.usageWifi);
                    if(sortOrder == SortOrder.ASC) {
                        return (int) (tech1 - tech2);
                    }
                    return (int) (tech2 - tech1);
                } else if(sortColumn == SortColumn.Week){
                    // Week rows compare only dateTo; dateFrom does not affect the order.
                    if(sortOrder == SortOrder.ASC) {
                        return lhs.dateTo.compareTo(rhs.dateTo);
                    }
                    return rhs.dateTo.compareTo(lhs.dateTo);
                }
                return 0;
            }
        });
        notifyDataSetChanged();
    }

    /**
     * Picks the technology with the largest value, sets the row's icon and label for it and
     * returns that value. Wifi wins only if strictly above all three mobile values; otherwise the
     * mobile icon shows and the label is 4G if 4G is strictly above 3G and 2G, else 3G if 3G is
     * strictly above 2G, else 2G. Example: wifi 5, 4G 5, 3G 1, 2G 0 gives mobile '4G' and returns
     * 5, since the tie denies wifi.
     */
    private Number usingTechnology(@NonNull ImageView iconImageView, @NonNull TextView textView, @NonNull Context context, @NonNull Number g2, @NonNull Number g3, @NonNull Number g4, @NonNull Number wifi){
        // One tint for both icons; SRC_IN keeps the drawable's shape and replaces its colours.
        int color = ResourcesCompat.getColor(context.getResources(), R.color.history_list_icons, null);
        double wifid = wifi.doubleValue();
        double g4d = g4.doubleValue();
        double g3d = g3.doubleValue();
        double g2d = g2.doubleValue();
        // The type label shows only for a mobile winner; a recycled row's label is hidden first.
        textView.setVisibility(View.GONE);
        // All zero gives 0 and clears the icon, as in a newly inflated row.
        if(wifid == g4d && g4d == g3d && g3d == g2d && g2d == 0){
            iconImageView.setImageDrawable(null);
            return 0;
        }
        if(wifid > g2d && wifid > g3d && wifid > g4d){
            Drawable wlanIcon = ContextCompat.getDrawable(context, R.drawable.speedtester_connection_wlan);
            wlanIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            iconImageView.setImageDrawable(wlanIcon);
            return wifi;
        } else {
            Drawable mobileIcon = ContextCompat.getDrawable(context, R.drawable.speedtester_connection_mobile);
            mobileIcon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            iconImageView.setImageDrawable(mobileIcon);
            textView.setVisibility(View.VISIBLE);
            // Ties fall to the lower generation: 4G 7, 3G 7, 2G 2 reports '3G' with 7.
            if(g4d > g3d && g4d > g2d){
                textView.setText("4G");
                return g4;
            } else if(g3d > g2d){
                textView.setText("3G");
                return g3;
            }
            textView.setText("2G");
            return g2;
        }
    }

    /**
     * Names the signal category with the most samples and colours the background to match; each
     * category wins only when strictly above every lower one, checked from Excellent down.
     * Example: excellent 3, good 3, fair 1, poor 0, bad 0 shows Good. All counts zero shows '--'
     * on a transparent background, and all counts equal but nonzero fall through to Bad.
     */
    private void setSignalStrength(PerformanceHistoryEntry entry, TextView signalTextView, ImageView backgroundImageView){
        if(entry.signalExe == entry.signalGood && entry.signalGood == entry.signalFair && entry.signalFair == entry.signalPoor && entry.signalPoor == entry.signalBad && entry.signalBad == 0){
            signalTextView.setText("--");
            backgroundImageView.setBackgroundColor(Color.TRANSPARENT);
            return;
        }
        if(entry.signalExe > entry.signalGood && entry.signalExe > entry.signalFair && entry.signalExe > entry.signalPoor && entry.signalExe > entry.signalBad){
            signalTextView.setText(R.string.signal_level_excellent);
            backgroundImageView.setBackgroundColor(ResourcesCompat.getColor(this.getContext().getResources(), R.color.signal_strength_excellent, null));
        } else if(entry.signalGood > entry.signalFair && entry.signalGood > entry.signalPoor && entry.signalGood > entry.signalBad){
            signalTextView.setText(R.string.signal_level_good);
            backgroundImageView.setBackgroundColor(ResourcesCompat.getColor(this.getContext().getResources(), R.color.signal_strength_good, null));
        } else if(entry.signalFair > entry.signalPoor && entry.signalFair > entry.signalBad){
            signalTextView.setText(R.string.signal_level_fair);
            backgroundImageView.setBackgroundColor(ResourcesCompat.getColor(this.getContext().getResources(), R.color.signal_strength_fair, null));
        } else if(entry.signalPoor > entry.signalBad){
            signalTextView.setText(R.string.signal_level_poor);
            backgroundImageView.setBackgroundColor(ResourcesCompat.getColor(this.getContext().getResources(), R.color.signal_strength_poor, null));
        } else {
            signalTextView.setText(R.string.signal_level_bad);
            backgroundImageView.setBackgroundColor(ResourcesCompat.getColor(this.getContext().getResources(), R.color.signal_strength_bad, null));
        }
    }

    /**
     * Ranks the same decision as setSignalStrength for sorting: 5 Excellent, 4 Good, 3 Fair, 2
     * Poor, 1 Bad and 0 when every count is zero. Any change to one chain must be made in the
     * other.
     */
    private int getSignalStrengthIndex(PerformanceHistoryEntry entry){
        if(entry.signalExe == entry.signalGood && entry.signalGood == entry.signalFair && entry.signalFair == entry.signalPoor && entry.signalPoor == entry.signalBad && entry.signalBad == 0){
            return 0;
        }
        if(entry.signalExe > entry.signalGood && entry.signalExe > entry.signalFair && entry.signalExe > entry.signalPoor && entry.signalExe > entry.signalBad){
            return 5;
        } else if(entry.signalGood > entry.signalFair && entry.signalGood > entry.signalPoor && entry.signalGood > entry.signalBad){
            return 4;
        } else if(entry.signalFair > entry.signalPoor && entry.signalFair > entry.signalBad){
            return 3;
        } else if(entry.signalPoor > entry.signalBad){
            return 2;
        }
        return 1;
    }

    /**
     * Formats a bit rate with two decimals in bps, kbps or Mbps; zero or below gives '-'. Each
     * step divides by 1000 only when the value is strictly above 1000, so 2,500,000 gives '2.50
     * Mbps' while exactly 1,000,000 stops at '1000.00 kbps'. The decimal separator follows the
     * default locale.
     */
    private String getReadableSpeed(long bits){
        if(bits <= 0f){
            return "-";
        }
        String unit = "bps";
        float kb = bits;
        // Categorize in bps, kps or Mbps
        if(bits > 1000){
            kb = kb / 1000;
            unit = "kbps";
        }
        // if result is > 1mbit
        if(kb > 1000){
            kb = kb / 1000;
            unit = "Mbps";
        }
        return String.format(Locale.getDefault(), "%.2f", kb) + " " + unit;
    }

    /**
     * Returns the largest value as a double, starting from -1, so no arguments or only values
     * below -1 give -1.
     */
    private double getMax(Number ...values){
        double max = -1;
        for(Number val : values){
            if(val.doubleValue() > max){
                max = val.doubleValue();
            }
        }
        return max;
    }
}
