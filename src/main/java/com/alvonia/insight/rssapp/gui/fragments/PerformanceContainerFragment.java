/*
 * Adapts the performance library's tile overview to this app. On creation it turns on detail
 * views, sends info dialogs to a callback and installs a StyleData built from the app's color and
 * string resources. Each resume reads AppSettings again to switch monitoring and app usage. The
 * detail callbacks keep MainActivity's current menu id in step with what is on screen.
 */
package com.alvonia.insight.rssapp.gui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.core.content.ContextCompat;

import com.alvonia.insight.performancelibrary.data.StyleData;
import com.alvonia.insight.performancelibrary.fragments.PerformanceOverviewFragment;
import com.alvonia.insight.rssapp.AppSettings;
import com.alvonia.insight.rssapp.R;
import com.alvonia.insight.rssapp.gui.MainActivity;

/**
 * The performance tiles in the app's style: details open on tap, the info dialogs come from
 * MainActivity, and monitoring and app usage follow the settings.
 */
public class PerformanceContainerFragment extends PerformanceOverviewFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Both switches are set in onCreate, which runs before the base class builds its view in
		// onCreateView.
		setDetailViewEnabled(true);
		replaceDialogsWithCallback(true);

		// Technology colors are shared by the speed, share and availability charts, so each
		// technology has one color throughout; mobile availability takes the 4G color.
		StyleData style = new StyleData();
		style.iconColor = color(R.color.tile_icon);
		style.infoIconColor = color(R.color.tile_info_icon);
		style.backgroundColor = color(R.color.tile_background);
		style.headerTextColor = color(R.color.tile_header_text);
		style.colorBarLegend = color(R.color.tile_legend_text);
		style.colorChartLegend = color(R.color.tile_legend_text);
		style.colorBarChart = color(R.color.tile_bar);
		style.colorBarChartValue = color(R.color.tile_bar_value);
		style.colorBarChartValueOutside = color(R.color.tile_legend_text);
		style.backgroundColorBarChart = color(R.color.tile_background);
		style.notEnoughDataBarText = getString(R.string.not_enough_data);
		style.colorBarChartDataSpeed2G = color(R.color.technology_2g);
		style.colorBarChartDataSpeed3G = color(R.color.technology_3g);
		style.colorBarChartDataSpeed4G = color(R.color.technology_4g);
		style.colorBarChartDataSpeedWifi = color(R.color.technology_wifi);
		style.colorBarChartTechnologyShare2G = color(R.color.technology_2g);
		style.colorBarChartTechnologyShare3G = color(R.color.technology_3g);
		style.colorBarChartTechnologyShare4G = color(R.color.technology_4g);
		style.colorBarChartTechnologyShareWifi = color(R.color.technology_wifi);
		style.colorBarChartDataAvailabilityMobile = color(R.color.technology_4g);
		style.colorBarChartDataAvailabilityWifi = color(R.color.technology_wifi);
		style.colorBarChartSignalStrengthExcellent = color(R.color.signal_strength_excellent);
		style.colorBarChartSignalStrengthGood = color(R.color.signal_strength_good);
		style.colorBarChartSignalStrengthFair = color(R.color.signal_strength_fair);
		style.colorBarChartSignalStrengthPoor = color(R.color.signal_strength_poor);
		style.colorBarChartSignalStrengthBad = color(R.color.signal_strength_bad);
		style.colorBarChartDroppedCalls = color(R.color.tile_bar);
		setStyleData(style);
	}

	/**
	 * Resolves a color resource against the host activity. It is called only from onCreate, when
	 * the fragment is already attached, so getActivity() is not null there.
	 */
	private int color(int resource) {
		return ContextCompat.getColor(getActivity(), resource);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Finds the scroll view in the layout the base class has just inflated and hands it back
		// to the base class.
		setParentScrollView((ScrollView) view.findViewById(R.id.scrollViewPerformance));
		return view;
	}

	@Override
	public void onResume() {
		// The settings may have changed while another screen was shown.
		AppSettings settings = new AppSettings(getActivity());
		// Both values are set before super.onResume(), so the base class resumes with the current
		// settings. App usage needs both the user's switch and the performance_app_usage_enabled
		// resource; if the resource is false, app usage stays off whatever the user chose.
		setPerformanceActivated(settings.getPassiveMonitoringEnabled());
		setAppUsageEnabled(settings.getPerformanceAppUsageEnabled() && getResources().getBoolean(R.bool.performance_app_usage_enabled));
		super.onResume();
	}

	/**
	 * A detail replaced the tiles: the Performance button and menu item lead back to them now.
	 */
	public void detailViewOpened() {
		// getActivity() is null once the fragment is detached, and null instanceof gives false, so
		// a late callback or another host activity changes nothing.
		if (getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).setCurrentId(-1);
		}
	}

	/**
	 * The detail went: the tiles are the current screen again.
	 */
	public void detailViewClosed() {
		if (getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).setCurrentId(R.id.buttonMenuPerformance);
		}
	}
}
