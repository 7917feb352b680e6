/*
 * Builds a dashboard fragment of tiles that summarise the last seven days of network statistics:
 * data availability, radio technology share, maximum data speed, dropped calls, signal strength
 * share and per-app usage, plus an optional tile of live radio values. The host sets colors and
 * enable flags through the setters before the view is created, because onCreateView reads the
 * shared StyleData once while styling every view. onResume calls loadBarData, which runs one
 * loader for each enabled tile. Each loader queries StatsDatabase, sums the daily aggregates,
 * builds a BarData and shows either the chart or the tile's no-data layout. Clicking a tile
 * queries the database again and, if data exists, replaces the parent container with
 * PerformanceDetailFragment; info icons open a dialog or notify the host instead. While resumed, a
 * Handler polls live radio values every two seconds and restores the parent scroll position around
 * each layout change.
 */
package com.alvonia.insight.performancelibrary.fragments;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.alvonia.insight.InsightCore;
import com.alvonia.insight.controller.DeviceController;
import com.alvonia.insight.data.RadioInfo;
import com.alvonia.insight.database.Granularity;
import com.alvonia.insight.database.SortOrder;
import com.alvonia.insight.database.StatsDatabase;
import com.alvonia.insight.database.metrics.AppUsageMetrics;
import com.alvonia.insight.database.metrics.AusFrequencyAgg;
import com.alvonia.insight.database.metrics.CTSuccessAgg;
import com.alvonia.insight.database.metrics.MpaSignalStrengthAgg;
import com.alvonia.insight.database.metrics.RatShareAgg;
import com.alvonia.insight.database.metrics.TTRDataSpeedAgg;
import com.alvonia.insight.database.metrics.VcDropAgg;
import com.alvonia.insight.enums.ThreeState;
import com.alvonia.insight.performancelibrary.R;
import com.alvonia.insight.performancelibrary.data.AppUsageData;
import com.alvonia.insight.performancelibrary.data.StyleData;
import com.alvonia.insight.performancelibrary.data.Types;
import com.alvonia.insight.performancelibrary.enums.AppUsageType;
import com.alvonia.insight.performancelibrary.interfaces.OnDetailViewListener;
import com.alvonia.insight.performancelibrary.interfaces.OnInfoIconClickedListener;
import com.alvonia.insight.performancelibrary.ui.barchartview.BarChartView;
import com.alvonia.insight.performancelibrary.ui.barchartview.BarData;
import com.alvonia.insight.performancelibrary.ui.barchartview.BarItem;
import com.alvonia.insight.performancelibrary.ui.barchartview.ZeroValueEnum;
import com.alvonia.insight.performancelibrary.utils.AppUtils;
import com.alvonia.insight.performancelibrary.utils.BitmapUtils;
import com.alvonia.insight.performancelibrary.utils.SortUtils;
import com.alvonia.insight.rssapp.util.StringUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Class responsible for displaying the main Performance fragment allowing to modify UI and behavior options via function calls.
 */
public class PerformanceOverviewFragment extends Fragment implements View.OnClickListener {

    //region Members

    private static final String TAG = "PerformanceOverviewFragment";

    /*
     * The days to show data of
     */
    private static final int DAYS = 7;

    /**
     * Converts the screen's dots per inch into pixels per millimetre. With ydpi 420, 420 / 25.4
     * gives about 16.54 px per mm.
     */
    private static final double MILLIMETER_PER_INCH = 25.4;
    /**
     * Physical widths and heights in millimetres, turned into pixels in onCreateView. At 16.54
     * px/mm the 14 mm text column becomes 231 px, the 1 mm padding 16 px and the 3 mm legend 49
     * px.
     */
    private static final double WIDTH_BAR_TEXT_MM = 14;
    private static final double WIDTH_PADDING_BAR_TEXT_MM = 1;
    private static final double HEIGHT_LEGEND_MM = 3;

    /**
     * Stores all style related information
     */
    private StyleData mStyleData = new StyleData();

    /**
     * Indicates if performance monitoring is activated
     */
    private boolean mPerformanceActivated = true;

    /**
     * Indicates if AppUsage Tile is enabled
     */
    private boolean mAppUsageEnabled = true;

    /**
     * Indicates if dropped call Tile is enabled
     */
    private boolean mDropCallsEnabled = true;

    /**
     * Indicates if signal strength share Tile is enabled
     */
    private boolean mSignalStrengthShareEnabled = true;

    /**
     * Indicates if rat share Tile is enabled
     */
    private boolean mRatShareEnabled = true;

    /**
     * Indicates if availability Tile is enabled
     */
    private boolean mAvailabilityEnabled = true;

    /**
     * Indicates if data speed Tile is enabled
     */
    private boolean mDataSpeedEnabled = true;

    /**
     * Indicates if live data Tile is enabled
     */
    private boolean mLiveDataEnabled = false;

    /**
     * Set in onAttach only when the host context implements the interface, otherwise it stays
     * null. onClick checks it before use, so in callback mode with no listener an info click does
     * nothing.
     */
    private OnInfoIconClickedListener mOnInfoIconClickedCallback;
    /**
     * Optional host listener told which tile's detail view opened. It is null when the host does
     * not implement OnDetailViewListener, and goToDetailFragment then skips the notification.
     */
    private OnDetailViewListener mOnDetailViewCallback;

    /**
     * Root of the inflated layout. goToDetailFragment uses the id of its parent as the container
     * to replace, so the overview must sit inside a parent with an id.
     */
    private View mView;
    /**
     * The six charts are assigned in onCreateView. enableBarChartAnimation and the loaders
     * dereference them, so they may only run after the view exists.
     */
    private BarChartView mBarChartAvailability;
    private BarChartView mBarChartSignalStrengthShare;
    private BarChartView mBarChartDataSpeed;
    private BarChartView mBarChartDropCall;
    private BarChartView mBarChartRatShare;
    private BarChartView mBarChartAppUsage;
    /**
     * Layouts holding the no-data text for each tile. Each loader shows one of these or its chart,
     * never both, and onCreateView offsets them past the bar text column and above the legend.
     */
    private LinearLayout mLinearLayoutDataSpeed;
    private LinearLayout mLinearLayoutAvailability;
    private LinearLayout mLinearLayoutRatShare;
    private LinearLayout mLinearLayoutSignalStrengthShare;
    private LinearLayout mLinearLayoutDropCalls;
    private LinearLayout mLinearLayoutAppUsage;
    /**
     * Outer card of each tile. loadBarData hides a card with GONE when its tile is disabled, and
     * five of the cards open a detail view on click.
     */
    private CardView mCardViewData;
    private CardView mCardViewSpeed;
    private CardView mCardViewDrop;
    private CardView mCardViewSignalStrengthShare;
    private CardView mCardViewAppUsage;
    private CardView mCardViewRadio;
    private CardView mCardViewLiveData;

    // TextViews
    private TextView mTextViewDataSpeedNoData;
    /**
     * Texts are filled by loadBarData on each load, so they follow the current power-save and
     * activation state.
     */
    private TextView mTextViewAvailabilityNoData;
    private TextView mTextViewRatShareNoData;
    private TextView mTextViewSignalStrengthNoData;
    private TextView mTextViewAppUsageNoData;
    /**
     * Header of the app usage tile; onClick rewrites its text whenever the sort type cycles.
     */
    private TextView mTextViewAppUsage;
    /**
     * Button that cycles mAppUsageType; it is animated with a short rotation on each press.
     */
    private ImageButton mImageViewSwitchAppUsage;
    /**
     * Live radio fields, written by populateLiveView on every polling tick.
     */
    private TextView mTextViewLiveMcc;
    private TextView mTextViewLiveMnc;
    private TextView mTextViewLiveNetworkType;
    private TextView mTextViewLiveCellId;
    private TextView mTextViewLiveRx;
    private TextView mTextViewLiveLteRsrp;
    private TextView mTextViewLiveLteRsrq;
    private TextView mTextViewLiveLteRssnr;
    private TextView mTextViewLiveLteRssi;
    private TextView mTextViewLiveLteCqi;

    /*
    * Scroll view of the parent activity. Necessary to load the last scroll position.
    */
    private ScrollView mParentScrollView;

    /*
    * The current scroll position
    */
    private int mScrollPosition;

    /*
    * If true, show animation on bar chart
    */
    private boolean mLoadingAnimationEnabled;

    /*
    * If true, dialogs are replaced with callback function to calling activity
    */
    private boolean mReplaceDialogsWithCallback;

    /*
    * If true, Detail view is opened when clicking on tiles
    */
    private boolean mDetailViewEnabled;

    /**
     * If true, RAT share was calculated with sufficient samples for a reliable result
     */
    private boolean mEnoughDataRatShare;

    /**
     * If true, Signal strength share was calculated with sufficient samples for a reliable result
     */
    private boolean mEnoughDataSignalStrengthShare;

    /**
     * The current user sorting choice regarding app usage
     */
    private AppUsageType mAppUsageType = AppUsageType.APP_USAGE_TRAFFIC;

    /**
     * Handler to schedule polling of live data
     */
    private Handler mHandler = new Handler();

    /**
     * Milliseconds between live refreshes once polling runs.
     */
    private static final int POLLING_INTERVAL = 2000;
    /**
     * Milliseconds before the first live refresh after onResume starts polling.
     */
    private static final int POLLING_INITIAL_DELAY = 500;

    /**
     * Obtained in onCreate and read by every loader and by the card click handlers.
     */
    private StatsDatabase mStatsDatabase;

    //endregion
    //region Constructor / Activity Lifecycle
    public PerformanceOverviewFragment() {

    }

