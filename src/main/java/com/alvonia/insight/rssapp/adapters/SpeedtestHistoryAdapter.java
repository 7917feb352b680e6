/*
 * Shows one row per saved speed test, with an icon for the connection type, date and time,
 * download, upload and ping, and reorders the rows on request. getView inflates a row only when
 * none is recycled, caches its views in a ViewHolder kept as the row's tag, and then rebinds every
 * field from the entry. sort(SortColumn, SortOrder) builds a comparator for one column and
 * direction, sorts the adapter's items with it and notifies the list.
 */
package com.alvonia.insight.rssapp.adapters;

import android.content.Context;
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

import com.alvonia.insight.enums.ConnectionTypes;
import com.alvonia.insight.rssapp.R;
import com.alvonia.insight.rssapp.TYPEFACE;
import com.alvonia.insight.rssapp.data.SpeedtestDbEntry;
import com.alvonia.insight.rssapp.util.ConvertUtils;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

/**
 * Custom List Adapter for the speedtest history
 */
public class SpeedtestHistoryAdapter extends ArrayAdapter<SpeedtestDbEntry> {

    /**
     * Direction for sort(SortColumn, SortOrder). In every column ASC puts the smaller value first
     * and DESC puts the larger value first.
     */
    public enum SortOrder {
        ASC, DESC
    }

    /**
     * Columns that sort(SortColumn, SortOrder) can order by; each has its own branch in the
     * comparator.
     */
    public enum SortColumn {
        TimeStamp, ConnectionType, Downlink, Uplink, Ping
    }

    private Context mContext;
    private LayoutInflater mLayoutInflater;
    /**
     * Short date and time formats built once, for the default locale at construction.
     */
    private DateFormat mDateFormatter;
    private DateFormat mTimeFormatter;

    public SpeedtestHistoryAdapter(Context context, ArrayList<SpeedtestDbEntry> entries) {
        super(context, R.layout.item_speedtest_history, entries);
        mLayoutInflater = LayoutInflater.from(context);
        mContext = context;
        mDateFormatter = DateFormat.getDateInstance(DateFormat.SHORT);
        mTimeFormatter = DateFormat.getTimeInstance(DateFormat.SHORT);
    }

    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        final SpeedtestDbEntry entry = getItem(position); // Get data item for this position

        // Init view holder
        ViewHolder holder;

        // Views are looked up and typefaces set only for a new row; a recycled row brings both
        // along through its holder tag.
        if (convertView == null) {
            // Efficiently resuse already existent row view
            convertView = mLayoutInflater.inflate(R.layout.item_speedtest_history, parent, false);

            holder = new ViewHolder();
            holder.imageViewSpeedtestType = convertView.findViewById(R.id.imageViewConnectionType);
            holder.textViewSpeedtestDate = convertView.findViewById(R.id.textViewSpeedtestDate);
            holder.textViewSpeedtestDownload = convertView.findViewById(R.id.textViewSpeedtestDownlink);
            holder.textViewSpeedtestUpload = convertView.findViewById(R.id.textViewSpeedtestUplink);
            holder.textViewSpeedtestPing = convertView.findViewById(R.id.textViewSpeedtestPing);


            holder.textViewSpeedtestDate.setTypeface(TYPEFACE.RobotoLight(mContext));
            holder.textViewSpeedtestDownload.setTypeface(TYPEFACE.RobotoLight(mContext));
            holder.textViewSpeedtestUpload.setTypeface(TYPEFACE.RobotoLight(mContext));
            holder.textViewSpeedtestPing.setTypeface(TYPEFACE.RobotoLight(mContext));

            // Store elements in row view
            convertView.setTag(holder);
        } else {
            // A recycled convertView is expected to come from this adapter and so to carry a
            // ViewHolder tag.
            holder = (ViewHolder) convertView.getTag();
        }

        // One tint for every connection icon; SRC_IN recolours the drawable within its shape.
        int color = mContext.getResources().getColor(R.color.history_list_icons);

        Drawable icon;

