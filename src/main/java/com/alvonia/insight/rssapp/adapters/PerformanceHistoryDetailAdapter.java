/*
 * Backs a detail list whose rows are string arrays of three kinds: headers with an icon,
 * two-column text items, and image items ending in a subtype marker. The add methods append to
 * mData and record header and image positions in two sets, and getItemViewType reads those sets to
 * choose the layout getView inflates. Rows are only appended, so a position recorded at add time
 * stays valid. The add methods do not notify the list, so a caller adding rows after the adapter
 * is attached has to call notifyDataSetChanged.
 */
package com.alvonia.insight.rssapp.adapters;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;

import com.alvonia.insight.performancelibrary.utils.AppUtils;
import com.alvonia.insight.performancelibrary.utils.BitmapUtils;
import com.alvonia.insight.rssapp.R;
import com.alvonia.insight.rssapp.TYPEFACE;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.TreeSet;

public class PerformanceHistoryDetailAdapter extends BaseAdapter {

    /**
     * Subtype for an image row whose first element is a package name, shown with that app's icon
     * and name.
     */
    public static final String SUBTYPE_IMAGE_IMAGE = "SUBTYPE_IMAGE_IMAGE";
    /**
     * Subtype for an image row whose third element is a colour resource id, shown as a small
     * colour swatch.
     */
    public static final String SUBTYPE_COLOR_IMAGE = "SUBTYPE_COLOR_IMAGE";

    private ArrayList<String[]> mData;
    /**
     * Indices into mData of image and header rows; an index in neither set is a plain item.
     */
    private TreeSet<Integer> imageItemPositions;
    private TreeSet<Integer> headerPositions;

    private LayoutInflater inflater;

    private Context context;

    /**
     * Values returned by getItemViewType; Android expects them to run from 0 to getViewTypeCount()
     * - 1.
     */
    private final static int TYPE_ITEM = 0;
    private final static int TYPE_HEAD = 1;
    private final static int TYPE_IMAGE = 2;

    public PerformanceHistoryDetailAdapter(Context context) {
        this.context = context;
        mData = new ArrayList<>();
        headerPositions = new TreeSet<>();
        imageItemPositions = new TreeSet<>();
        inflater = LayoutInflater.from(context);
    }

    /**
     * Appends a plain row read as left text then right text.
     */
    public void addItem(final String[] item) {
        mData.add(item);
    }

    /**
     * Copies the item and appends the subtype as a last element, which getView reads as
     * data[data.length - 1]. Example: a package name and a value with SUBTYPE_IMAGE_IMAGE are
     * stored as three elements; a label, value and colour id with SUBTYPE_COLOR_IMAGE become four.
     */
    public void addImageItem(final String[] item, final String subtype) {
        ArrayList<String> s = new ArrayList<>(Arrays.asList(item));
        s.add(subtype);
        mData.add(s.toArray(new String[0]));
        imageItemPositions.add(mData.size() - 1);
    }

    /**
     * Stores the icon resource id as a decimal string; getView parses it back with
     * Integer.valueOf.
     */
    public void addHeader(final String header, final int icon) {
        mData.add(new String[]{header,String.valueOf(icon)});
        headerPositions.add(mData.size() - 1);
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public Object getItem(int position) {
        return mData.get(position);
    }


    @Override
    public long getItemId(int position) {
        // Ids are the positions, which stay fixed since rows are only appended.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Header membership is checked first; each add method records a position in at most one
        // set, so a position is never in both.
        return headerPositions.contains(position) ? TYPE_HEAD : imageItemPositions.contains(position) ? TYPE_IMAGE : TYPE_ITEM;
    }


    @Override
    public int getViewTypeCount() {
        return 3;
    }

    /**
     * Each call inflates a fresh layout for the row type and ignores convertView, so nothing set
     * on one row, such as a hidden icon, carries into another.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        int rowType = getItemViewType(position);

        switch (rowType) {
            case TYPE_HEAD:
                convertView = inflater.inflate(R.layout.item_performance_history_detailed_header, null);
                TextView header = convertView.findViewById(R.id.tv_history_detail_header);
                header.setTypeface(TYPEFACE.RobotoLight(context));
                String[] data = (String[]) getItem(position);
                header.setText(data[0]);
                int color = ResourcesCompat.getColor(context.getResources(), R.color.history_list_icons, null);
                ImageView iv = convertView.findViewById(R.id.iv_history_detail_header);
                iv.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                // data[1] is the drawable id that addHeader wrote.
                iv.setImageResource(Integer.valueOf(data[1]));
                break;
            case TYPE_ITEM:
                convertView = inflater.inflate(R.layout.item_speedtest_history_detailed, null);
                TextView itemLeft = convertView.findViewById(R.id.tv_history_detail_left);
                TextView itemRight = convertView.findViewById(R.id.tv_history_detail_right);
                itemLeft.setTypeface(TYPEFACE.RobotoLight(context));
                itemRight.setTypeface(TYPEFACE.RobotoLight(context));
                data = (String[]) getItem(position);
                itemLeft.setText(data[0]);
                itemRight.setText(data[1]);
                break;
            case TYPE_IMAGE:
                convertView = inflater.inflate(R.layout.item_image_history_detailed, null);
                ImageView imageLeft = convertView.findViewById(R.id.iv_history_detail_left);
                itemRight = convertView.findViewById(R.id.tv_history_detail_right);
                itemLeft = convertView.findViewById(R.id.tv_history_detail_left);
                itemRight.setTypeface(TYPEFACE.RobotoLight(context));
                itemLeft.setTypeface(TYPEFACE.RobotoLight(context));
                data = (String[]) getItem(position);
                // The subtype is the element addImageItem appended; any other subtype leaves the
                // inflated image layout unfilled.
                String subType = data[data.length - 1];
                if(SUBTYPE_IMAGE_IMAGE.equalsIgnoreCase(subType)) {
                    // data[0] must be an installed package name; if the package manager cannot
                    // find it, the icon view is hidden while both texts stay.
                    String name = AppUtils.getApplicationName(context, data[0]);
                    itemRight.setText(data[1]);
                    itemLeft.setText(name);
                    Drawable drawableIcon;
                    try {
                        PackageManager manager = context.getPackageManager();
                        drawableIcon = manager.getApplicationIcon(data[0]);
                        // Icons of any size are drawn to a bitmap and scaled to 80 by 80 pixels
                        // without filtering.
                        Bitmap scaledIcon = Bitmap.createScaledBitmap(BitmapUtils.drawableToBitmap(drawableIcon), 80, 80, false);
                        imageLeft.setImageBitmap(scaledIcon);
                    } catch (PackageManager.NameNotFoundException ex) {
                        imageLeft.setVisibility(View.GONE);
                    }
                } else if(SUBTYPE_COLOR_IMAGE.equalsIgnoreCase(subType)){
                    itemLeft.setText(data[0]);
                    itemRight.setText(data[1]);
                    // data[2] must be a colour resource id in decimal; any other text makes
                    // Integer.valueOf throw.
                    imageLeft.setBackgroundColor(ResourcesCompat.getColor(context.getResources(), Integer.valueOf(data[2]), null));
                    // change dp to px
                    final float scale = context.getResources().getDisplayMetrics().density;
                    // 20 dp in pixels, rounded to nearest: density 2.0 gives 40.5, cast to 40.
                    int px = (int) (20 * scale + 0.5f);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(20, 20);
                    lp.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
                    lp.setMargins(px, 0, 0, 0);
                    imageLeft.setLayoutParams(lp);
                }
                break;
        }

        return convertView;
    }

}