    /**
     * Runs before onCreate; it picks up the optional host listeners from the attaching context.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Each cast is tried on its own, so a host may implement either interface, both, or
        // neither.
        try {
            mOnInfoIconClickedCallback = (OnInfoIconClickedListener) context;
        } catch (ClassCastException e) {
            // A host without the interface is not an error here; the listener stays null and its
            // features fall back or are skipped.
            Log.i(TAG, context.toString() + " has not implemented OnInfoIconClickedListener");
        }

        try {
            mOnDetailViewCallback = (OnDetailViewListener) context;
        } catch (ClassCastException e) {
            Log.i(TAG, context.toString() + " has not implemented OnDetailViewListener");
        }

    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        mView = inflater.inflate(R.layout.fragment_performance_main, container, false);

        TextView textViewRadio = mView.findViewById(R.id.textViewRadio);
        // Style values are copied onto the views only here. A setter call made after this point
        // changes mStyleData but leaves the existing views as they are until the view is created
        // again.
        textViewRadio.setTextColor(mStyleData.headerTextColor);

        TextView textViewData = mView.findViewById(R.id.textViewData);
        textViewData.setTextColor(mStyleData.headerTextColor);

        TextView textViewDrop = mView.findViewById(R.id.textViewDrop);
        textViewDrop.setTextColor(mStyleData.headerTextColor);

        TextView textViewSpeed = mView.findViewById(R.id.textViewSpeed);
        textViewSpeed.setTextColor(mStyleData.headerTextColor);

        TextView textViewSignalStrengthShare = mView.findViewById(R.id.textViewSignalStrengthShare);
        textViewSignalStrengthShare.setTextColor(mStyleData.headerTextColor);

        mTextViewAppUsage = mView.findViewById(R.id.textViewAppUsage);
        mTextViewAppUsage.setTextColor(mStyleData.headerTextColor);

        ImageView imgViewRadio = mView.findViewById(R.id.imageViewRadio);
        // SRC_IN keeps the icon's shape and replaces its pixels with the style color.
        imgViewRadio.getDrawable().setColorFilter(mStyleData.iconColor, PorterDuff.Mode.SRC_IN);

        ImageView imgViewData = mView.findViewById(R.id.imageViewData);
        imgViewData.getDrawable().setColorFilter(mStyleData.iconColor, PorterDuff.Mode.SRC_IN);

        ImageView imgViewDrop = mView.findViewById(R.id.imageViewDrop);
        imgViewDrop.getDrawable().setColorFilter(mStyleData.iconColor, PorterDuff.Mode.SRC_IN);

        ImageView imgViewSpeed = mView.findViewById(R.id.imageViewSpeed);
        imgViewSpeed.getDrawable().setColorFilter(mStyleData.iconColor, PorterDuff.Mode.SRC_IN);

        ImageView imgViewSignalStrengthShare = mView.findViewById(R.id.imageViewSignalStrengthShare);
        imgViewSignalStrengthShare.getDrawable().setColorFilter(mStyleData.iconColor, PorterDuff.Mode.SRC_IN);

        ImageView imgViewAppUsage = mView.findViewById(R.id.imageViewAppUsage);
        imgViewAppUsage.getDrawable().setColorFilter(mStyleData.iconColor, PorterDuff.Mode.SRC_IN);

        ImageButton imageButtonInfoRadio = mView.findViewById(R.id.imageViewInfoRadio);
        // Info buttons share this fragment's onClick, which tells them apart by view id.
        imageButtonInfoRadio.setOnClickListener(this);
        imageButtonInfoRadio.getDrawable().setColorFilter(mStyleData.infoIconColor, PorterDuff.Mode.SRC_IN);

        ImageButton imageButtonInfoData = mView.findViewById(R.id.imageViewInfoData);
        imageButtonInfoData.setOnClickListener(this);
        imageButtonInfoData.getDrawable().setColorFilter(mStyleData.infoIconColor, PorterDuff.Mode.SRC_IN);

        ImageButton imageButtonInfoDrop = mView.findViewById(R.id.imageViewInfoDrop);
        imageButtonInfoDrop.setOnClickListener(this);
        imageButtonInfoDrop.getDrawable().setColorFilter(mStyleData.infoIconColor, PorterDuff.Mode.SRC_IN);

        ImageButton imageButtonInfoSpeed = mView.findViewById(R.id.imageViewInfoSpeed);
        imageButtonInfoSpeed.setOnClickListener(this);
        imageButtonInfoSpeed.getDrawable().setColorFilter(mStyleData.infoIconColor, PorterDuff.Mode.SRC_IN);

        ImageButton imageButtonInfoSignalStrengthShare = mView.findViewById(R.id.imageViewInfoSignalStrengthShare);
        imageButtonInfoSignalStrengthShare.setOnClickListener(this);
        imageButtonInfoSignalStrengthShare.getDrawable().setColorFilter(mStyleData.infoIconColor, PorterDuff.Mode.SRC_IN);

        ImageButton imageButtonInfoAppUsage = mView.findViewById(R.id.imageViewInfoAppUsage);
        imageButtonInfoAppUsage.setOnClickListener(this);
        imageButtonInfoAppUsage.getDrawable().setColorFilter(mStyleData.infoIconColor, PorterDuff.Mode.SRC_IN);

        // The switch button is also routed to onClick, where it advances mAppUsageType and reloads
        // only the app usage tile.
        mImageViewSwitchAppUsage = mView.findViewById(R.id.imageViewSwitchAppUsage);
        mImageViewSwitchAppUsage.setOnClickListener(this);
        mImageViewSwitchAppUsage.getDrawable().setColorFilter(mStyleData.infoIconColor, PorterDuff.Mode.SRC_IN);

        mBarChartAvailability = mView.findViewById(R.id.barChartAvailability);
        // All charts receive the same StyleData instance that is later passed to the detail
        // fragment.
        mBarChartAvailability.setBarChartStyle(mStyleData);

        mBarChartDropCall = mView.findViewById(R.id.barChartDropCall);
        mBarChartDropCall.setBarChartStyle(mStyleData);

        mBarChartDataSpeed = mView.findViewById(R.id.barChartDataSpeed);
        mBarChartDataSpeed.setBarChartStyle(mStyleData);

        mBarChartRatShare = mView.findViewById(R.id.barChartRatShare);
        mBarChartRatShare.setBarChartStyle(mStyleData);

        mBarChartSignalStrengthShare = mView.findViewById(R.id.barChartSignalStrengthShare);
        mBarChartSignalStrengthShare.setBarChartStyle(mStyleData);

        mBarChartAppUsage = mView.findViewById(R.id.barChartAppUsage);
        mBarChartAppUsage.setBarChartStyle(mStyleData);

        mLinearLayoutDataSpeed = mView.findViewById(R.id.linearLayoutDataSpeed);
        // The no-data layouts use the chart background color so an empty tile looks like a chart
        // area.
        mLinearLayoutDataSpeed.setBackgroundColor(mStyleData.backgroundColorBarChart);

        mLinearLayoutAvailability = mView.findViewById(R.id.linearLayoutAvailability);
        mLinearLayoutAvailability.setBackgroundColor(mStyleData.backgroundColorBarChart);

        mLinearLayoutRatShare = mView.findViewById(R.id.linearLayoutRatShare);
        mLinearLayoutRatShare.setBackgroundColor(mStyleData.backgroundColorBarChart);

        mLinearLayoutSignalStrengthShare = mView.findViewById(R.id.linearLayoutSignalStrengthShare);
        mLinearLayoutSignalStrengthShare.setBackgroundColor(mStyleData.backgroundColorBarChart);

        mLinearLayoutDropCalls = mView.findViewById(R.id.linearLayoutDropCall);
        mLinearLayoutDropCalls.setBackgroundColor(mStyleData.backgroundColorBarChart);

        mLinearLayoutAppUsage = mView.findViewById(R.id.linearLayoutAppUsage);
        mLinearLayoutAppUsage.setBackgroundColor(mStyleData.backgroundColorBarChart);

        mCardViewSpeed = mView.findViewById(R.id.cardViewSpeed);
        mCardViewSpeed.setCardBackgroundColor(mStyleData.backgroundColor);
        // Card clicks query the database again at click time instead of using the loaded values,
        // so the detail view opens only if data exists at that moment.
        mCardViewSpeed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Any daily speed aggregate is enough, even when all of its speeds are zero.
                TTRDataSpeedAgg[] speeds = mStatsDatabase.getTTRDataSpeedAggForLastDays(DAYS, SortOrder.ASC, Granularity.DAYS);
                if (speeds != null && speeds.length > 0) {
                    goToDetailFragment(PerformanceDetailFragment.TYPE, PerformanceDetailFragment.TYPE_DATA_SPEED);
                }
            }
        });

        mCardViewSignalStrengthShare = mView.findViewById(R.id.cardViewSignalStrengthShare);
        mCardViewSignalStrengthShare.setCardBackgroundColor(mStyleData.backgroundColor);
        mCardViewSignalStrengthShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                MpaSignalStrengthAgg[] strengthAgg = mStatsDatabase.getMpaSignalStrengthAggForLastDays(DAYS, SortOrder.ASC);
                // Besides the rows existing, the last loadSignalStrengthShare must have found a
                // positive total of known samples.
                if (strengthAgg != null && strengthAgg.length > 0 && mEnoughDataSignalStrengthShare) {
                    goToDetailFragment(PerformanceDetailFragment.TYPE, PerformanceDetailFragment.TYPE_SIGNAL_STRENGTHS);
                }
            }
        });

        mCardViewDrop = mView.findViewById(R.id.cardViewDrop);
        mCardViewDrop.setCardBackgroundColor(mStyleData.backgroundColor);
        mCardViewDrop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // A non-empty drop aggregate opens the detail view even when it holds no calls.
                VcDropAgg[] dropAgg = mStatsDatabase.getVcDropAggForLastDays(DAYS, SortOrder.ASC);
                if (dropAgg != null && dropAgg.length > 0) {
                    goToDetailFragment(PerformanceDetailFragment.TYPE, PerformanceDetailFragment.TYPE_DROPPED_CALLS);
                }
            }
        });

        mCardViewRadio = mView.findViewById(R.id.cardViewRadio);
        mCardViewRadio.setCardBackgroundColor(mStyleData.backgroundColor);
        mCardViewRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                RatShareAgg[] ratShareAggs = mStatsDatabase.getMpaRatShareAggForLastDays(DAYS, SortOrder.ASC);
                // Besides the rows existing, the last loadRatShareAndDataSpeeds must have found at
                // least one RAT sample.
                if (ratShareAggs != null && ratShareAggs.length > 0 && mEnoughDataRatShare) {
                    goToDetailFragment(PerformanceDetailFragment.TYPE, PerformanceDetailFragment.TYPE_TECHNOLOGY_SHARE);
                }
            }
        });

        mCardViewData = mView.findViewById(R.id.cardViewData);
        mCardViewData.setCardBackgroundColor(mStyleData.backgroundColor);
        mCardViewData.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any availability aggregate opens the detail view, whether or not it has mobile
                // or wifi counts.
                CTSuccessAgg[] availabilityAggs = mStatsDatabase.getCTSuccessAggForLastDays(DAYS, SortOrder.ASC);
                if (availabilityAggs != null && availabilityAggs.length > 0) {
                    goToDetailFragment(PerformanceDetailFragment.TYPE, PerformanceDetailFragment.TYPE_NETWORK_AVAILABILITY);
                }
            }
        });

        // The app usage card gets no click listener; it offers only its info and switch buttons.
        mCardViewAppUsage = mView.findViewById(R.id.cardViewAppUsage);
        mCardViewAppUsage.setCardBackgroundColor(mStyleData.backgroundColor);

        // Hidden or shown by loadBarData according to mLiveDataEnabled.
        mCardViewLiveData = mView.findViewById(R.id.cardViewLive);
        mCardViewLiveData.setCardBackgroundColor(mStyleData.backgroundColor);

        // Calculate correct padding, margin and height for bar text.
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // The vertical density is used for both the horizontal column width and the vertical
        // legend height.
        double densityImperial = displayMetrics.ydpi;
        double densityMetric = densityImperial / MILLIMETER_PER_INCH;

        // Casting to int truncates, so 231.56 px becomes 231 px.
        int width = (int) (WIDTH_BAR_TEXT_MM * densityMetric);
        int heightLegend = (int) (HEIGHT_LEGEND_MM * densityMetric);
        int padding = (int) (WIDTH_PADDING_BAR_TEXT_MM * densityMetric);


        // The cast requires these layouts to sit directly in a FrameLayout. The left margin leaves
        // room for the bar title column and the bottom margin for the legend, so the no-data text
        // lines up with the bars.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) mLinearLayoutDataSpeed
                .getLayoutParams();
        params.setMargins(width, 0, 0, heightLegend);
        mLinearLayoutDataSpeed.setLayoutParams(params);

        FrameLayout.LayoutParams paramsAvailability = (FrameLayout.LayoutParams) mLinearLayoutAvailability
                .getLayoutParams();
        paramsAvailability.setMargins(width, 0, 0, heightLegend);
        mLinearLayoutAvailability.setLayoutParams(paramsAvailability);

        FrameLayout.LayoutParams paramsRatShare = (FrameLayout.LayoutParams) mLinearLayoutRatShare
                .getLayoutParams();
        paramsRatShare.setMargins(width, 0, 0, heightLegend);
        mLinearLayoutRatShare.setLayoutParams(paramsRatShare);

        FrameLayout.LayoutParams paramsSignalStrengthShare = (FrameLayout.LayoutParams) mLinearLayoutSignalStrengthShare
                .getLayoutParams();
        paramsSignalStrengthShare.setMargins(width, 0, 0, heightLegend);
        mLinearLayoutSignalStrengthShare.setLayoutParams(paramsSignalStrengthShare);

        FrameLayout.LayoutParams paramsLinearLayoutDropCalls = (FrameLayout.LayoutParams) mLinearLayoutDropCalls
                .getLayoutParams();
        paramsLinearLayoutDropCalls.setMargins(width, 0, 0, heightLegend);
        mLinearLayoutDropCalls.setLayoutParams(paramsLinearLayoutDropCalls);

        FrameLayout.LayoutParams paramsLinearLayoutAppUsage = (FrameLayout.LayoutParams) mLinearLayoutAppUsage
                .getLayoutParams();
        paramsLinearLayoutAppUsage.setMargins(width, 0, 0, heightLegend);
        mLinearLayoutAppUsage.setLayoutParams(paramsLinearLayoutAppUsage);

        mTextViewDataSpeedNoData = mView.findViewById(R.id.textViewDataSpeedNoData);
        // Left padding of one millimetre separates the text from the bar title column.
        mTextViewDataSpeedNoData.setPadding(padding, 0, 0, 0);
        mTextViewDataSpeedNoData.setTextColor(mStyleData.colorBarChartValueOutside);

        mTextViewAvailabilityNoData = mView.findViewById(R.id.textViewAvailabilityNoData);
        mTextViewAvailabilityNoData.setPadding(padding, 0, 0, 0);
        mTextViewAvailabilityNoData.setTextColor(mStyleData.colorBarChartValueOutside);

        mTextViewRatShareNoData = mView.findViewById(R.id.textViewRatShareNoData);
        mTextViewRatShareNoData.setPadding(padding, 0, 0, 0);
        mTextViewRatShareNoData.setTextColor(mStyleData.colorBarChartValueOutside);

        mTextViewSignalStrengthNoData = mView.findViewById(R.id.textViewSignalStrengthShareNoData);
        mTextViewSignalStrengthNoData.setPadding(padding, 0, 0, 0);
        mTextViewSignalStrengthNoData.setTextColor(mStyleData.colorBarChartValueOutside);

        mTextViewAppUsageNoData = mView.findViewById(R.id.textViewAppUsageNoData);
        mTextViewAppUsageNoData.setPadding(padding, 0, 0, 0);
        mTextViewAppUsageNoData.setTextColor(mStyleData.colorBarChartValueOutside);

        // The drop-call no-data text is kept only locally, because loadBarData never changes its
        // text.
        TextView textViewDropCallNoData = mView.findViewById(R.id.textViewDropCallNoData);
        textViewDropCallNoData.setPadding(padding, 0, 0, 0);
        textViewDropCallNoData.setTextColor(mStyleData.colorBarChartValueOutside);

        // Live views are looked up whether or not the live tile is enabled, so polling can start
        // later without another lookup.
        mTextViewLiveMcc = mView.findViewById(R.id.textViewLiveMcc);
        mTextViewLiveMnc = mView.findViewById(R.id.textViewLiveMnc);
        mTextViewLiveNetworkType = mView.findViewById(R.id.textViewLiveNetworkType);
        mTextViewLiveCellId = mView.findViewById(R.id.textViewLiveCellId);
        mTextViewLiveRx = mView.findViewById(R.id.textViewLiveRx);
        mTextViewLiveLteRsrp = mView.findViewById(R.id.textViewLiveLteRsrp);
        mTextViewLiveLteRsrq = mView.findViewById(R.id.textViewLiveLteRsrq);
        mTextViewLiveLteRssnr = mView.findViewById(R.id.textViewLiveLteRssnr);
        mTextViewLiveLteRssi = mView.findViewById(R.id.textViewLiveLteRssi);
        mTextViewLiveLteCqi = mView.findViewById(R.id.textViewLiveLteCqi);

        // Applied at the end because it needs every chart. onCreate sets the flag true for the
        // first creation, while a view rebuilt after onPause sets it false, such as after
        // returning from the detail fragment, comes up without animation.
        enableBarChartAnimation(mLoadingAnimationEnabled);

        return mView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before onCreateView, so the database and animation flag are ready when the view is
        // built.
        super.onCreate(savedInstanceState);

        // Every loader and click handler reads the same database instance.
        mStatsDatabase = InsightCore.getStatsDatabase();
        // Animates the first load; onPause turns this off again.
        mLoadingAnimationEnabled = true;

    }

    /**
     * Load PerformanceDetailFragment by replacing current fragment and give informtion on which tile was clicked by parameter
     *
     * @param argument Name of argument
     * @param type     Type to handover to detail page
     */
    private void goToDetailFragment(String argument, int type) {
        // Clicks do nothing unless the host enabled detail views and the overview view is attached
        // to a parent, whose id is needed for the replace call below.
        if (mDetailViewEnabled && mView.getParent() != null) {
            PerformanceDetailFragment performanceDetailFragment = new PerformanceDetailFragment();

            // Pass the type and style data to new fragment.
            Bundle bundle = new Bundle();
            // The callback switch below maps the same type codes to Types.
            bundle.putInt(argument, type);
            // The detail fragment gets the same StyleData, so colors match the overview.
            bundle.putParcelable(PerformanceDetailFragment.STYLE, mStyleData);
            // Passes the seven-day window so both screens cover the same period.
            bundle.putInt(PerformanceDetailFragment.DAYS, DAYS);
            // The detail fragment follows the same choice between dialogs and host callbacks.
            bundle.putBoolean(PerformanceDetailFragment.DIALOGCALLBACKS, mReplaceDialogsWithCallback);

            performanceDetailFragment.setArguments(bundle);

            // The transaction is built here, while the animation setup differs by API level below.
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            // On Lollipop and later the transition framework animates both fragments; older
            // versions fall back to view animations on the transaction.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Fade and slide transitions
                Transition changeTransform = TransitionInflater.from(getContext()).inflateTransition(android.R.transition.fade);
                // When the user comes back, the overview fades in after a 300 ms delay, letting
                // the detail view leave first.
                Transition changeTransformReverse = TransitionInflater.from(getContext()).inflateTransition(android.R.transition.fade).setStartDelay(300);
                // The detail view slides in from the top while this fragment fades out.
                Transition autoTransition = TransitionInflater.from(getContext()).inflateTransition(android.R.transition.slide_top);

                setExitTransition(changeTransform);
                setReenterTransition(changeTransformReverse);
                performanceDetailFragment.setEnterTransition(autoTransition);

            } else {
                // Use standard animation for older APIs
                transaction.setCustomAnimations(R.anim.in_top, R.anim.out_bottom, R.anim.in_bottom, R.anim.out_top);
            }

            // Replacing the fragment in the parent container pauses this one. Back-stack entries
            // bring it back, which recreates its view and runs onResume, and so loadBarData,
            // again.
            transaction.replace(((View) mView.getParent()).getId(), performanceDetailFragment);
            // Adding the transaction to the back stack lets the back key return to the overview.
            transaction.addToBackStack(null);
            // The commit is asynchronous, so the host callback below may run before the detail
            // view is shown.
            transaction.commit();

            // Call callback function
            if (mOnDetailViewCallback != null) {
                // Maps the detail type codes to Types for the host. A type without a case here
                // opens the detail view without any notification.
                switch (type) {
                    case PerformanceDetailFragment.TYPE_SIGNAL_STRENGTHS:
                        mOnDetailViewCallback.onDetailViewOpened(Types.SIGNALSTRENGTHSHARE);
                        break;
                    case PerformanceDetailFragment.TYPE_NETWORK_AVAILABILITY:
                        mOnDetailViewCallback.onDetailViewOpened(Types.DATAAVAILABILITY);
                        break;
                    case PerformanceDetailFragment.TYPE_TECHNOLOGY_SHARE:
                        mOnDetailViewCallback.onDetailViewOpened(Types.RATSHARE);
                        break;
                    case PerformanceDetailFragment.TYPE_DATA_SPEED:
                        mOnDetailViewCallback.onDetailViewOpened(Types.DATASPEED);
                        break;
                    case PerformanceDetailFragment.TYPE_DROPPED_CALLS:
                        mOnDetailViewCallback.onDetailViewOpened(Types.DROPPEDCALLS);
                        break;
                }
            }
        }
    }

    //endregion
    //region Database
    /**
     * Loads the bar chart data from the database.
     */
    protected void loadBarData() {

        // Default text for every tile except availability, which gets its own message below.
        String notEnoughData = getString(R.string.not_enough_data);
        // With monitoring off, every tile shows the inactive message in place of the
        // not-enough-data text.
        if (mPerformanceActivated) {
            // Check for power save mode.
            if (DeviceController.getDeviceInfo(getContext()).PowerSaveMode == ThreeState.Enabled) {
                mTextViewAvailabilityNoData.setText(R.string.no_reliable_data_power_saving);
            } else {
                mTextViewAvailabilityNoData.setText(R.string.not_enough_data);
            }
        } else {
            mTextViewAvailabilityNoData.setText(R.string.performance_inactive);
            notEnoughData = getString(R.string.performance_inactive);
        }
        // These texts are set before the loaders run, so a tile that ends up empty already shows
        // the right message.
        mTextViewDataSpeedNoData.setText(notEnoughData);
        mTextViewRatShareNoData.setText(notEnoughData);
        mTextViewSignalStrengthNoData.setText(notEnoughData);
        mTextViewAppUsageNoData.setText(notEnoughData);

        // RAT share and data speed share one loader and one set of categories, so it runs when
        // either tile is enabled, while each card's visibility follows its own flag.
        if (mRatShareEnabled || mDataSpeedEnabled) {
            loadRatShareAndDataSpeeds();

            if (mRatShareEnabled) {
                mCardViewRadio.setVisibility(View.VISIBLE);
            } else {
                mCardViewRadio.setVisibility(View.GONE);
            }
            if (mDataSpeedEnabled) {
                mCardViewSpeed.setVisibility(View.VISIBLE);
            } else {
                mCardViewSpeed.setVisibility(View.GONE);
            }
        } else {
            mCardViewRadio.setVisibility(View.GONE);
            mCardViewSpeed.setVisibility(View.GONE);
        }

        // Loads with the sort type last chosen by the switch button, which survives reloads.
        if (mAppUsageEnabled) {
            mCardViewAppUsage.setVisibility(View.VISIBLE);
            loadAppUsage(mAppUsageType);
        } else {
            mCardViewAppUsage.setVisibility(View.GONE);
        }

        if (mDropCallsEnabled) {
            mCardViewDrop.setVisibility(View.VISIBLE);
            loadDroppedCalls();
        } else {
            mCardViewDrop.setVisibility(View.GONE);
        }

        if (mAvailabilityEnabled) {
            mCardViewData.setVisibility(View.VISIBLE);
            loadDataAvailability();
        } else {
            mCardViewData.setVisibility(View.GONE);
        }

        if (mSignalStrengthShareEnabled) {
            mCardViewSignalStrengthShare.setVisibility(View.VISIBLE);
            loadSignalStrengthShare();
        } else {
            mCardViewSignalStrengthShare.setVisibility(View.GONE);
        }

        // Only the card is toggled here; onResume starts polling based on the same flag.
        if (mLiveDataEnabled) {
            mCardViewLiveData.setVisibility(View.VISIBLE);
        } else {
            mCardViewLiveData.setVisibility(View.GONE);
        }

    }

    /**
     * Loads the app usage from the database.
     */
    private void loadAppUsage(@NonNull AppUsageType appUsageType) {

        // Load the app usage aggregates from the last n days.
        AusFrequencyAgg[] ausFrequencyAggs = mStatsDatabase.getAusFrequencyAggForLastDays(DAYS, SortOrder.DESC);

        // If the query returns null, the chart keeps whatever data it showed before and its
        // visibility is left unchanged.
        if (ausFrequencyAggs != null) {

            /*
             * In order to show a total (aggregated) list of app usages, create a Map.
             * Cycle through the previously loaded app usages and aggregate (add) them into the Map.
             */
            HashMap<String, AppUsageData> appUsagePerDay = new HashMap<>();

            // The daily rows are only summed, so the DESC order of the query does not affect the
            // totals.
            for (int dayCount = 0; dayCount < ausFrequencyAggs.length; dayCount++) {

                AusFrequencyAgg agg = ausFrequencyAggs[dayCount];

                for (AppUsageMetrics appUsage : agg.appUsageList) {

                    // Only the text before the first colon is kept, so "com.example:remote" and
                    // "com.example" add up under "com.example".
                    String packageName = appUsage.packageName.split(":")[0];
                    AppUsageData totalUsage;

                    // Starts a zero total the first time a package is seen, then keeps adding to
                    // it across days and process names.
                    if (appUsagePerDay.containsKey(packageName))
                        totalUsage = appUsagePerDay.get(packageName);
                    else
                        totalUsage = new AppUsageData();

                    // Add the values to the totals.
                    totalUsage.sessions += appUsage.sessions;
                    // Usage times are summed in milliseconds, as the speed formula below assumes.
                    totalUsage.usageTime += appUsage.usageTime;
                    // Traffic counts received and sent bytes together.
                    totalUsage.trafficBytes += appUsage.trafficRxBytes + appUsage.trafficTxBytes;

                    // Speed is recomputed from the running totals after each addition, so the
                    // final value is total bytes per total time. For example, 6,000,000 bytes over
                    // 120,000 ms gives 50 bytes per ms, which is 50,000 bytes per second. An app
                    // with zero usage time keeps speed 0, which also avoids a division by zero.
                    if (totalUsage.usageTime > 0)
                        totalUsage.speedBytesInSec = (long) ((totalUsage.trafficBytes / (double) totalUsage.usageTime) * 1000);

                    appUsagePerDay.put(packageName, totalUsage);
                }
            }
            // The iteration order of the returned map decides which apps fill the up to five bars,
            // so it must list them best first for the chosen type.
            Map<String, AppUsageData> sortedAppUsages = SortUtils.sortByValueStringAppUsageDataTraffic(appUsagePerDay, appUsageType);
            BarData barData = new BarData();
            // Show at most 5 items and no more than there are apps.
            int numberOfItems = Math.min(5, sortedAppUsages.size());

            // Sized to the number of items actually filled, so every slot is set before the loop
            // below breaks.
            barData.items = new BarItem[numberOfItems];

            // Tracks the largest shown value, rounded up, to use as the chart's upper bound.
            int maxValue = 0;
            int index = 0;
            double value = 0;
            for (Map.Entry<String, AppUsageData> entry : sortedAppUsages.entrySet()) {
                // If the package is not installed the icon stays null; the bar is still added with
                // its name.
                Bitmap appIcon = null;
                try {
                    String packageName = entry.getKey();
                    Drawable drawable = getContext().getPackageManager().getApplicationIcon(packageName);
                    appIcon = BitmapUtils.drawableToBitmap(drawable);
                } catch (PackageManager.NameNotFoundException e) {
                    Log.e(TAG, "loadAppUsage: " + e.getMessage());
                }
                // The package name is resolved to a display title for the bar label.
                String title = AppUtils.getApplicationName(getContext(), entry.getKey());
                if (appUsageType == AppUsageType.APP_USAGE_SPEED) {
                    // Converts bytes per second into megabytes per minute. For example, 50,000 B/s
                    // / 1,000,000 * 60 gives 3.0 MB/Min.
                    value = (double) entry.getValue().speedBytesInSec / 1000000.0 * 60.0; // the speed in MB/Min
                    // value == 0 marks bars that have no visible size, together with
                    // ZeroValueEnum.LessThanOne.
                    barData.items[index] = new BarItem(title, value, "MB/Min", value == 0, ZeroValueEnum.LessThanOne, 1, appIcon);
                    barData.numberOfDecimals = 2;
                } else if (appUsageType == AppUsageType.APP_USAGE_TRAFFIC) {
                    // Dividing by 10,000, rounding and dividing by 100 gives megabytes with two
                    // decimals. For example, 12,345,678 bytes gives 1234.5678, which rounds to
                    // 1235 and becomes 12.35 MB.
                    value = Math.round((double) entry.getValue().trafficBytes / 10000.0) / 100.0; // the traffic in MB
                    barData.items[index] = new BarItem(title, value, "MB", value == 0, ZeroValueEnum.LessThanOne, 1, appIcon);
                    barData.numberOfDecimals = 2;
                } else {
                    // Converts milliseconds into whole minutes. For example, 150,000 ms is 2.5
                    // min, which Math.round turns into 3.
                    value = Math.round((entry.getValue().usageTime / 1000.0) / 60.0); // the usage time in min
                    barData.items[index] = new BarItem(title, value, "Min", value == 0, ZeroValueEnum.LessThanOne, 1, appIcon);
                    barData.numberOfDecimals = 0;
                }
                // Math.ceil turns the largest value into a whole-number bound. For example, bars
                // of 12.35 and 3.2 MB give maxValue 13.
                maxValue = (int) Math.ceil(Math.max(maxValue, value));
                index++;
                // Stops after the top entries, since the array holds only numberOfItems slots.
                if (index >= numberOfItems) {
                    break;
                }
            }

            barData.minValue = 0;
            // When every shown value is 0 the upper bound is 0 too.
            barData.maxValue = maxValue;

            mBarChartAppUsage.setData(barData);

            // An empty usage map shows the no-data layout instead of an empty chart.
            if (numberOfItems > 0) {
                mLinearLayoutAppUsage.setVisibility(View.GONE);
                mBarChartAppUsage.setVisibility(View.VISIBLE);
            } else {
                mLinearLayoutAppUsage.setVisibility(View.VISIBLE);
                mBarChartAppUsage.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Loads the data availability aggregates from the database.
     */
    private void loadDataAvailability() {

        // Counts how many bars to draw, from 0 to 2: one for mobile and one for wifi if each has
        // attempts.
        int typesOfConnectionsUsed = 0;

        // Load the data availability aggregates from the last n days.
        CTSuccessAgg[] availabilityAggs = mStatsDatabase.getCTSuccessAggForLastDays(DAYS, SortOrder.ASC);

        // Create default values for bar chart.
        double mobileAvailability = 0;
        double wifiAvailability = 0;

        int mobileSuccess = 0;
        int mobileCount = 0;
        int wifiSuccess = 0;
        int wifiCount = 0;

        // A null result leaves both counts at zero, so the tile shows its no-data layout.
        if (availabilityAggs != null) {

            int mobileLatency = Integer.MAX_VALUE;
            int mobileLatency2G = Integer.MAX_VALUE;
            int mobileLatency3G = Integer.MAX_VALUE;
            int mobileLatency4G = Integer.MAX_VALUE;
            int wifiLatency = Integer.MAX_VALUE;

            /*
             * In order to show a total (aggregated) list of data availabilities, create a single data availability aggregate.
             * Cycle through the previously loaded data availabilities and aggregate (add) them into the single aggregate.
             */
            for (CTSuccessAgg successAgg : availabilityAggs) {

                // Attempts and successes are summed over all days before dividing, so busy days
                // weigh more than quiet ones.
                mobileCount += successAgg.mobileCount;
                mobileSuccess += successAgg.mobileSuccess;
                wifiCount += successAgg.wifiCount;
                wifiSuccess += successAgg.wifiSuccess;
                if (successAgg.mobileMinLatency > 0) {
                    mobileLatency = Math.min(successAgg.mobileMinLatency, mobileLatency);
                }
                if (successAgg.mobileMinLatency2G > 0) {
                    mobileLatency2G = Math.min(successAgg.mobileMinLatency2G, mobileLatency2G);
                }
                if (successAgg.mobileMinLatency3G > 0) {
                    mobileLatency3G = Math.min(successAgg.mobileMinLatency3G, mobileLatency3G);
                }
                if (successAgg.mobileMinLatency4G > 0) {
                    mobileLatency4G = Math.min(successAgg.mobileMinLatency4G, mobileLatency4G);
                }
                if (successAgg.wifiMinLatency > 0) {
                    wifiLatency = Math.min(successAgg.wifiMinLatency, wifiLatency);
                }
            }

            // Evaluate the percentages.
            if (mobileCount > 0) {
                // Success rate as a percentage. For example, 45 successes in 50 attempts gives 90.
                mobileAvailability = ((double) mobileSuccess / (double) mobileCount) * 100D;
                typesOfConnectionsUsed++;
            }

            if (wifiCount > 0) {
                wifiAvailability = ((double) wifiSuccess / (double) wifiCount) * 100D;
                typesOfConnectionsUsed++;
            }
        }

        /*
         * Now update the bar chart.
         */
        BarData barData = new BarData();
        barData.minValue = 0;
        barData.maxValue = 100;
        barData.numberOfDecimals = 0;

        // Sized from the same count checks used below, so mobile, if present, lands at index 0 and
        // wifi follows it.
        barData.items = new BarItem[typesOfConnectionsUsed];
        int index = 0;

        if (mobileCount > 0) {
            barData.items[index] = new BarItem(getString(R.string.technology_mobile), mobileAvailability, "%");
            index++;
        }

        if (wifiCount > 0) {
            barData.items[index] = new BarItem(getString(R.string.technology_wifi), wifiAvailability, "%");
            index++;
        }

        mBarChartAvailability.setData(barData);

        // With no attempts on either connection the tile shows its no-data text and hides the
        // chart.
        if (typesOfConnectionsUsed == 0) {
            mLinearLayoutAvailability.setVisibility(View.VISIBLE);
            mBarChartAvailability.setVisibility(View.GONE);
        } else {
            mLinearLayoutAvailability.setVisibility(View.GONE);
            mBarChartAvailability.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fills both the RAT share and the data speed charts from one category list, so that both
     * tiles show the same technologies in the order 2G, 3G, 4G, wifi.
     */
    private void loadRatShareAndDataSpeeds() {
        /**
         * Create real data variables for graphs
         */
        long samples2g = 0;
        long samples3g = 0;
        long samples4g = 0;
        long samplesWifi = 0;
        long samplesAll = 0;

        double share2g = 0;
        double share3g = 0;
        double share4g = 0;
        double shareWifi = 0;

        // Reset on each load; the radio card's click handler reads it to decide whether to open
        // the detail view.
        mEnoughDataRatShare = false;
        // Load the RAT share aggregates from the last n days.
        RatShareAgg[] ratShareAggs = mStatsDatabase.getMpaRatShareAggForLastDays(DAYS, SortOrder.ASC);

        if (ratShareAggs != null) {

            /*
            * In order to show a total (aggregated) list of RAT shares, create a single RAT share aggregate.
            * Cycle through the previously loaded RAT shares and aggregate (add) them into the single aggregate.
            */
            for (RatShareAgg ratShareAgg : ratShareAggs) {

                // Sample counts are summed over all days per technology.
                samples2g += ratShareAgg.samples2g;
                samples3g += ratShareAgg.samples3g;
                samples4g += ratShareAgg.samples4g;
                samplesWifi += ratShareAgg.samplesWifi;
            }

            // The total of all four technologies is the divisor for every share.
            samplesAll = samples2g + samples3g + samples4g + samplesWifi;

            // Evaluate the percentages.
            if (samplesAll > 0) {
                // Each share is measured against all samples. For example, counts of 10, 30, 50
                // and 10 give 10, 30, 50 and 10 percent.
                if (samples2g > 0)
                    share2g = (samples2g / (double) samplesAll) * 100D;

                if (samples3g > 0) {
                    share3g = (samples3g / (double) samplesAll) * 100D;
                }
                if (samples4g > 0) {
                    share4g = (samples4g / (double) samplesAll) * 100D;
                }
                if (samplesWifi > 0)
                    shareWifi = (samplesWifi / (double) samplesAll) * 100D;

                // Set whenever any sample exists, even if every share later rounds to zero.
                mEnoughDataRatShare = true;
            }
        }

        // Daily speed rows over the same seven days, used only for their per-technology maximum.
        TTRDataSpeedAgg[] dataSpeedAggs = mStatsDatabase.getTTRDataSpeedAggForLastDays(DAYS, SortOrder.ASC, Granularity.DAYS);

        double maxDataSpeed2G = 0;
        double maxDataSpeed3G = 0;
        double maxDataSpeed4G = 0;
        double maxDataSpeedWifi = 0;

        if (dataSpeedAggs != null) {

            for (TTRDataSpeedAgg dataSpeedDayAggregate : dataSpeedAggs) {
                // Keeps the highest daily maximum per technology across the seven days.
                maxDataSpeed2G = Math.max(dataSpeedDayAggregate.maxDataSpeed2G, maxDataSpeed2G);
                maxDataSpeed3G = Math.max(dataSpeedDayAggregate.maxDataSpeed3G, maxDataSpeed3G);
                maxDataSpeed4G = Math.max(dataSpeedDayAggregate.maxDataSpeed4G, maxDataSpeed4G);
                maxDataSpeedWifi = Math.max(dataSpeedDayAggregate.maxDataSpeedWifi, maxDataSpeedWifi);
            }
        }

        // Scale the maximum speeds down by 1000.
        if (maxDataSpeedWifi > 0)
            maxDataSpeedWifi = maxDataSpeedWifi / 1000.0;
        // The scaled values are what the chart shows under the "kbps" label.
        if (maxDataSpeed3G > 0)
            maxDataSpeed3G = maxDataSpeed3G / 1000.0;
        if (maxDataSpeed4G > 0)
            maxDataSpeed4G = maxDataSpeed4G / 1000.0;
        if (maxDataSpeed2G > 0)
            maxDataSpeed2G = maxDataSpeed2G / 1000.0;

        /*
        * Create data object for the data speed bar graph
        */
        BarData barDataSpeedData = new BarData();
        barDataSpeedData.numberOfDecimals = 0;
        barDataSpeedData.minValue = 0;

        // The speed axis doubles to 100,000 when 4G or wifi exceeds 50,000. 2G and 3G are not
        // checked, so they are drawn against the 50,000 or 100,000 bound.
        if (maxDataSpeed4G > 50000 || maxDataSpeedWifi > 50000)
            barDataSpeedData.maxValue = 100000;
        else
            barDataSpeedData.maxValue = 50000;

        /**
         * Create data object for bar graph
         */
        BarData barRatData = new BarData();
        // Shares are drawn against a fixed 0 to 100 axis.
        barRatData.minValue = 0;
        barRatData.maxValue = 100;
        barRatData.numberOfDecimals = 0;

        int percent2g = 0;
        int percent3g = 0;
        int percent4g = 0;
        int percentWifi = 0;

        // Without samples every percentage stays 0, and a technology can then appear only through
        // its speed.
        if (samplesAll > 0) {

            /**
             * Creates map with RAT with decreasing percentage to map the 4 RATs later to the categories:
             * 1st place, 2nd place, 3rd place and other
             */
            HashMap<Integer, Double> map = new HashMap<>();
            // Keys 1 to 4 stand for wifi, 2G, 3G and 4G, matching the switch cases below.
            map.put(1, shareWifi);
            map.put(2, share2g);
            map.put(3, share3g);
            map.put(4, share4g);

            // The loop needs the entries in descending share order, so that only the smallest
            // non-zero share can be fourth and take the remainder.
            Map<Integer, Double> sortedMap = SortUtils.sortByValueIntergerDouble(map);
            // Remainder of 100 left after the rounded shares assigned so far.
            int sum = 100;
            int order = 0;
            // Map RATs to four categories, the last one gets the remainder of 100 percent. RATs
            // without samples, which the sort puts last, keep 0 percent and take no remainder.
            for (Map.Entry<Integer, Double> m : sortedMap.entrySet()) {
                // In descending order, the first zero share means all later ones are zero too.
                if (m.getValue() == 0) break;
                // order counts non-zero shares. The first three are rounded, and a fourth takes
                // 100 minus their sum. For example, 40.6, 30.4, 20.2 and 8.8 become 41, 30, 20 and
                // 9.
                order++;
                switch (m.getKey()) {

                    case 1:
                        // Wifi
                        if (order < 4)
                            percentWifi = (int) Math.round(m.getValue());
                        else
                            percentWifi = sum;

                        // Tracks what is left for the fourth entry. With fewer than four non-zero
                        // shares the rounded values may not add up to 100, as with 33.4, 33.3 and
                        // 33.3, which give 99.
                        sum -= percentWifi;
                        break;
                    case 2:
                        // 2G
                        if (order < 4) // 2G
                            percent2g = (int) Math.round(m.getValue());
                        else
                            percent2g = sum;

                        sum -= percent2g;
                        break;
                    case 3:
                        // 3G
                        if (order < 4) // 3G
                            percent3g = (int) Math.round(m.getValue());
                        else
                            percent3g = sum;

                        sum -= percent3g;
                        break;
                    case 4:
                        // 4G
                        if (order < 4) // 4G
                            percent4g = (int) Math.round(m.getValue());
                        else
                            percent4g = sum;

                        sum -= percent4g;
                        break;
                }
            }
        }
        // A technology becomes a category if its share rounds to at least 1 percent or it has a
        // speed. Both charts use this same test and order, so their rows line up.
        int categoryNumber = 0;
        // A share under 0.5 percent rounds to 0 and is listed only if that technology also
        // recorded a speed.
        if (percent2g >= 1 | maxDataSpeed2G > 0)
            categoryNumber++;
        if (percent3g >= 1 | maxDataSpeed3G > 0)
            categoryNumber++;
        if (percent4g >= 1 | maxDataSpeed4G > 0)
            categoryNumber++;
        if (percentWifi >= 1 | maxDataSpeedWifi > 0)
            categoryNumber++;

        int index = 0;
        if (categoryNumber > 0) {
            // Both arrays get the same length and are filled in the same order with the same
            // index.
            barRatData.items = new BarItem[categoryNumber];

            barDataSpeedData.items = new BarItem[categoryNumber];

            if (percent2g >= 1 | maxDataSpeed2G > 0) {
                // A technology listed only because of its share has speed 0 and is flagged as
                // zero.
                barDataSpeedData.items[index] = new BarItem("2G", maxDataSpeed2G, "kbps", maxDataSpeed2G == 0);
                // A technology listed only because of its speed has a share that rounds to 0,
                // shown with ZeroValueEnum.LessThanOne.
                barRatData.items[index] = new BarItem("2G", percent2g, "%", percent2g == 0, ZeroValueEnum.LessThanOne);
                index++;
            }
            if (percent3g >= 1 | maxDataSpeed3G > 0) {
                barDataSpeedData.items[index] = new BarItem("3G", maxDataSpeed3G, "kbps", maxDataSpeed3G == 0);
                barRatData.items[index] = new BarItem("3G", percent3g, "%", percent3g == 0, ZeroValueEnum.LessThanOne);
                index++;
            }
            if (percent4g >= 1 | maxDataSpeed4G > 0) {
                barDataSpeedData.items[index] = new BarItem("4G", maxDataSpeed4G, "kbps", maxDataSpeed4G == 0);
                barRatData.items[index] = new BarItem("4G", percent4g, "%", percent4g == 0, ZeroValueEnum.LessThanOne);
                index++;
            }
            // Wifi is always the last category, so the index is not advanced after it.
            if (percentWifi >= 1 | maxDataSpeedWifi > 0) {
                barDataSpeedData.items[index] = new BarItem(getString(R.string.technology_wifi), maxDataSpeedWifi, "kbps", maxDataSpeedWifi == 0);
                barRatData.items[index] = new BarItem(getString(R.string.technology_wifi), percentWifi, "%", percentWifi == 0, ZeroValueEnum.LessThanOne);
            }

            // Data is only set when there are categories; otherwise both charts keep their old
            // data but are hidden below.
            mBarChartDataSpeed.setData(barDataSpeedData);
            mBarChartRatShare.setData(barRatData);
        }

        // Both tiles switch together because they share one category count.
        if (categoryNumber == 0) {
            mLinearLayoutRatShare.setVisibility(View.VISIBLE);
            mBarChartRatShare.setVisibility(View.GONE);
            mLinearLayoutDataSpeed.setVisibility(View.VISIBLE);
            mBarChartDataSpeed.setVisibility(View.GONE);
        } else {
            mLinearLayoutRatShare.setVisibility(View.GONE);
            mBarChartRatShare.setVisibility(View.VISIBLE);
            mLinearLayoutDataSpeed.setVisibility(View.GONE);
            mBarChartDataSpeed.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Shows one bar with the share of dropped voice calls over the seven days.
     */
    private void loadDroppedCalls() {
        double percentageOfDroppedCalls = 0;

        // Load the call drop aggregates from the last n days.
        VcDropAgg[] dropAggs = mStatsDatabase.getVcDropAggForLastDays(DAYS, SortOrder.ASC);

        // A null result leaves the percentage at 0.
        if (dropAggs != null) {

            /*
             * In order to show a total (aggregated) list of dropped calls, create a single dropped calls aggregate.
             * Cycle through the previously loaded dropped calls and aggregate (add) them into the single aggregate.
             */
            // All voice calls
            int voiceCalls = 0;
            // All dropped calls
            int drops = 0;
            for (VcDropAgg dropAgg : dropAggs) {
                // Calls and drops on 2G, 3G and 4G are summed into one total.
                voiceCalls += (dropAgg.voiceCalls2g + dropAgg.voiceCalls3g + dropAgg.voiceCalls4g);
                drops += (dropAgg.drops2g + dropAgg.drops3g + dropAgg.drops4g);
            }
            // Calculate percentage of drops
            if (voiceCalls > 0) {
                // For example, 3 drops in 120 calls gives 2.5 percent. With no calls the value
                // stays 0.
                percentageOfDroppedCalls = ((double) drops / (double) voiceCalls) * 100D;
            }

        }

        /*
         * Now update the bar chart.
         */
        BarData barData = new BarData();
        barData.minValue = 0;
        barData.capValue = 10;
        barData.maxValue = 100;
        barData.numberOfDecimals = 1;
        // A single bar with an empty title, since the tile has only one value.
        barData.items = new BarItem[1];

        // The percentage is plotted as is; rounding to one decimal is left to numberOfDecimals.
        barData.items[0] = new BarItem("", percentageOfDroppedCalls, "%");

        mBarChartDropCall.setData(barData);

        // Visibility depends only on whether monitoring is active, so a week without calls shows a
        // 0 percent bar rather than the no-data text.
        if (mPerformanceActivated) {
            // It's active hide no data textview
            mLinearLayoutDropCalls.setVisibility(View.GONE);
            mBarChartDropCall.setVisibility(View.VISIBLE);
        } else {
            // Show no data textview
            mLinearLayoutDropCalls.setVisibility(View.VISIBLE);
            mBarChartDropCall.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the share of mobile samples in five signal quality levels, from excellent to bad.
     */
    private void loadSignalStrengthShare() {
        // Percentage values for signal strengths.
        double excellent = 0;
        double good = 0;
        double fair = 0;
        double poor = 0;
        double bad = 0;
        // Declared outside the null check because the rounding step below also tests it.
        long numSamplesTotalLong = 0;

        // Reset on each load; the signal strength card's click handler reads it.
        mEnoughDataSignalStrengthShare = false;
        // Load the signal strength share aggregates from the last n days.
        MpaSignalStrengthAgg[] signalStrengthAggs = mStatsDatabase.getMpaSignalStrengthAggForLastDays(DAYS, SortOrder.ASC);

        if (signalStrengthAggs != null) {
            /*
             * In order to show a total (aggregated) list of signal strengh shares, create a single signal strengh shares aggregate.
             * Cycle through the previously loaded signal strengh shares and aggregate (add) them into the single aggregate.
             */
            long numSamplesBad = 0;
            long numSamplesExcellent = 0;
            long numSamplesFair = 0;
            long numSamplesGood = 0;
            long numSamplesPoor = 0;
            for (MpaSignalStrengthAgg a : signalStrengthAggs) {
                // The total is reduced by unknown samples, so the shares are measured against
                // samples with a known level. For example, a total of 200 with 20 unknown gives a
                // divisor of 180, and 90 good samples become 50 percent.
                numSamplesTotalLong += a.signalStrengthShareMobile.getSamplesTotal();
                numSamplesBad += a.signalStrengthShareMobile.getSamplesBad();
                numSamplesExcellent += a.signalStrengthShareMobile.getSamplesExcellent();
                numSamplesFair += a.signalStrengthShareMobile.getSamplesFair();
                numSamplesGood += a.signalStrengthShareMobile.getSamplesGood();
                numSamplesPoor += a.signalStrengthShareMobile.getSamplesPoor();
                numSamplesTotalLong -= a.signalStrengthShareMobile.getSamplesUnknown();
            }

            // Make sure we don't divide by zero.
            if (numSamplesTotalLong > 0) {
                mEnoughDataSignalStrengthShare = true;
                bad = (double) numSamplesBad / (double) numSamplesTotalLong * 100.0;
                excellent = (double) numSamplesExcellent / (double) numSamplesTotalLong * 100.0;
                fair = (double) numSamplesFair / (double) numSamplesTotalLong * 100.0;
                good = (double) numSamplesGood / (double) numSamplesTotalLong * 100.0;
                poor = (double) numSamplesPoor / (double) numSamplesTotalLong * 100.0;
            }
        }

        /**
         * Create real data variables for graphs
         */
        int percentExcellent = 0;
        int percentGood = 0;
        int percentFair = 0;
        int percentPoor = 0;
        int percentBad = 0;

        if (numSamplesTotalLong > 0) {

            /**
             * Creates map with signal strength categories sorted by decreasing percentage;
             * the last category gets the remainder of 100 percent unless it has no samples
             */
            HashMap<Integer, Double> map = new HashMap<>();
            // Keys 1 to 5 stand for excellent, good, fair, poor and bad, matching the switch cases
            // below.
            map.put(1, excellent);
            map.put(2, good);
            map.put(3, fair);
            map.put(4, poor);
            map.put(5, bad);

            // The sort fixes the order in which categories are visited. The order < 5 test depends
            // on it: only the entry visited last receives the remainder. Categories without samples
            // come last, keep 0 percent and take no remainder.
            Map<Integer, Double> sortedMap = SortUtils.sortByValueIntergerDouble(map);
            // Remainder of 100 that goes to a fifth non-zero level.
            int sum = 100;
            int order = 0;
            // Map signal strength to five categories
            for (Map.Entry<Integer, Double> m : sortedMap.entrySet()) {
                // Descending order means the first zero ends the loop, and all later levels keep
                // 0.
                if (m.getValue() == 0) break;
                // The first four non-zero levels are rounded, and a fifth gets 100 minus their
                // sum. For example, 30.6, 25.4, 20.4, 15.4 and 8.2 give 31, 25, 20, 15 and 9.
                order++;
                switch (m.getKey()) {

                    case 1:
                        // Excellent
                        if (order < 5)
                            percentExcellent = (int) Math.round(m.getValue());
                        else
                            percentExcellent = sum;

                        // The remainder is tracked after every level, since the last non-zero one
                        // is not known in advance.
                        sum -= percentExcellent;
                        break;
                    case 2:
                        // Good
                        if (order < 5)
                            percentGood = (int) Math.round(m.getValue());
                        else
                            percentGood = sum;

                        sum -= percentGood;
                        break;
                    case 3:
                        // Fair
                        if (order < 5)
                            percentFair = (int) Math.round(m.getValue());
                        else
                            percentFair = sum;

                        sum -= percentFair;
                        break;
                    case 4:
                        // Poor
                        if (order < 5)
                            percentPoor = (int) Math.round(m.getValue());
                        else
                            percentPoor = sum;

                        sum -= percentPoor;
                        break;
                    case 5:
                        // Bad
                        if (order < 5)
                            percentBad = (int) Math.round(m.getValue());
                        else
                            percentBad = sum;

                        sum -= percentBad;
                        break;
                }
            }

        }
        /**
         * Create data object for bar graph
         */
        BarData barData = new BarData();
        barData.minValue = 0;
        barData.maxValue = 100;
        barData.numberOfDecimals = 0;
        // Always five bars in a fixed order from excellent to bad, whatever order the sort
        // produced.
        barData.items = new BarItem[5];
        barData.items[0] = new BarItem(getString(R.string.signal_level_excellent), percentExcellent, "%");
        barData.items[1] = new BarItem(getString(R.string.signal_level_good), percentGood, "%");
        barData.items[2] = new BarItem(getString(R.string.signal_level_fair), percentFair, "%");
        barData.items[3] = new BarItem(getString(R.string.signal_level_poor), percentPoor, "%");
        barData.items[4] = new BarItem(getString(R.string.signal_level_bad), percentBad, "%");

        // Data is set even when empty; the flag below decides which view is visible.
        mBarChartSignalStrengthShare.setData(barData);

        // Uses the known-sample flag, so a week made up only of unknown samples shows the no-data
        // text.
        if (!mEnoughDataSignalStrengthShare) {
            mLinearLayoutSignalStrengthShare.setVisibility(View.VISIBLE);
            mBarChartSignalStrengthShare.setVisibility(View.GONE);
        } else {
            mLinearLayoutSignalStrengthShare.setVisibility(View.GONE);
            mBarChartSignalStrengthShare.setVisibility(View.VISIBLE);
        }
    }
    //endregion
    //region Callbacks

    /**
     * Is called when one of the info buttons was clicked
     *
     * @param v Clicked view. Here an image button showing an info icon
     */
    @Override
    public void onClick(View v) {
        // Each info button either hands its header and text resources to the host, when callbacks
        // replace dialogs, or opens the explanation dialog with the same texts.
        if (v.getId() == R.id.imageViewInfoData) {
            if (mReplaceDialogsWithCallback) {
                if (mOnInfoIconClickedCallback != null) {
                    mOnInfoIconClickedCallback.onInfoIconClicked(Types.DATAAVAILABILITY,
                            getString(R.string.tile_availability_header), getString(R.string.tile_availability));
                }
            } else {
                showExplanationDialog(R.string.tile_availability_header, R.string.tile_availability);
            }
        } else if (v.getId() == R.id.imageViewInfoDrop) {
            if (mReplaceDialogsWithCallback) {
                if (mOnInfoIconClickedCallback != null) {
                    mOnInfoIconClickedCallback.onInfoIconClicked(Types.DROPPEDCALLS,
                            getString(R.string.tile_drop_header), getString(R.string.tile_drop));
                }
            } else {
                showExplanationDialog(R.string.tile_drop_header, R.string.tile_drop);
            }

        } else if (v.getId() == R.id.imageViewInfoRadio) {
            if (mReplaceDialogsWithCallback) {
                if (mOnInfoIconClickedCallback != null) {
                    mOnInfoIconClickedCallback.onInfoIconClicked(Types.RATSHARE,
                            getString(R.string.tile_radio_header), getString(R.string.tile_radio));
                }
            } else {
                showExplanationDialog(R.string.tile_radio_header, R.string.tile_radio);
            }

        } else if (v.getId() == R.id.imageViewInfoSpeed) {
            if (mReplaceDialogsWithCallback) {
                if (mOnInfoIconClickedCallback != null) {
                    mOnInfoIconClickedCallback.onInfoIconClicked(Types.DATASPEED,
                            getString(R.string.tile_data_header), getString(R.string.tile_data));
                }
            } else {
                showExplanationDialog(R.string.tile_data_header, R.string.tile_data);
            }

        } else if (v.getId() == R.id.imageViewInfoSignalStrengthShare) {
            if (mReplaceDialogsWithCallback) {
                if (mOnInfoIconClickedCallback != null) {
                    mOnInfoIconClickedCallback.onInfoIconClicked(Types.SIGNALSTRENGTHSHARE,
                            getString(R.string.tile_signal_strengths_header), getString(R.string.tile_signals));
                }
            } else {
                showExplanationDialog(R.string.tile_signal_strengths_header, R.string.tile_signals);
            }

        } else if (v.getId() == R.id.imageViewInfoAppUsage) {
            if (mReplaceDialogsWithCallback) {
                if (mOnInfoIconClickedCallback != null) {
                    mOnInfoIconClickedCallback.onInfoIconClicked(Types.APPUSAGE,
                            getString(R.string.tile_appusage_header), getString(R.string.tile_appusage));
                }
            } else {
                // The app usage text holds a "{SWITCH}" marker that is replaced with the tinted
                // switch icon, so the dialog shows the real button image.
                String message = getString(R.string.tile_appusage);

                Drawable drawableSwitch = getResources().getDrawable(R.drawable.ic_tile_switch);
                // Tinted with the info icon color so the icon in the text matches the button on
                // the tile.
                drawableSwitch.setColorFilter(mStyleData.infoIconColor, PorterDuff.Mode.SRC_IN);

                showExplanationDialog(getString(R.string.tile_appusage_header), StringUtils.replaceSequenceWithDrawable(message, "{SWITCH}", drawableSwitch));
            }
        } else if (v.getId() == R.id.imageViewSwitchAppUsage) {
            // Turns on animation so the reloaded app usage chart animates.
            enableBarChartAnimation(true);
            // Stores the scroll position so the layout listener added in setParentScrollView can
            // scroll back after the chart changes height.
            if (mParentScrollView != null) {
                mScrollPosition = mParentScrollView.getScrollY();
            }
            // Cycles TRAFFIC, then TIME, then SPEED, then back to TRAFFIC, updating the header to
            // match.
            if (mAppUsageType == AppUsageType.APP_USAGE_TRAFFIC) {
                mAppUsageType = AppUsageType.APP_USAGE_TIME;
                mTextViewAppUsage.setText(R.string.tile_appusage_time_header);
            } else if (mAppUsageType == AppUsageType.APP_USAGE_TIME) {
                mAppUsageType = AppUsageType.APP_USAGE_SPEED;
                mTextViewAppUsage.setText(R.string.tile_appusage_speed_header);
            } else if (mAppUsageType == AppUsageType.APP_USAGE_SPEED) {
                mAppUsageType = AppUsageType.APP_USAGE_TRAFFIC;
                mTextViewAppUsage.setText(R.string.tile_appusage_traffic_header);

            }

            // Header size is set again in SP each time its text changes.
            mTextViewAppUsage.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            // Slides the header in from 7 percent of its own width to the left.
            TranslateAnimation translateAnimation = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, -0.07f, Animation.RELATIVE_TO_SELF, 0.0f,
                    Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f
            );

            translateAnimation.setDuration(500);
            translateAnimation.setInterpolator(new DecelerateInterpolator());

            mTextViewAppUsage.startAnimation(translateAnimation);

            // Rotate image view to indicate a switch action being fired.
            RotateAnimation rotateAnimation = new RotateAnimation(
                    0, 120, Animation.RELATIVE_TO_SELF,
                    0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            rotateAnimation.setDuration(200);
            rotateAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
            mImageViewSwitchAppUsage.startAnimation(rotateAnimation);
            // Reloads only this tile with the new type; the other tiles are left as they are.
            loadAppUsage(mAppUsageType);
        }
    }

    /**
     * Shows a dialog with an explanation
     *
     * @param headerResourceId     Resource id of header text
     * @param explanationMessageId Resource id of explanation text
     */
    private void showExplanationDialog(int headerResourceId, int explanationMessageId) {
        // Resolves both resource ids to strings and delegates to the CharSequence overload.
        showExplanationDialog(getString(headerResourceId), getString(explanationMessageId));
    }

    /**
     * Shows a dialog with given title and content
     *
     * @param header           Title as string or sequence for replacements
     * @param explanationMessage Content text as string or sequence for replacements
     */
    private void showExplanationDialog(CharSequence header, CharSequence explanationMessage) {
        // Built on the hosting activity, so it must only be called while the fragment is attached.
        final Dialog dialog = new Dialog(getActivity());

        // Hide dialog title.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Set the dialog layout.
        dialog.setContentView(R.layout.dialog_custom_message_single);

        TextView textViewTitle = dialog.findViewById(R.id.textViewTitle);
        textViewTitle.setText(header);

        TextView textViewContent = dialog.findViewById(R.id.textViewContent);
        textViewContent.setText(explanationMessage);

        Button okButton = dialog.findViewById(R.id.buttonOk);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Closes the dialog when OK is pressed.
                dialog.cancel();
            }
        });

        dialog.show();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Reloads every tile on each resume, including returning from the detail fragment, so the
        // data reflects the latest database content.
        loadBarData();

        // Polling starts only if the live tile was enabled at resume time.
        if (mLiveDataEnabled)
            startLivePolling();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Turns animation off so a view rebuilt after this pause, and the reload in the next
        // onResume, draw without animation.
        enableBarChartAnimation(false);
        // Removes every pending live refresh so nothing posts to the view while paused.
        stopLivePolling();

        // Saves the scroll position for the layout listener to restore.
        if (mParentScrollView != null)
            mScrollPosition = mParentScrollView.getScrollY();
    }

    //endregion
    //region Settings
    protected void enableBarChartAnimation(boolean enableFlag) {
        // Stores the flag for onCreateView and passes its inverse to each chart. It touches every
        // chart, so it may only be called after onCreateView has run.
        mLoadingAnimationEnabled = enableFlag;

        mBarChartAvailability.disableAnimation(!enableFlag);
        mBarChartSignalStrengthShare.disableAnimation(!enableFlag);
        mBarChartDataSpeed.disableAnimation(!enableFlag);
        mBarChartDropCall.disableAnimation(!enableFlag);
        mBarChartRatShare.disableAnimation(!enableFlag);
        mBarChartAppUsage.disableAnimation(!enableFlag);
    }

    protected void setIconColor(int iconColor) {
        // Like the other style setters, this only changes the shared StyleData; views already
        // styled keep their colors until they are recreated.
        mStyleData.iconColor = iconColor;
    }

    protected void setInfoIconColor(int infoIconColor) {
        mStyleData.infoIconColor = infoIconColor;
    }

    protected void setBackgroundColor(int backgroundColor) {
        mStyleData.backgroundColor = backgroundColor;
    }

    protected void setHeaderTextColor(int headerTextColor) {
        mStyleData.headerTextColor = headerTextColor;
    }

    protected void setColorBarLegend(int colorBarLegend) {
        mStyleData.colorBarLegend = colorBarLegend;
    }

    protected void setColorBarChart(int colorBarChart) {
        mStyleData.colorBarChart = colorBarChart;
    }

    protected void setColorBarChartValue(int colorBarChartValue) {
        mStyleData.colorBarChartValue = colorBarChartValue;
    }

    protected void setColorChartLegend(int colorChartLegend) {
        mStyleData.colorChartLegend = colorChartLegend;
    }

    protected void setColorBarChartValueOutside(int colorBarChartValueOutside) {
        mStyleData.colorBarChartValueOutside = colorBarChartValueOutside;
    }

    protected void setBackgroundColorBarChart(int backgroundColorBarChart) {
        // Read in onCreateView for the no-data layouts, so it has to be set before the view is
        // created.
        mStyleData.backgroundColorBarChart = backgroundColorBarChart;
    }

    protected void setNotEnoughDataBarText(String notEnoughDataBarText) {
        // Stored in StyleData for the charts and the detail fragment, which receive the same
        // object.
        mStyleData.notEnoughDataBarText = notEnoughDataBarText;
    }

    protected void setShadow9Patch(int shadow9PatchId) {
        // Stored as a resource id in StyleData for the components that receive it.
        mStyleData.shadow9PatchId = shadow9PatchId;
    }

    protected void setDetailViewEnabled(boolean detailViewEnabled) {
        // Without this set to true, goToDetailFragment does nothing and tile clicks have no
        // effect.
        mDetailViewEnabled = detailViewEnabled;
    }

    protected void replaceDialogsWithCallback(boolean enableCallback) {
        // Chooses between host callbacks and built-in dialogs for info icons; the same value is
        // passed to the detail fragment.
        mReplaceDialogsWithCallback = enableCallback;
    }

    protected void setStyleData(StyleData styleData) {
        // Replaces the whole style object, so style setters called before this are lost, while
        // those called after it change the new object.
        mStyleData = styleData;
    }

    protected void setPerformanceActivated(boolean activated) {
        // Read by loadBarData for the no-data texts and for the dropped-call tile's visibility.
        mPerformanceActivated = activated;
    }

    protected void setAppUsageEnabled(boolean isEnabled) {
        // Like the other tile flags, it takes effect on the next loadBarData, which runs from
        // onResume or refresh.
        mAppUsageEnabled = isEnabled;
    }

    public void setDropCallsEnabled(boolean dropCallsEnabled) {
        mDropCallsEnabled = dropCallsEnabled;
    }

    public void setSignalStrengthShareEnabled(boolean signalStrengthShareEnabled) {
        mSignalStrengthShareEnabled = signalStrengthShareEnabled;
    }

    public void setRatShareEnabled(boolean ratShareEnabled) {
        mRatShareEnabled = ratShareEnabled;
    }

    public void setAvailabilityEnabled(boolean availabilityEnabled) {
        mAvailabilityEnabled = availabilityEnabled;
    }

    public void setDataSpeedEnabled(boolean dataSpeedEnabled) {
        mDataSpeedEnabled = dataSpeedEnabled;
    }

    public void setLiveDataEnabled(boolean liveDataEnabled) {
        // Both the card's visibility and the start of polling read this on the next resume.
        mLiveDataEnabled = liveDataEnabled;
    }

    protected void setParentScrollView(ScrollView scrollView) {
        // A null argument is ignored and keeps any earlier scroll view.
        if (scrollView != null) {
            mParentScrollView = scrollView;
            View.OnLayoutChangeListener layoutParamsChangeListener = new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // On every layout change of the scroll view it scrolls back to the last saved
                    // position, so reloads that resize tiles do not move the view. Each call adds
                    // another listener.
                    mParentScrollView.smoothScrollTo(0, mScrollPosition);
                }
            };
            mParentScrollView.addOnLayoutChangeListener(layoutParamsChangeListener);
        }
    }

    public void refresh() {
        // Resets the saved position so the listener scrolls to the top after the reload.
        mScrollPosition = 0;
        enableBarChartAnimation(true);
        // Reloads all enabled tiles; the view must already exist, since the charts are used.
        loadBarData();
    }
    //endregion
    //region Live Data
    private void startLivePolling() {
        // The first refresh comes after 500 ms, and each run reposts itself every 2000 ms until
        // stopLivePolling clears the handler.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                RadioInfo radioInfo = InsightCore.getRadioController().getRadioInfo();
                // Saves the scroll position before the fields change, so the layout listener
                // scrolls back to it.
                if (mParentScrollView != null) {
                    mScrollPosition = mParentScrollView.getScrollY();
                }
                populateLiveView(radioInfo);
                // Reposts the same Runnable, keeping the loop going until its callbacks are
                // removed.
                mHandler.postDelayed(this, POLLING_INTERVAL);
            }
        }, POLLING_INITIAL_DELAY);
    }

    private void stopLivePolling() {
        // A null token removes every pending Runnable and message on this handler, which ends the
        // polling loop.
        mHandler.removeCallbacksAndMessages(null);
    }

    /**
     * Writes the latest radio values into the live tile. LTE fields holding Integer.MAX_VALUE are
     * treated as unavailable and shown empty.
     */
    private void populateLiveView(RadioInfo radioInfo) {
        mTextViewLiveMcc.setText(radioInfo.MCC);
        mTextViewLiveMnc.setText(radioInfo.MNC);
        mTextViewLiveNetworkType.setText(radioInfo.NetworkType.toString());
        mTextViewLiveCellId.setText(radioInfo.GsmCellId);
        // The receive level is printed as is, without the unavailable check used for the LTE
        // fields.
        mTextViewLiveRx.setText(Integer.toString(radioInfo.RXLevel));
        if (radioInfo.LteRsrp != Integer.MAX_VALUE) {
            mTextViewLiveLteRsrp.setText(Integer.toString(radioInfo.LteRsrp));
        } else {
            mTextViewLiveLteRsrp.setText("");
        }
        if (radioInfo.LteRsrq != Integer.MAX_VALUE) {
            mTextViewLiveLteRsrq.setText(Integer.toString(radioInfo.LteRsrq));
        } else {
            mTextViewLiveLteRsrq.setText("");
        }
        if (radioInfo.LteRssnr != Integer.MAX_VALUE) {
            mTextViewLiveLteRssnr.setText(Integer.toString(radioInfo.LteRssnr));
        } else {
            mTextViewLiveLteRssnr.setText("");
        }
        if (radioInfo.LteRssi != Integer.MAX_VALUE) {
            mTextViewLiveLteRssi.setText(Integer.toString(radioInfo.LteRssi));
        } else {
            mTextViewLiveLteRssi.setText("");
        }
        if (radioInfo.LteCqi != Integer.MAX_VALUE) {
            mTextViewLiveLteCqi.setText(Integer.toString(radioInfo.LteCqi));
        } else {
            mTextViewLiveLteCqi.setText("");
        }
    }
    //endregion
}
