/*
 * Shows a detail screen for one network metric over the last mDays days: a chart in a list header
 * above rows built by DetailAdapter. The host passes type, style, day count and a dialog-callback
 * flag in the arguments bundle. onCreateView reads them, loads the matching aggregate array from
 * InsightCore's stats database, builds the adapter and keeps the array in a field. onViewCreated
 * then turns that array into a chart with one of the calculateChartView methods, adds it, and
 * wires a scroll effect and the list header. The host activity may implement
 * OnInfoIconClickedListener and OnDetailViewListener to take over the info dialog and to learn
 * when the screen is destroyed.
 */
package com.alvonia.insight.performancelibrary.fragments;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.ListFragment;

import com.alvonia.insight.InsightCore;
import com.alvonia.insight.database.Granularity;
import com.alvonia.insight.database.SortOrder;
import com.alvonia.insight.database.metrics.CTSuccessAgg;
import com.alvonia.insight.database.metrics.MpaSignalStrengthAgg;
import com.alvonia.insight.database.metrics.RatShareAgg;
import com.alvonia.insight.database.metrics.TTRDataSpeedAgg;
import com.alvonia.insight.database.metrics.VcDropAgg;
import com.alvonia.insight.performancelibrary.R;
import com.alvonia.insight.performancelibrary.adapters.DetailAdapter;
import com.alvonia.insight.performancelibrary.data.StyleData;
import com.alvonia.insight.performancelibrary.data.Types;
import com.alvonia.insight.performancelibrary.interfaces.OnDetailViewListener;
import com.alvonia.insight.performancelibrary.interfaces.OnInfoIconClickedListener;
import com.alvonia.insight.performancelibrary.ui.SingleLineTextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.achartengine.ChartFactory;
import org.achartengine.GraphicalView;
import org.achartengine.chart.BarChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.achartengine.tools.PanListener;
import org.achartengine.tools.ZoomEvent;
import org.achartengine.tools.ZoomListener;
import org.achartengine.util.MathHelper;

public class PerformanceDetailFragment extends ListFragment implements View.OnClickListener {

    /**
     * Argument bundle keys read in onCreateView; the host must put each one before the view is
     * created, with TYPE holding one of the TYPE_ constants below and STYLE a parcelable
     * StyleData.
     */
    protected static final String TYPE = "TYPE";
    protected static final String STYLE = "STYLE";
    protected static final String DAYS = "DAYS";
    protected static final String DIALOGCALLBACKS = "DIALOGCALLBACKS";

    /**
     * Metric selectors stored under TYPE. Each picks a title, a database query, a chart builder,
     * the Types value sent to listeners and the info text. Any other value leaves mDetailAdapter
     * null and shows no chart.
     */
    public static final int TYPE_TECHNOLOGY_SHARE = 1;
    public static final int TYPE_DROPPED_CALLS = 2;
    public static final int TYPE_DATA_SPEED = 3;
    public static final int TYPE_NETWORK_AVAILABILITY = 4;
    public static final int TYPE_SIGNAL_STRENGTHS = 5;

    private static final String TAG = "PerformanceDetailFragment";

    /**
     * Both callbacks are set only if the attaching context implements the interface; otherwise
     * they stay null, and every use below checks for null first.
     */
    private OnInfoIconClickedListener mOnInfoIconClickedCallback;
    private OnDetailViewListener mOnDetailViewCallback;

    private StyleData mStyleData;
    private int mType;
    private String mTransitionNameSuffix;
    /**
     * Days requested from the database. It also fixes the x-axis extent of the daily bar charts
     * and of the dropped-call chart, whatever number of rows the query returns.
     */
    int mDays;
    /**
     * When true, tapping the info icon only notifies mOnInfoIconClickedCallback and never opens
     * the built-in dialog.
     */
    private boolean mReplaceDialogsWithCallback;

    private LinearLayout mGraphContainer;
    private DetailAdapter mDetailAdapter;

    /**
     * Query results are kept so that onViewCreated, which runs after onCreateView, can chart the
     * same data the list shows. Only the array for the current mType is filled; the others stay
     * null.
     */
    private RatShareAgg[] mRatShareAgg;
    private VcDropAgg[] mVcDropAggs;
    /**
     * Quarter-hour entries used only by the speed chart; the list rows for this type come from a
     * separate daily query that is not kept.
     */
    private TTRDataSpeedAgg[] mTTRDataSpeedAggQuarters;
    private CTSuccessAgg[] mCTSuccessAgg;
    private MpaSignalStrengthAgg[] mMpaSignalStrengthShareAgg;

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        // A failed cast is only logged at info level, so a host may implement neither, one or both
        // listeners.
        try {
            mOnInfoIconClickedCallback = (OnInfoIconClickedListener) context;
        }
        catch (ClassCastException e) {
            Log.i(TAG, context.toString()
                    + " has not implemented OnInfoIconClickedListener");
        }

        try {
            mOnDetailViewCallback = (OnDetailViewListener) context;
        }
        catch (ClassCastException e) {
            Log.i(TAG, context.toString()
                    + " has not implemented OnDetailViewListener");
        }
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Maps the local type constant to the Types value the host knows; for an unknown type
        // nothing is sent.
        if (mOnDetailViewCallback != null) {
            switch (mType) {
                case TYPE_TECHNOLOGY_SHARE:
                    mOnDetailViewCallback.onDetailViewClosed(Types.RATSHARE);
                    break;
                case TYPE_DROPPED_CALLS:
                    mOnDetailViewCallback.onDetailViewClosed(Types.DROPPEDCALLS);
                    break;
                case TYPE_DATA_SPEED:
                    mOnDetailViewCallback.onDetailViewClosed(Types.DATASPEED);
                    break;
                case TYPE_NETWORK_AVAILABILITY:
                    mOnDetailViewCallback.onDetailViewClosed(Types.DATAAVAILABILITY);
                    break;
                case TYPE_SIGNAL_STRENGTHS:
                    mOnDetailViewCallback.onDetailViewClosed(Types.SIGNALSTRENGTHSHARE);
                    break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_performance_detail, container, false);

        // getArguments() is used without a check, so the fragment has to be created with an
        // arguments bundle.
        mStyleData = getArguments().getParcelable(STYLE);
        mType = getArguments().getInt(TYPE);
        mDays = getArguments().getInt(DAYS);
        mReplaceDialogsWithCallback = getArguments().getBoolean(DIALOGCALLBACKS);

        // Set up header icon
        ImageView imageViewIcon = (ImageView) root.findViewById(R.id.imageViewIcon);

        // Set up info icon
        ImageView imageViewInfo = (ImageView) root.findViewById(R.id.imageViewInfo);
        imageViewInfo.setOnClickListener(this);

        // Set up header title
        SingleLineTextView textViewTitle = (SingleLineTextView) root.findViewById(R.id.textViewTitle);
        textViewTitle.setTextColor(mStyleData.headerTextColor);

        // Set up header card
        CardView cardViewHeader = (CardView) root.findViewById(R.id.cardViewHeader);

        // Set up graph container
        mGraphContainer = (LinearLayout) root.findViewById(R.id.graphContainer);

        // Transition names exist only from API 21. The suffix is appended to each header view's
        // name from the layout so several detail screens can carry distinct shared-element names;
        // setTransitionNameSuffix must be called first, because a null suffix is appended as the
        // text "null".
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Set up transition names
            String transNameIcon = imageViewIcon.getTransitionName() + mTransitionNameSuffix;
            imageViewIcon.setTransitionName(transNameIcon);

            String transNameinfo = imageViewInfo.getTransitionName() + mTransitionNameSuffix;
            imageViewInfo.setTransitionName(transNameinfo);

            String transNameTitle = textViewTitle.getTransitionName() + mTransitionNameSuffix;
            textViewTitle.setTransitionName(transNameTitle);

            String transNameHeader = cardViewHeader.getTransitionName() + mTransitionNameSuffix;
            cardViewHeader.setTransitionName(transNameHeader);
        }