        // connectionType is a stored string compared with each ConnectionTypes constant's
        // toString(); any other text, including one differing only in case, gets the unknown icon.
        // Every branch sets an icon, so a recycled row never keeps the previous entry's.
        if (entry.connectionType.equals(ConnectionTypes.WiFi.toString())) {
            icon = ContextCompat.getDrawable(mContext, R.drawable.speedtester_connection_wlan);
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            holder.imageViewSpeedtestType.setImageDrawable(icon);
        } else if (entry.connectionType.equals(ConnectionTypes.Mobile.toString())) {
            icon = ContextCompat.getDrawable(mContext, R.drawable.speedtester_connection_mobile);
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            holder.imageViewSpeedtestType.setImageDrawable(icon);
        } else if (entry.connectionType.equals(ConnectionTypes.Ethernet.toString())) {
            icon = ContextCompat.getDrawable(mContext, R.drawable.speedtester_connection_ethernet);
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            holder.imageViewSpeedtestType.setImageDrawable(icon);
        } else if (entry.connectionType.equals(ConnectionTypes.Bluetooth.toString())) {
            icon = ContextCompat.getDrawable(mContext, R.drawable.speedtester_connection_bluetooth);
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            holder.imageViewSpeedtestType.setImageDrawable(icon);
        } else if (entry.connectionType.equals(ConnectionTypes.WiMAX.toString())) {
            // WiMAX shares the WLAN icon
            icon = ContextCompat.getDrawable(mContext, R.drawable.speedtester_connection_wlan);
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            holder.imageViewSpeedtestType.setImageDrawable(icon);
        } else {
            icon = ContextCompat.getDrawable(mContext, R.drawable.speedtester_connection_unknown);
            icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            holder.imageViewSpeedtestType.setImageDrawable(icon);
        }

        // timestamp is taken as milliseconds since the epoch, the unit Date(long) expects; date
        // and time go on separate lines.
        Date date = new Date(entry.timestamp);
        String s = mDateFormatter.format(date) + "\n" + mTimeFormatter.format(date);
        holder.textViewSpeedtestDate.setText(s);

        // A zero value shows '-' in place of the formatted number, still followed by the unit on
        // the next line.
        String downlink = ConvertUtils.insertThousandsSeperator(entry.download);
        if (entry.download == 0)
            downlink = "-";
        holder.textViewSpeedtestDownload.setText(downlink + "\nkbit/s");

        String uplink = ConvertUtils.insertThousandsSeperator(entry.upload);
        if (entry.upload == 0)
            uplink = "-";
        holder.textViewSpeedtestUpload.setText(uplink + "\nkbit/s");

        String ping = ConvertUtils.insertThousandsSeperator(entry.ping);
        if (entry.ping == 0)
            ping = "-";
        holder.textViewSpeedtestPing.setText(ping + "\nms");

        return convertView;
    }

    /**
     * Sorts the items with a comparator for the chosen column and direction, then notifies the
     * list so visible rows are rebound in the new order.
     */
    public void sort(@NonNull final SortColumn sortColumn, @NonNull final SortOrder sortOrder) {
        Comparator<SpeedtestDbEntry> comparator = new Comparator<SpeedtestDbEntry>() {
            @Override
            public int compare(SpeedtestDbEntry m1, SpeedtestDbEntry m2) {
                // Numeric columns return the difference of the two values and DESC swaps the
                // operands, so 300 against 500 gives -200 in ASC and 200 in DESC.
                if (sortColumn == SortColumn.Downlink) {
                    if (sortOrder == SortOrder.ASC)
                        return m1.download - m2.download;
                    else
                        return m2.download - m1.download;
                } else if (sortColumn == SortColumn.Uplink) {
                    if (sortOrder == SortOrder.ASC)
                        return m1.upload - m2.upload;
                    else
                        return m2.upload - m1.upload;
                } else if (sortColumn == SortColumn.Ping) {
                    if (sortOrder == SortOrder.ASC)
                        return m1.ping - m2.ping;
                    else
                        return m2.ping - m1.ping;
                } else if (sortColumn == SortColumn.TimeStamp) {
                    // Timestamps compare with Long.compare, which returns -1, 0 or 1.
                    if (sortOrder == SortOrder.ASC)
                        return Long.compare(m1.timestamp, m2.timestamp);
                    else
                        return Long.compare(m2.timestamp, m1.timestamp);
                } else if (sortColumn == SortColumn.ConnectionType) {
                    // Connection types compare as the stored strings with String.compareTo, char
                    // by char and case-sensitive, not by enum order.
                    if (sortOrder == SortOrder.ASC)
                        return m1.connectionType.compareTo(m2.connectionType);
                    else
                        return m2.connectionType.compareTo(m1.connectionType);
                }
                return 0;
            }
        };
        this.sort(comparator);
        notifyDataSetChanged();
    }

    // View lookup cache
    private static class ViewHolder {
        /**
         * Filled in getView when the row is inflated and reused for every later bind of that row.
         */
        private ImageView imageViewSpeedtestType;
        private TextView textViewSpeedtestDate;
        private TextView textViewSpeedtestDownload;
        private TextView textViewSpeedtestUpload;
        private TextView textViewSpeedtestPing;
    }
}
