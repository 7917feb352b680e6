/*
 * Shows a list of two-column rows, putting element 0 of each String array in the left text view
 * and element 1 in the right. A row view is inflated only when no recycled view is offered; its
 * two TextView lookups and the Roboto Light typeface are then kept in a ViewHolder stored as the
 * view's tag.
 */
package com.alvonia.insight.rssapp.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alvonia.insight.rssapp.R;
import com.alvonia.insight.rssapp.TYPEFACE;

import java.util.ArrayList;

public class SpeedtestHistoryDetailAdapter extends ArrayAdapter<String[]> {

    private LayoutInflater mLayoutInflater;
    private Context mContext;

    public SpeedtestHistoryDetailAdapter(Context context, ArrayList<String[]> objects) {
        // The list handed to super is the one getItem reads by position, so changes made through
        // ArrayAdapter methods show up in later getView calls.
        super(context, R.layout.item_speedtest_history_detailed, objects);

        mLayoutInflater = LayoutInflater.from(context);
        mContext = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        String[]item = getItem(position);

        View view = convertView;
        // Only a new row gets its holder and typeface here; a recycled row already carries both,
        // so getView just rebinds its text.
        if (convertView == null) {
            view = mLayoutInflater.inflate(R.layout.item_speedtest_history_detailed, parent, false);
            holder = new ViewHolder();
            holder.tv_left = (TextView) view.findViewById(R.id.tv_history_detail_left);
            holder.tv_right = (TextView) view.findViewById(R.id.tv_history_detail_right);
            holder.tv_left.setTypeface(TYPEFACE.RobotoLight(mContext));
            holder.tv_right.setTypeface(TYPEFACE.RobotoLight(mContext));
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        // Each item needs at least two elements, or this throws ArrayIndexOutOfBoundsException;
        // any elements after index 1 are ignored.
        holder.tv_left.setText(item[0]);
        holder.tv_right.setText(item[1]);


        return view;
    }

    private static class ViewHolder {
        private TextView tv_left;
        private TextView tv_right;
    }
}