        // Set up data
        switch (mType) {

            // Technology Share
            case TYPE_TECHNOLOGY_SHARE:
                textViewTitle.setText(getText(R.string.tile_radio_header));
                // Each array is copied into a new ArrayList so DetailAdapter gets its own mutable
                // list; rows keep the SortOrder.DESC order of the query.
                mRatShareAgg = InsightCore.getStatsDatabase().getMpaRatShareAggForLastDays(mDays, SortOrder.DESC);
                mDetailAdapter = new DetailAdapter(getContext(), new ArrayList<Object>(Arrays.asList(mRatShareAgg)), mType, mStyleData);
                break;

            // Dropped calls
            case TYPE_DROPPED_CALLS:
                textViewTitle.setText(getText(R.string.tile_drop_header));
                mVcDropAggs = InsightCore.getStatsDatabase().getVcDropAggForLastDays(mDays, SortOrder.DESC);
                mDetailAdapter = new DetailAdapter(getContext(), new ArrayList<Object>(Arrays.asList(mVcDropAggs)), mType, mStyleData);
                break;

            // Data speed
            case TYPE_DATA_SPEED:
                textViewTitle.setText(getText(R.string.tile_data_header));

                // Get database entries (15 minute)
                mTTRDataSpeedAggQuarters = InsightCore.getStatsDatabase().getTTRDataSpeedAggForLastDays(mDays, SortOrder.DESC, Granularity.QUARTERS);

                // Daily entries for list items
                TTRDataSpeedAgg[] ttrDataSpeedAggDays = InsightCore.getStatsDatabase().getTTRDataSpeedAggForLastDays(mDays, SortOrder.DESC, Granularity.DAYS);
                // List rows use the daily aggregates while the chart uses the quarter-hour ones,
                // so one row here stands for many chart points.
                mDetailAdapter = new DetailAdapter(getContext(), new ArrayList<Object>(Arrays.asList(ttrDataSpeedAggDays)), mType, mStyleData);
                break;

            // Data availability
            case TYPE_NETWORK_AVAILABILITY:
                textViewTitle.setText(getText(R.string.tile_availability_header));
                mCTSuccessAgg = InsightCore.getStatsDatabase().getCTSuccessAggForLastDays(mDays, SortOrder.DESC);
                mDetailAdapter = new DetailAdapter(getContext(), new ArrayList<Object>(Arrays.asList(mCTSuccessAgg)), mType, mStyleData);
                break;

            // Signal strength share
            case TYPE_SIGNAL_STRENGTHS:
                textViewTitle.setText(getText(R.string.tile_signal_strengths_header));
                mMpaSignalStrengthShareAgg = InsightCore.getStatsDatabase().getMpaSignalStrengthAggForLastDays(mDays, SortOrder.DESC);
                mDetailAdapter = new DetailAdapter(getContext(), new ArrayList<Object>(Arrays.asList(mMpaSignalStrengthShareAgg)), mType, mStyleData);
                break;
        }

        return root;
    }

    @Override
    public void onViewCreated (View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        // Ends up true only when a chart was added; it chooses the header layout and whether the
        // scroll effect and touch forwarding are installed.
        boolean showGraph = true;

        // Data speed chart; touches on the list header are forwarded to it
        GraphicalView chartView = null;

        // Each branch needs the array of its own type with more than one entry and an empty
        // container, so at most one chart is ever added. A builder that returns null, for example
        // the technology share chart with fewer than two days that have samples, falls back to the
        // plain padding header.
        if (mType == TYPE_DATA_SPEED && mTTRDataSpeedAggQuarters != null && mTTRDataSpeedAggQuarters.length > 1 && mGraphContainer.getChildCount() < 1) {
            chartView = calculateChartViewDataSpeed(mTTRDataSpeedAggQuarters);
            if (chartView != null) {
                mGraphContainer.addView(chartView);
                showGraph = true;
            }
            else {
                showGraph = false;
            }
        }
        else if (mType == TYPE_TECHNOLOGY_SHARE && mRatShareAgg != null && mRatShareAgg.length > 1 && mGraphContainer.getChildCount() < 1) {
            GraphicalView graphView = calculateChartViewRatShare(mRatShareAgg);
            if (graphView != null) {
                mGraphContainer.addView(graphView);
                showGraph = true;
            }
            else {
                showGraph = false;
            }
        }
        else if (mType == TYPE_SIGNAL_STRENGTHS && mMpaSignalStrengthShareAgg != null && mMpaSignalStrengthShareAgg.length > 1  && mGraphContainer.getChildCount() < 1) {
            GraphicalView graphView = calculateChartViewSignalStrengthShare(mMpaSignalStrengthShareAgg);
            if (graphView != null) {
                mGraphContainer.addView(graphView);
                showGraph = true;
            }
            else {
                showGraph = false;
            }
        }
        else if (mType == TYPE_NETWORK_AVAILABILITY && mCTSuccessAgg != null && mCTSuccessAgg.length > 1  && mGraphContainer.getChildCount() < 1) {
            GraphicalView graphView = calculateChartViewCTSuccess(mCTSuccessAgg);
            if (graphView != null) {
                mGraphContainer.addView(graphView);
                showGraph = true;
            }
            else {
                showGraph = false;
            }
        }
        else if (mType == TYPE_DROPPED_CALLS && mVcDropAggs != null && mVcDropAggs.length > 1  && mGraphContainer.getChildCount() < 1) {
            GraphicalView graphView = calculateChartViewVcDrop(mVcDropAggs);
            if (graphView != null) {
                mGraphContainer.addView(graphView);
                showGraph = true;
            }
            else {
                showGraph = false;
            }
        }
        else {
            showGraph = false;
        }

        ViewGroup fragmentViewHeader;

        if (showGraph) {

            // Add scroll listener to list view
            getListView().setOnScrollListener(new AbsListView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(AbsListView view, int scrollState) {

                }

                // While the header at position 0 is the first visible item, the chart moves up by
                // half of the header's offset and fades with the fraction still shown. Example:
                // header top -100 and height 400 give Y -50 and alpha 1 + (-100/400) = 0.75. Once
                // the header scrolls away, the chart is hidden.
                @Override
                public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                    if (firstVisibleItem == 0) {
                        mGraphContainer.setVisibility(View.VISIBLE);
                        View firstVisibleView = view.getChildAt(0);
                        int top = 0;
                        float alpha = 0;
                        if (firstVisibleView != null) {
                            top = firstVisibleView.getTop();
                            alpha = 1 + (float)top / firstVisibleView.getMeasuredHeight();
                        }

                        mGraphContainer.setY(top * 0.5f);
                        mGraphContainer.setAlpha(alpha);
                    }
                    else {
                        mGraphContainer.setVisibility(View.INVISIBLE);
                    }
                }
            });

            // Set up list header
            fragmentViewHeader = (ViewGroup) getLayoutInflater(savedInstanceState).
                    inflate(R.layout.list_item_empty_header, getListView(), false);

            // Only the data speed chart is stored in chartView, so only it gets touches passed on
            // from the empty header; for the other types the listener returns false and the list
            // handles the touch. This lets the speed chart be panned and zoomed through the list.
            final GraphicalView finalChartView = chartView;

            fragmentViewHeader.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (finalChartView != null) {
                        finalChartView.onTouchEvent(event);
                        return true;
                    }
                    return false;
                }
            });
        }
        else {

            // Set up list header
            fragmentViewHeader = (ViewGroup) getLayoutInflater(savedInstanceState).
                    inflate(R.layout.list_item_padding_header, getListView(), false);
        }

        // Add list item header
        if (getListView().getHeaderViewsCount() == 0 && fragmentViewHeader != null) {
            // The count check keeps a second header from being added. The header is added before
            // setListAdapter, since ListView on older platform versions rejects addHeaderView once
            // an adapter is set; false makes it unselectable.
            getListView().addHeaderView(fragmentViewHeader, null, false);
        }

        // Prevent drawing of list item background
        getListView().setSelector(android.R.color.transparent);

        // Set list adapter (entries)
        setListAdapter(mDetailAdapter);
    }

    @Override
    public void onClick(View view) {

        if (view.getId() == R.id.imageViewInfo) {

                switch (mType) {
                    case TYPE_TECHNOLOGY_SHARE:
                        // Each case either forwards the title and text strings to the host or
                        // opens the dialog with the same resource ids. With the flag set and no
                        // listener, the tap does nothing, since the break skips the dialog.
                        if (mReplaceDialogsWithCallback) {
                            if (mOnInfoIconClickedCallback != null) {
                                mOnInfoIconClickedCallback.onInfoIconClicked(Types.RATSHARE, getString(R.string.tile_radio_header), getString(R.string.tile_radio));
                            }
                            break;
                        }
                        showExplanationDialog(R.string.tile_radio_header, R.string.tile_radio);
                        break;

                    case TYPE_DROPPED_CALLS:
                        if (mReplaceDialogsWithCallback) {
                            if (mOnInfoIconClickedCallback != null) {
                                mOnInfoIconClickedCallback.onInfoIconClicked(Types.DROPPEDCALLS, getString(R.string.tile_drop_header), getString(R.string.tile_drop));
                            }
                            break;
                        }
                        showExplanationDialog(R.string.tile_drop_header, R.string.tile_drop);

                        break;
                    case TYPE_DATA_SPEED:
                        if (mReplaceDialogsWithCallback) {
                            if (mOnInfoIconClickedCallback != null) {
                                mOnInfoIconClickedCallback.onInfoIconClicked(Types.DATASPEED, getString(R.string.tile_data_header), getString(R.string.tile_data));
                            }
                            break;
                        }
                        showExplanationDialog(R.string.tile_data_header, R.string.tile_data);

                        break;
                    case TYPE_NETWORK_AVAILABILITY:
                        if (mReplaceDialogsWithCallback) {
                            if (mOnInfoIconClickedCallback != null) {
                                mOnInfoIconClickedCallback.onInfoIconClicked(Types.DATAAVAILABILITY, getString(R.string.tile_availability_header), getString(R.string.tile_availability));
                            }
                            break;
                        }
                        showExplanationDialog(R.string.tile_availability_header, R.string.tile_availability);

                        break;
                    case TYPE_SIGNAL_STRENGTHS:
                        if (mReplaceDialogsWithCallback) {
                            if (mOnInfoIconClickedCallback != null) {
                                mOnInfoIconClickedCallback.onInfoIconClicked(Types.SIGNALSTRENGTHSHARE, getString(R.string.tile_signal_strengths_header), getString(R.string.tile_signals));
                            }
                            break;
                        }
                        showExplanationDialog(R.string.tile_signal_strengths_header, R.string.tile_signals);

                        break;
                }
        }
    }

    /**
     * Takes string resource ids for title and body and shows them in a title-less dialog from
     * dialog_custom_message_single; the OK button cancels it. It needs an attached activity
     * because it builds the dialog on getActivity().
     */
    private void showExplanationDialog(int title, int content) {
        final Dialog dialog = new Dialog(getActivity());

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_custom_message_single);

        ((TextView) dialog.findViewById(R.id.textViewTitle)).setText(title);
        ((TextView) dialog.findViewById(R.id.textViewContent)).setText(content);
        ((Button) dialog.findViewById(R.id.buttonOk)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });

        dialog.show();
    }

    /**
     * Must run before onCreateView, the only place the suffix is read.
     */
    protected void setTransitionNameSuffix(String transitionNameSuffix) {

        mTransitionNameSuffix = transitionNameSuffix;
    }

    /**
     * Builds a bar chart with a mobile and a WiFi bar per day, each the success share of that
     * day's tests in percent. It returns null only for a null array.
     */
    private GraphicalView calculateChartViewCTSuccess(CTSuccessAgg[] ctSuccessAggs) {

        if (ctSuccessAggs == null) {
            return null;
        }

        int ctSuccessAggsAmount = ctSuccessAggs.length;

        XYMultipleSeriesRenderer xyMultipleSeriesRenderer = new XYMultipleSeriesRenderer();

        xyMultipleSeriesRenderer.setMargins(new int[] {convertDpToPx(12), convertDpToPx(16), convertDpToPx(16), convertDpToPx(16)});
        // Alpha 0 makes the margin area transparent, and background 0 does the same for the chart,
        // so the fragment's own background shows through.
        xyMultipleSeriesRenderer.setMarginsColor(Color.argb(0, 0x99, 0x99, 0));
        xyMultipleSeriesRenderer.setBackgroundColor(0);
        xyMultipleSeriesRenderer.setPanEnabled(false, false);
        xyMultipleSeriesRenderer.setZoomEnabled(false, false);
        xyMultipleSeriesRenderer.setYAxisMin(0);
        xyMultipleSeriesRenderer.setGridColor(Color.argb(119, 0, 0, 0));
        xyMultipleSeriesRenderer.setShowGridX(true);
        xyMultipleSeriesRenderer.setShowGridY(true);
        xyMultipleSeriesRenderer.setLegendTextSize(convertDpToPx(14));
        xyMultipleSeriesRenderer.setFitLegend(true);

        // Numeric x labels are off so that only the date labels added in the loop appear; the y
        // axis gets five labels.
        xyMultipleSeriesRenderer.setXLabels(0);
        xyMultipleSeriesRenderer.setYLabels(5);
        xyMultipleSeriesRenderer.setLabelsTextSize(convertDpToPx(10));

        XYSeries mobileDataAvailability = new XYSeries(getString(R.string.technology_mobile));
        XYSeries wifiDataAvailability = new XYSeries(getString(R.string.technology_wifi));

        CTSuccessAgg agg;

        for (int i = 0; i < ctSuccessAggsAmount; i++) {

            agg = ctSuccessAggs[i];

            double mobilePercent = 0;

            // A zero count yields 0 percent instead of a division. Example: 18 successes of 20
            // tests give 90.
            if (agg.mobileCount > 0) {
                mobilePercent = ((double) agg.mobileSuccess / (double) agg.mobileCount) * 100.0;
            }

            double wifiPercent = 0;

            if (agg.wifiCount > 0) {
                wifiPercent = ((double) agg.wifiSuccess / (double) agg.wifiCount) * 100.0;
            }

            // Entries are in descending order, so index 0 goes to the right-most slot. Example: 7
            // entries put i = 0 at x 6 and i = 6 at x 0.
            mobileDataAvailability.add(ctSuccessAggsAmount  - 1 - i, mobilePercent);
            wifiDataAvailability.add(ctSuccessAggsAmount  - 1 - i, wifiPercent);

            // The deprecated Date constructor takes the year minus 1900 and a zero-based month,
            // hence the offsets; the result is local midnight of that day.
            Date date = new Date(agg.year - 1900, agg.month - 1, agg.day);

            // Each day label is a numeric date without the year, placed at the same x as its bars.
            xyMultipleSeriesRenderer.addXTextLabel(ctSuccessAggsAmount  - 1 - i, DateUtils.formatDateTime(getContext(), date.getTime(),
                    DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR));
        }

        XYMultipleSeriesDataset xyMultipleSeriesDataset = new XYMultipleSeriesDataset();

        // Add data availability series
        xyMultipleSeriesDataset.addSeries(mobileDataAvailability);
        xyMultipleSeriesDataset.addSeries(wifiDataAvailability);

        XYSeriesRenderer mobileDataAvailabilityRenderer = new XYSeriesRenderer();
        mobileDataAvailabilityRenderer.setColor(mStyleData.colorBarChartDataAvailabilityMobile);


        XYSeriesRenderer wifiDataAvailabilityRenderer = new XYSeriesRenderer();
        wifiDataAvailabilityRenderer.setColor(mStyleData.colorBarChartDataAvailabilityWifi);

        // Renderers are added in the same order as the series, so mobile and WiFi get their colors
        // by index.
        xyMultipleSeriesRenderer.addSeriesRenderer(mobileDataAvailabilityRenderer);
        xyMultipleSeriesRenderer.addSeriesRenderer(wifiDataAvailabilityRenderer);

        xyMultipleSeriesRenderer.setBarWidth(convertDpToPx(15));
        // Half a slot of padding on both ends keeps the outer bars whole. Example: mDays 7 gives
        // an x range of -0.5 to 6.5 around centres 0 to 6.
        xyMultipleSeriesRenderer.setXAxisMin(-0.5);
        xyMultipleSeriesRenderer.setXAxisMax(mDays - 0.5);
        xyMultipleSeriesRenderer.setYAxisMax(100);
        xyMultipleSeriesRenderer.setYLabelsAlign(Paint.Align.RIGHT);
        xyMultipleSeriesRenderer.setYLabelsPadding(convertDpToPx(2));

        xyMultipleSeriesRenderer.setShowCustomTextGridX(false);

        // DEFAULT draws the two series' bars for a day next to each other rather than on top of
        // each other.
        GraphicalView graphicalView = ChartFactory.getBarChartView(getActivity(), xyMultipleSeriesDataset,
                xyMultipleSeriesRenderer, BarChart.Type.DEFAULT);

        graphicalView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return graphicalView;
    }

    /**
     * Builds a heaped bar chart of five signal levels per day, each as a percent of the day's
     * mobile samples with a known level. It returns null for a null array or when no day has any
     * known sample.
     */
    private GraphicalView calculateChartViewSignalStrengthShare(MpaSignalStrengthAgg[] mpaSignalStrengthAggs) {

        if (mpaSignalStrengthAggs == null) {
            return null;
        }

        int mpaSignalStrengthAggAmount = mpaSignalStrengthAggs.length;

        XYMultipleSeriesRenderer xyMultipleSeriesRenderer = new XYMultipleSeriesRenderer();

        xyMultipleSeriesRenderer.setMargins(new int[] {convertDpToPx(12), convertDpToPx(16), convertDpToPx(16), convertDpToPx(16)});
        xyMultipleSeriesRenderer.setMarginsColor(Color.argb(0, 0x99, 0x99, 0));
        xyMultipleSeriesRenderer.setBackgroundColor(0);
        xyMultipleSeriesRenderer.setPanEnabled(false, false);
        xyMultipleSeriesRenderer.setZoomEnabled(false, false);
        xyMultipleSeriesRenderer.setYAxisMin(0);
        xyMultipleSeriesRenderer.setGridColor(Color.argb(119, 0, 0, 0));
        xyMultipleSeriesRenderer.setShowGridX(true);
        xyMultipleSeriesRenderer.setShowGridY(true);
        xyMultipleSeriesRenderer.setLegendTextSize(convertDpToPx(14));
        xyMultipleSeriesRenderer.setFitLegend(true);

        xyMultipleSeriesRenderer.setXLabels(0);
        xyMultipleSeriesRenderer.setYLabels(5);
        xyMultipleSeriesRenderer.setLabelsTextSize(convertDpToPx(10));

        XYSeries badSignal = new XYSeries(getString(R.string.signal_level_bad));
        XYSeries poorSignal = new XYSeries(getString(R.string.signal_level_poor));
        XYSeries fairSignal = new XYSeries(getString(R.string.signal_level_fair));
        XYSeries goodSignal = new XYSeries(getString(R.string.signal_level_good));
        XYSeries excellentSignal = new XYSeries(getString(R.string.signal_level_excellent));

        double[] badSignalPercent = new double[mpaSignalStrengthAggAmount];
        double[] goodSignalPercent = new double[mpaSignalStrengthAggAmount];
        double[] excellentSignalPercent = new double[mpaSignalStrengthAggAmount];

        double[] fairSignalPercent = new double[mpaSignalStrengthAggAmount];
        double[] poorSignalPercent = new double[mpaSignalStrengthAggAmount];

        // Fresh long arrays start at zero, so the += in the loop acts as plain assignment.
        long[] allSampleCount = new long[mpaSignalStrengthAggAmount];

        long[] badSignalCount = new long[mpaSignalStrengthAggAmount];
        long[] goodSignalCount = new long[mpaSignalStrengthAggAmount];
        long[] excellentSignalCount = new long[mpaSignalStrengthAggAmount];

        long[] fairSignalCount = new long[mpaSignalStrengthAggAmount];
        long[] poorSignalCount = new long[mpaSignalStrengthAggAmount];

        for (int i = 0; i < mpaSignalStrengthAggAmount; i++) {

            allSampleCount[i] += mpaSignalStrengthAggs[i].signalStrengthShareMobile.getSamplesTotal();

            badSignalCount[i] += mpaSignalStrengthAggs[i].signalStrengthShareMobile.getSamplesBad();
            excellentSignalCount[i] += mpaSignalStrengthAggs[i].signalStrengthShareMobile.getSamplesExcellent();

            fairSignalCount[i] += mpaSignalStrengthAggs[i].signalStrengthShareMobile.getSamplesFair();
            goodSignalCount[i] += mpaSignalStrengthAggs[i].signalStrengthShareMobile.getSamplesGood();
            poorSignalCount[i] += mpaSignalStrengthAggs[i].signalStrengthShareMobile.getSamplesPoor();
            // Unknown samples are removed from the base so the shares cover known levels only.
            // Example: 10 samples with 2 unknown, 2 bad and 6 good give a base of 8, so bad is 25
            // and good 75.
            allSampleCount[i] -= mpaSignalStrengthAggs[i].signalStrengthShareMobile.getSamplesUnknown();
        }

        int entriesAdded = 0;

        for (int i = 0; i < mpaSignalStrengthAggAmount; i++) {

            // A day with no known samples keeps all five shares at 0 yet is still plotted and
            // labelled below; the chart is dropped only when every day is empty.
            if (allSampleCount[i] > 0) {
                badSignalPercent[i] = ((double) badSignalCount[i] / (double) allSampleCount[i]) * 100.0;
                excellentSignalPercent[i] = ((double) excellentSignalCount[i] / (double) allSampleCount[i]) * 100.0;

                fairSignalPercent[i] = ((double) fairSignalCount[i] / (double) allSampleCount[i]) * 100.0;
                goodSignalPercent[i] = ((double) goodSignalCount[i] / (double) allSampleCount[i]) * 100.0;
                poorSignalPercent[i] = ((double) poorSignalCount[i] / (double) allSampleCount[i]) * 100.0;

                entriesAdded ++;
            }
        }

        if (entriesAdded < 1) {
            return null;
        }

        // Same mapping as the other charts: x is count - 1 - i, so the newest entry sits on the
        // right.
        for (int i = 0; i < mpaSignalStrengthAggAmount; i++) {
            badSignal.add(mpaSignalStrengthAggAmount - 1 - i, badSignalPercent[i]);
            excellentSignal.add(mpaSignalStrengthAggAmount - 1 - i, excellentSignalPercent[i]);

            fairSignal.add(mpaSignalStrengthAggAmount - 1 - i, fairSignalPercent[i]);
            goodSignal.add(mpaSignalStrengthAggAmount - 1 - i, goodSignalPercent[i]);
            poorSignal.add(mpaSignalStrengthAggAmount - 1 - i, poorSignalPercent[i]);

            Date date = new Date(mpaSignalStrengthAggs[i].year - 1900, mpaSignalStrengthAggs[i].month - 1, mpaSignalStrengthAggs[i].day);

            xyMultipleSeriesRenderer.addXTextLabel(mpaSignalStrengthAggAmount - 1 - i, DateUtils.formatDateTime(getContext(), date.getTime(),
                    DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR));
        }



        XYMultipleSeriesDataset xyMultipleSeriesDataset = new XYMultipleSeriesDataset();

        // Add signal strength series
        xyMultipleSeriesDataset.addSeries(badSignal);
        xyMultipleSeriesDataset.addSeries(poorSignal);
        xyMultipleSeriesDataset.addSeries(fairSignal);
        xyMultipleSeriesDataset.addSeries(goodSignal);
        xyMultipleSeriesDataset.addSeries(excellentSignal);

        XYSeriesRenderer badSignalRenderer = new XYSeriesRenderer();
        badSignalRenderer.setColor(mStyleData.colorBarChartSignalStrengthBad);

        XYSeriesRenderer poorSignalRenderer = new XYSeriesRenderer();
        poorSignalRenderer.setColor(mStyleData.colorBarChartSignalStrengthPoor);

        XYSeriesRenderer fairSignalRenderer = new XYSeriesRenderer();
        fairSignalRenderer.setColor(mStyleData.colorBarChartSignalStrengthFair);

        XYSeriesRenderer goodSignalRenderer = new XYSeriesRenderer();
        goodSignalRenderer.setColor(mStyleData.colorBarChartSignalStrengthGood);

        XYSeriesRenderer excellentSignalRenderer = new XYSeriesRenderer();
        excellentSignalRenderer.setColor(mStyleData.colorBarChartSignalStrengthExcellent);

        // Series and renderers are both added in the order bad, poor, fair, good, excellent, so
        // each level gets its color by index.
        xyMultipleSeriesRenderer.addSeriesRenderer(badSignalRenderer);
        xyMultipleSeriesRenderer.addSeriesRenderer(poorSignalRenderer);
        xyMultipleSeriesRenderer.addSeriesRenderer(fairSignalRenderer);
        xyMultipleSeriesRenderer.addSeriesRenderer(goodSignalRenderer);
        xyMultipleSeriesRenderer.addSeriesRenderer(excellentSignalRenderer);

        // A wider bar than the availability chart's 15 dp, as each day has a single heaped bar.
        xyMultipleSeriesRenderer.setBarWidth(convertDpToPx(30));
        xyMultipleSeriesRenderer.setXAxisMin(-0.5);
        xyMultipleSeriesRenderer.setXAxisMax(mDays - 0.5);
        xyMultipleSeriesRenderer.setYAxisMax(100);
        xyMultipleSeriesRenderer.setYLabelsAlign(Paint.Align.RIGHT);
        xyMultipleSeriesRenderer.setYLabelsPadding(convertDpToPx(2));

        xyMultipleSeriesRenderer.setShowCustomTextGridX(false);

        // HEAPED piles the five series of a day onto each other, so the bar height is the sum of
        // the level shares.
        GraphicalView graphicalView = ChartFactory.getBarChartView(getActivity(), xyMultipleSeriesDataset,
                xyMultipleSeriesRenderer, BarChart.Type.HEAPED);

        graphicalView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return graphicalView;
    }

    /**
     * Builds a heaped bar chart of each day's sample share per radio technology. Days with no
     * samples are skipped entirely, values and label, and at least two usable days are needed, or
     * it returns null.
     */
    private GraphicalView calculateChartViewRatShare(RatShareAgg[] ratShareAggs) {

        if (ratShareAggs == null) {
            return null;
        }

        int ratShareAggsAmount = ratShareAggs.length;

        XYMultipleSeriesRenderer xyMultipleSeriesRenderer = new XYMultipleSeriesRenderer();

        xyMultipleSeriesRenderer.setMargins(new int[] {convertDpToPx(12), convertDpToPx(16), convertDpToPx(16), convertDpToPx(16)});
        xyMultipleSeriesRenderer.setMarginsColor(Color.argb(0, 0x99, 0x99, 0));
        xyMultipleSeriesRenderer.setBackgroundColor(0);
        xyMultipleSeriesRenderer.setPanEnabled(false, false);
        xyMultipleSeriesRenderer.setZoomEnabled(false, false);
        xyMultipleSeriesRenderer.setYAxisMin(0);
        xyMultipleSeriesRenderer.setGridColor(Color.argb(119, 0, 0, 0));
        xyMultipleSeriesRenderer.setShowGridX(true);
        xyMultipleSeriesRenderer.setShowGridY(true);
        xyMultipleSeriesRenderer.setLegendTextSize(convertDpToPx(14));
        xyMultipleSeriesRenderer.setFitLegend(true);

        xyMultipleSeriesRenderer.setXLabels(0);
        xyMultipleSeriesRenderer.setYLabels(5);
        xyMultipleSeriesRenderer.setLabelsTextSize(convertDpToPx(10));

        XYSeries rat2G = new XYSeries("2G");
        XYSeries rat3G = new XYSeries("3G");
        XYSeries rat4G = new XYSeries("4G");
        XYSeries ratWifi = new XYSeries("WiFi");

        RatShareAgg agg;

        int entriesAdded = 0;

        for (int i = 0; i < ratShareAggsAmount; i++) {

            agg = ratShareAggs[i];

            // Dividing the total by 100 makes each count divided by it a percent. Example: 1, 3, 4
            // and 2 samples give a total of 10, divisor 0.1, and shares 10, 30, 40 and 20, which
            // sum to 100.
            float allRatCount = agg.samples2g + agg.samples3g + agg.samples4g + agg.samplesWifi;
            allRatCount /= 100.0f;

            if (allRatCount > 0) {
                double rat2GP = (double)(agg.samples2g) / (double) allRatCount;
                double rat3GP = (double)(agg.samples3g) / (double) allRatCount;
                double rat4GP = (double)(agg.samples4g) / (double) allRatCount;
                double ratWifiP = (double)(agg.samplesWifi) / (double) allRatCount;

                rat2G.add(ratShareAggsAmount - 1 - i, rat2GP);
                rat3G.add(ratShareAggsAmount - 1 - i, rat3GP);
                rat4G.add(ratShareAggsAmount - 1 - i, rat4GP);
                ratWifi.add(ratShareAggsAmount - 1 - i, ratWifiP);

                Date date = new Date(agg.year - 1900, agg.month - 1, agg.day);

                xyMultipleSeriesRenderer.addXTextLabel(ratShareAggsAmount - 1 - i, DateUtils.formatDateTime(getContext(), date.getTime(),
                        DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR));

                entriesAdded++;
            }
        }

        // x positions come from the array index, so a skipped day leaves an empty slot between its
        // neighbours instead of closing the gap.
        if (entriesAdded < 2) {
            return null;
        }

        XYMultipleSeriesDataset xyMultipleSeriesDataset = new XYMultipleSeriesDataset();

        // Add technology share series
        xyMultipleSeriesDataset.addSeries(rat2G);
        xyMultipleSeriesDataset.addSeries(rat3G);
        xyMultipleSeriesDataset.addSeries(rat4G);
        xyMultipleSeriesDataset.addSeries(ratWifi);

        XYSeriesRenderer rat2GRenderer = new XYSeriesRenderer();
        rat2GRenderer.setColor(mStyleData.colorBarChartTechnologyShare2G);

        XYSeriesRenderer rat3GRenderer = new XYSeriesRenderer();
        rat3GRenderer.setColor(mStyleData.colorBarChartTechnologyShare3G);

        XYSeriesRenderer rat4GRenderer = new XYSeriesRenderer();
        rat4GRenderer.setColor(mStyleData.colorBarChartTechnologyShare4G);

        XYSeriesRenderer ratWifiRenderer = new XYSeriesRenderer();
        ratWifiRenderer.setColor(mStyleData.colorBarChartTechnologyShareWifi);

        xyMultipleSeriesRenderer.addSeriesRenderer(rat2GRenderer);
        xyMultipleSeriesRenderer.addSeriesRenderer(rat3GRenderer);
        xyMultipleSeriesRenderer.addSeriesRenderer(rat4GRenderer);
        xyMultipleSeriesRenderer.addSeriesRenderer(ratWifiRenderer);

        // One heaped bar per day, as in the signal chart, on the same -0.5 to mDays - 0.5 range.
        xyMultipleSeriesRenderer.setBarWidth(convertDpToPx(30));
        xyMultipleSeriesRenderer.setXAxisMin(-0.5);
        xyMultipleSeriesRenderer.setXAxisMax(mDays - 0.5);
        xyMultipleSeriesRenderer.setYAxisMax(100);
        xyMultipleSeriesRenderer.setYLabelsAlign(Paint.Align.RIGHT);
        xyMultipleSeriesRenderer.setYLabelsPadding(convertDpToPx(2));

        xyMultipleSeriesRenderer.setShowCustomTextGridX(false);

        GraphicalView graphicalView = ChartFactory.getBarChartView(getActivity(), xyMultipleSeriesDataset,
                xyMultipleSeriesRenderer, BarChart.Type.HEAPED);

        graphicalView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return graphicalView;
    }

    /**
     * Builds a line chart of the maximum speed per technology for each quarter-hour entry, each
     * value divided by 1000. Unlike the other charts it pans and zooms along x; the listeners
     * below then replace the day labels with date-and-time labels.
     */
    private GraphicalView calculateChartViewDataSpeed(final TTRDataSpeedAgg[] netTTRDataSpeedAggs) {

        if (netTTRDataSpeedAggs == null) {
            return null;
        }

        int ttrDataSpeedAggsAmount = netTTRDataSpeedAggs.length;

        final XYMultipleSeriesRenderer xyMultipleSeriesRenderer = new XYMultipleSeriesRenderer();

        xyMultipleSeriesRenderer.setMargins(new int[] {convertDpToPx(12), convertDpToPx(16), convertDpToPx(16), convertDpToPx(16)});
        xyMultipleSeriesRenderer.setMarginsColor(Color.argb(0, 0x99, 0x99, 0));
        xyMultipleSeriesRenderer.setBackgroundColor(0);
        // Only the x axis pans and zooms. The limit arrays are min x, max x, min y, max y, so the
        // view cannot leave the data range 0 to length - 1.
        xyMultipleSeriesRenderer.setPanEnabled(true, false);
        xyMultipleSeriesRenderer.setPanLimits(new double[] {0, netTTRDataSpeedAggs.length - 1, 0, Double.MAX_VALUE});
        xyMultipleSeriesRenderer.setZoomEnabled(true, false);
        xyMultipleSeriesRenderer.setZoomLimits(new double[] {0, netTTRDataSpeedAggs.length - 1, 0, 0});
        // Limits how far the x axis can be zoomed in.
        xyMultipleSeriesRenderer.setZoomInLimitX(6);
        xyMultipleSeriesRenderer.setYAxisMin(0);
        xyMultipleSeriesRenderer.setXAxisMin(0);
        xyMultipleSeriesRenderer.setGridColor(Color.argb(119, 0, 0, 0));
        xyMultipleSeriesRenderer.setShowGridX(true);
        xyMultipleSeriesRenderer.setShowGridY(true);
        xyMultipleSeriesRenderer.setLegendTextSize(convertDpToPx(14));
        xyMultipleSeriesRenderer.setFitLegend(true);

        xyMultipleSeriesRenderer.setXLabels(0);
        xyMultipleSeriesRenderer.setYLabels(5);
        xyMultipleSeriesRenderer.setLabelsTextSize(convertDpToPx(10));

        XYSeries series2G = new XYSeries("2G");
        XYSeries series3G = new XYSeries("3G");
        XYSeries series4G = new XYSeries("4G");
        XYSeries seriesWiFi = new XYSeries("WiFi");


        TTRDataSpeedAgg agg;

        for (int i = 0; i < ttrDataSpeedAggsAmount; i++) {

            agg = netTTRDataSpeedAggs[i];

            // Each point goes to x count - 1 - i, so the newest entry is right-most, as in the bar
            // charts.
            series2G.add(ttrDataSpeedAggsAmount - 1 - i, agg.maxDataSpeed2G / 1000);
            series3G.add(ttrDataSpeedAggsAmount - 1 - i, agg.maxDataSpeed3G / 1000);
            series4G.add(ttrDataSpeedAggsAmount - 1 - i, agg.maxDataSpeed4G / 1000);
            seriesWiFi.add(ttrDataSpeedAggsAmount - 1 - i, agg.maxDataSpeedWifi / 1000);

            final Date date = new Date(agg.year - 1900, agg.month - 1, agg.day);
            TTRDataSpeedAgg nextAgg;
            Date secondDate;

            // The last element has no next entry, so secondDate stays null, equals returns false
            // and that element is always labelled. Example: days D2, D2, D1 give labels at i = 1
            // and i = 2.
            if (i + 1 < ttrDataSpeedAggsAmount) {
                nextAgg = netTTRDataSpeedAggs[i + 1];
                secondDate = new Date(nextAgg.year - 1900, nextAgg.month - 1, nextAgg.day);
            }
            else {
                secondDate = null;
            }

            // Label only the last entry of each day
            if (!date.equals(secondDate)) {
                xyMultipleSeriesRenderer.addXTextLabel(ttrDataSpeedAggsAmount - 1 - i,
                        DateUtils.formatDateTime(getContext(), date.getTime(),
                                DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR));
            }
        }

        XYMultipleSeriesDataset xyMultipleSeriesDataset = new XYMultipleSeriesDataset();

        xyMultipleSeriesDataset.addSeries(series2G);
        xyMultipleSeriesDataset.addSeries(series3G);
        xyMultipleSeriesDataset.addSeries(series4G);
        xyMultipleSeriesDataset.addSeries(seriesWiFi);


        XYSeriesRenderer series2GRenderer = new XYSeriesRenderer();
        series2GRenderer.setLineWidth(convertDpToPx(2));
        series2GRenderer.setColor(mStyleData.colorBarChartDataSpeed2G);
        series2GRenderer.setPointStyle(PointStyle.CIRCLE);
        series2GRenderer.setPointStrokeWidth(convertDpToPx(2));

        XYSeriesRenderer series3GRenderer = new XYSeriesRenderer();
        series3GRenderer.setLineWidth(convertDpToPx(2));
        series3GRenderer.setColor(mStyleData.colorBarChartDataSpeed3G);
        series3GRenderer.setPointStyle(PointStyle.CIRCLE);
        series3GRenderer.setPointStrokeWidth(convertDpToPx(2));

        XYSeriesRenderer series4GRenderer = new XYSeriesRenderer();
        series4GRenderer.setLineWidth(convertDpToPx(2));
        series4GRenderer.setColor(mStyleData.colorBarChartDataSpeed4G);
        series4GRenderer.setPointStyle(PointStyle.CIRCLE);
        series4GRenderer.setPointStrokeWidth(convertDpToPx(2));

        XYSeriesRenderer seriesWiFiRenderer = new XYSeriesRenderer();
        seriesWiFiRenderer.setLineWidth(convertDpToPx(2));
        seriesWiFiRenderer.setColor(mStyleData.colorBarChartDataSpeedWifi);
        seriesWiFiRenderer.setPointStyle(PointStyle.CIRCLE);
        seriesWiFiRenderer.setPointStrokeWidth(convertDpToPx(2));

        xyMultipleSeriesRenderer.addSeriesRenderer(series2GRenderer);
        xyMultipleSeriesRenderer.addSeriesRenderer(series3GRenderer);
        xyMultipleSeriesRenderer.addSeriesRenderer(series4GRenderer);
        xyMultipleSeriesRenderer.addSeriesRenderer(seriesWiFiRenderer);
        // The initial x range spans every point. Example: 96 entries give 0 to 95.
        xyMultipleSeriesRenderer.setXAxisMax(netTTRDataSpeedAggs.length -1);
        xyMultipleSeriesRenderer.setYLabelsAlign(Paint.Align.LEFT);
        xyMultipleSeriesRenderer.setYLabelsPadding(convertDpToPx(-2));
        // Grid lines are drawn at the custom x text labels, marking the day boundaries labelled
        // above.
        xyMultipleSeriesRenderer.setShowCustomTextGridX(true);


        GraphicalView graphicalView = ChartFactory.getLineChartView(getActivity(),
                    xyMultipleSeriesDataset, xyMultipleSeriesRenderer);

        graphicalView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // After a zoom the labels are rebuilt from the visible range: up to about five rounded
        // positions from MathHelper.getLabels, each mapped back to an array index and shown as
        // date and time.
        graphicalView.addZoomListener(new ZoomListener() {

            @Override
            public void zoomApplied(ZoomEvent zoomEvent) {

                xyMultipleSeriesRenderer.clearXTextLabels();

                // The minimum is rounded up so the first label is not left of the visible range. A
                // label at x maps to index length - 1 - x; with 96 entries, x 10 reads entry 85.
                List<Double> xLabels = MathHelper.getLabels((int) Math.ceil(xyMultipleSeriesRenderer.getXAxisMin()), (int) (xyMultipleSeriesRenderer.getXAxisMax()), 5);

                for (double xLabelValue : xLabels) {

                    int xLabelValueInt = (int) xLabelValue;

                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.YEAR, netTTRDataSpeedAggs[netTTRDataSpeedAggs.length - 1 - xLabelValueInt].year);
                    cal.set(Calendar.MONTH, netTTRDataSpeedAggs[netTTRDataSpeedAggs.length - 1 - xLabelValueInt].month - 1);
                    cal.set(Calendar.DAY_OF_MONTH, netTTRDataSpeedAggs[netTTRDataSpeedAggs.length - 1 - xLabelValueInt].day);
                    cal.set(Calendar.HOUR_OF_DAY, netTTRDataSpeedAggs[netTTRDataSpeedAggs.length - 1 - xLabelValueInt].hour);
                    // Quarter 1 maps to minute 0 and quarter 4 to minute 45, so each label shows
                    // the start of its quarter hour.
                    cal.set(Calendar.MINUTE, (netTTRDataSpeedAggs[netTTRDataSpeedAggs.length - 1 - xLabelValueInt].quarter - 1) * 15);
                    cal.set(Calendar.SECOND, 0);
                    Date date = cal.getTime();

                    String dateString = DateUtils.formatDateTime(getContext(), date.getTime(),
                            DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);

                    String timeString = DateUtils.formatDateTime(getContext(), date.getTime(),
                            DateUtils.FORMAT_SHOW_TIME);

                    // Each label is two lines, date then time; keeping numeric x labels at 0 stops
                    // them from showing next to the text labels.
                    xyMultipleSeriesRenderer.addXTextLabel(xLabelValueInt, dateString + "\n" + timeString);
                    xyMultipleSeriesRenderer.setXLabels(0);
                }
            }

            @Override
            public void zoomReset() {

            }
        }, true, true);

        // Pan rebuilds the labels with the same steps as zoom, so a change to one loop has to be
        // made in the other as well.
        graphicalView.addPanListener(new PanListener() {
            @Override
            public void panApplied() {
                xyMultipleSeriesRenderer.clearXTextLabels();

                List<Double> xLabels = MathHelper.getLabels((int) Math.ceil(xyMultipleSeriesRenderer.getXAxisMin()), (int) (xyMultipleSeriesRenderer.getXAxisMax()), 5);

                for (double xLabelValue : xLabels) {

                    int xLabelValueInt = (int) xLabelValue;

                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.YEAR, netTTRDataSpeedAggs[netTTRDataSpeedAggs.length - 1 - xLabelValueInt].year);
                    cal.set(Calendar.MONTH, netTTRDataSpeedAggs[netTTRDataSpeedAggs.length - 1 - xLabelValueInt].month - 1);
                    cal.set(Calendar.DAY_OF_MONTH, netTTRDataSpeedAggs[netTTRDataSpeedAggs.length - 1 - xLabelValueInt].day);
                    cal.set(Calendar.HOUR_OF_DAY, netTTRDataSpeedAggs[netTTRDataSpeedAggs.length - 1 - xLabelValueInt].hour);
                    cal.set(Calendar.MINUTE, (netTTRDataSpeedAggs[netTTRDataSpeedAggs.length - 1 - xLabelValueInt].quarter - 1) * 15);
                    cal.set(Calendar.SECOND, 0);
                    Date date = cal.getTime();

                    String dateString = DateUtils.formatDateTime(getContext(), date.getTime(),
                            DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR);

                    String timeString = DateUtils.formatDateTime(getContext(), date.getTime(),
                            DateUtils.FORMAT_SHOW_TIME);

                    xyMultipleSeriesRenderer.addXTextLabel(xLabelValueInt, dateString + "\n" + timeString);
                    xyMultipleSeriesRenderer.setXLabels(0);
                }
            }
        });

        return graphicalView;
    }

    /**
     * Builds a line chart of each day's dropped calls as a percent of all 2G, 3G and 4G voice
     * calls, with the area under the line filled; pan and zoom are off and the legend is hidden.
     */
    private GraphicalView calculateChartViewVcDrop(VcDropAgg[] vcDropAggs) {

        if (vcDropAggs == null) {
            return null;
        }

        int vcDropAggsAmount = vcDropAggs.length;

        XYMultipleSeriesRenderer xyMultipleSeriesRenderer = new XYMultipleSeriesRenderer();

        xyMultipleSeriesRenderer.setMargins(new int[] {convertDpToPx(12), convertDpToPx(16), convertDpToPx(16), convertDpToPx(16)});
        xyMultipleSeriesRenderer.setMarginsColor(Color.argb(0, 0x99, 0x99, 0));
        xyMultipleSeriesRenderer.setBackgroundColor(0);
        xyMultipleSeriesRenderer.setPanEnabled(false, false);
        xyMultipleSeriesRenderer.setZoomEnabled(false, false);
        xyMultipleSeriesRenderer.setYAxisMin(0);
        xyMultipleSeriesRenderer.setXAxisMin(0);
        xyMultipleSeriesRenderer.setGridColor(Color.argb(119, 0, 0, 0));
        xyMultipleSeriesRenderer.setShowGridX(true);
        xyMultipleSeriesRenderer.setShowGridY(true);
        xyMultipleSeriesRenderer.setLegendTextSize(convertDpToPx(14));
        xyMultipleSeriesRenderer.setFitLegend(true);

        xyMultipleSeriesRenderer.setXLabels(0);
        xyMultipleSeriesRenderer.setYLabels(5);
        xyMultipleSeriesRenderer.setLabelsTextSize(convertDpToPx(10));

        XYSeries droppedCallPercentSeries = new XYSeries("");

        VcDropAgg agg;

        for (int i = 0; i < vcDropAggsAmount; i++) {

            agg = vcDropAggs[i];

            // Counts are summed as doubles, so the quotient below is not integer division.
            // Example: 40 calls with 2 drops give 5 percent.
            double allVoiceCalls = agg.voiceCalls2g + agg.voiceCalls3g + agg.voiceCalls4g;
            double allDropedCalls = agg.drops2g + agg.drops3g + agg.drops4g;

            // As in the other charts, a day with no voice calls is shown as 0 percent rather than
            // divided by.
            droppedCallPercentSeries.add(vcDropAggsAmount - 1 - i, allVoiceCalls > 0 ? (allDropedCalls / allVoiceCalls) * 100 : 0);

            Date date = new Date(agg.year - 1900, agg.month - 1, agg.day);

            xyMultipleSeriesRenderer.addXTextLabel(vcDropAggsAmount - 1 - i, DateUtils.formatDateTime(getContext(), date.getTime(),
                    DateUtils.FORMAT_NUMERIC_DATE | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR));
        }

        XYMultipleSeriesDataset xyMultipleSeriesDataset = new XYMultipleSeriesDataset();

        xyMultipleSeriesDataset.addSeries(droppedCallPercentSeries);

        XYSeriesRenderer droppedCallPercentRenderer = new XYSeriesRenderer();
        droppedCallPercentRenderer.setLineWidth(convertDpToPx(2));
        droppedCallPercentRenderer.setColor(mStyleData.colorBarChartDroppedCalls);
        droppedCallPercentRenderer.setPointStyle(PointStyle.CIRCLE);
        droppedCallPercentRenderer.setPointStrokeWidth(convertDpToPx(2));
        // BOUNDS_ALL fills the area under the whole line with a translucent grey.
        XYSeriesRenderer.FillOutsideLine fillBelowLine = new XYSeriesRenderer.FillOutsideLine(
                XYSeriesRenderer.FillOutsideLine.Type.BOUNDS_ALL);
        fillBelowLine.setColor(Color.argb(102, 0x66, 0x66, 0x66));
        droppedCallPercentRenderer.addFillOutsideLine(fillBelowLine);
        xyMultipleSeriesRenderer.addSeriesRenderer(droppedCallPercentRenderer);


        // Points sit on integer slots from 0 to mDays - 1 with no half-slot padding, so the first
        // and last points lie on the chart edges.
        xyMultipleSeriesRenderer.setXAxisMax(mDays - 1);
        xyMultipleSeriesRenderer.setYLabelsAlign(Paint.Align.RIGHT);
        xyMultipleSeriesRenderer.setYLabelsPadding(convertDpToPx(2));

        xyMultipleSeriesRenderer.setShowCustomTextGridX(true);
        // The chart has one unnamed series, so the legend is switched off.
        xyMultipleSeriesRenderer.setShowLegend(false);

        GraphicalView graphicalView = ChartFactory.getLineChartView(getActivity(), xyMultipleSeriesDataset,
                xyMultipleSeriesRenderer);

        graphicalView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        return graphicalView;
    }

    /**
     * Uses scaledDensity, which includes the user's font scale, so chart sizes grow with larger
     * text settings. Example: scaledDensity 2.0 turns 12 dp into 24 px; the result is rounded to
     * the nearest pixel.
     */
    private int convertDpToPx(int pixelDp) {

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        return Math.round(pixelDp * displayMetrics.scaledDensity);
    }
}
