/*
 * Lists the weekly entries from PerformanceDataProvider in a ListView backed by
 * PerformanceHistoryAdapter, with an empty view when there are none. Four header views re-sort the
 * adapter through sortBy, whose listeners share the column and order fields across taps. Tapping a
 * row puts that week's entry, as a Serializable argument, into a WeekFragment shown on
 * MainActivity's back stack. WeekFragment turns the entry into grouped header and item rows of a
 * PerformanceHistoryDetailAdapter.
 */
package com.alvonia.insight.rssapp.gui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.alvonia.insight.performancelibrary.adapters.DetailAdapter;
import com.alvonia.insight.rssapp.R;
import com.alvonia.insight.rssapp.TYPEFACE;
import com.alvonia.insight.rssapp.adapters.PerformanceHistoryAdapter;
import com.alvonia.insight.rssapp.adapters.PerformanceHistoryDetailAdapter;
import com.alvonia.insight.rssapp.data.PerformanceDataProvider;
import com.alvonia.insight.rssapp.data.PerformanceHistoryEntry;
import com.alvonia.insight.rssapp.gui.MainActivity;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The weekly performance history: one row per finished week, sortable by its columns; a tapped
 * week shows its figures.
 */
public class PerformanceHistoryFragment extends Fragment {

	private PerformanceHistoryAdapter mAdapter;
	/**
	 * Sort state shared by all header listeners. It starts as week, descending, and that decides
	 * what the first tap on a header does.
	 */
	private PerformanceHistoryAdapter.SortColumn mSortColumn = PerformanceHistoryAdapter.SortColumn.Week;
	private PerformanceHistoryAdapter.SortOrder mSortOrder = PerformanceHistoryAdapter.SortOrder.DESC;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_performance_history, container, false);
		final ArrayList<PerformanceHistoryEntry> weeks = new PerformanceDataProvider().getPerformanceHistory();
		mAdapter = new PerformanceHistoryAdapter(getActivity(), weeks);

		ListView list = (ListView) view.findViewById(R.id.listViewPerformanceHistory);
		list.setAdapter(mAdapter);
		// The ListView shows this view in place of the rows when the provider returned no weeks.
		list.setEmptyView(view.findViewById(R.id.textViewPerformanceHistoryEmpty));
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
				Bundle arguments = new Bundle();
				// getItem reads the adapter in its current order, so after a sort the week passed
				// on is the one in the tapped row.
				arguments.putSerializable(WeekFragment.KEY_WEEK, mAdapter.getItem(position));
				WeekFragment fragment = new WeekFragment();
				// The host must be MainActivity, since the two casts below have no instanceof
				// check. A current id of -1 means no menu entry stands for the week view.
				fragment.setArguments(arguments);
				((MainActivity) getActivity()).showOnBackStack(fragment);
				((MainActivity) getActivity()).setCurrentId(-1);
			}
		});

		sortBy(view, R.id.layoutPerformanceHistoryWeek, PerformanceHistoryAdapter.SortColumn.Week);
		sortBy(view, R.id.layoutPerformanceHistorySpeed, PerformanceHistoryAdapter.SortColumn.Speed);
		sortBy(view, R.id.layoutPerformanceHistoryTech, PerformanceHistoryAdapter.SortColumn.Technology);
		sortBy(view, R.id.layoutPerformanceHistorySignal, PerformanceHistoryAdapter.SortColumn.Signal);
		return view;
	}

	/** A header tap sorts by its column; a second tap on the same column reverses the order. */
	private void sortBy(View view, int headerId, final PerformanceHistoryAdapter.SortColumn column) {
		// The header must be a ViewGroup whose first child is a TextView; only that label gets the
		// light typeface.
		View header = view.findViewById(headerId);
		((TextView) ((ViewGroup) header).getChildAt(0)).setTypeface(TYPEFACE.RobotoLight(getActivity()));
		header.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Only a repeated tap flips the order; switching columns keeps it. Starting from
				// week/DESC, a tap on week gives week/ASC, a tap on speed then gives speed/ASC,
				// and speed again gives speed/DESC.
				if (mSortColumn == column) {
					mSortOrder = mSortOrder == PerformanceHistoryAdapter.SortOrder.ASC
							? PerformanceHistoryAdapter.SortOrder.DESC : PerformanceHistoryAdapter.SortOrder.ASC;
				}
				mSortColumn = column;
				mAdapter.sort(mSortColumn, mSortOrder);
			}
		});
	}

	/**
	 * The figures of one week.
	 */
	public static class WeekFragment extends Fragment {

		static final String KEY_WEEK = "week";

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			// The arguments must hold the entry under KEY_WEEK, which is where the row click
			// handler puts it.
			PerformanceHistoryEntry week = (PerformanceHistoryEntry) getArguments().getSerializable(KEY_WEEK);
			// The layout's root is itself the ListView, so the inflated view is cast and returned
			// as it is.
			ListView list = (ListView) inflater.inflate(R.layout.fragment_performance_history_week, container, false);
			PerformanceHistoryDetailAdapter adapter = new PerformanceHistoryDetailAdapter(getActivity());

			adapter.addHeader(getString(R.string.performance_history_speed), R.drawable.navigation_menu_networktest_speedtester);
			// longValue() drops any fraction of the speed before DetailAdapter.kbps formats it.
			adapter.addItem(new String[]{"2G", DetailAdapter.kbps(week.max2GSpeed.value.longValue())});
			adapter.addItem(new String[]{"3G", DetailAdapter.kbps(week.max3GSpeed.value.longValue())});
			adapter.addItem(new String[]{"4G", DetailAdapter.kbps(week.max4GSpeed.value.longValue())});
			adapter.addItem(new String[]{getString(R.string.technology_wifi), DetailAdapter.kbps(week.maxWifiSpeed.value.longValue())});

			adapter.addHeader(getString(R.string.performance_history_technology), R.drawable.speedtester_connection_mobile);
			adapter.addItem(new String[]{"2G", week.usage2G + " %"});
			adapter.addItem(new String[]{"3G", week.usage3G + " %"});
			adapter.addItem(new String[]{"4G", week.usage4G + " %"});
			adapter.addItem(new String[]{getString(R.string.technology_wifi), week.usageWifi + " %"});

			adapter.addHeader(getString(R.string.tile_signal_strengths_header), R.drawable.speedtester_connection_mobile);
			signal(adapter, R.string.signal_level_excellent, week.signalExe, R.color.signal_strength_excellent);
			signal(adapter, R.string.signal_level_good, week.signalGood, R.color.signal_strength_good);
			signal(adapter, R.string.signal_level_fair, week.signalFair, R.color.signal_strength_fair);
			signal(adapter, R.string.signal_level_poor, week.signalPoor, R.color.signal_strength_poor);
			signal(adapter, R.string.signal_level_bad, week.signalBad, R.color.signal_strength_bad);

			adapter.addHeader(getString(R.string.tile_availability_header), R.drawable.speedtester_connection_unknown);
			// %.0f rounds the rate and %% writes a literal percent sign, so 97.6 becomes "98 %".
			// The default locale chooses the digits and separators.
			adapter.addItem(new String[]{getString(R.string.technology_mobile), String.format(Locale.getDefault(), "%.0f %%", week.mobileSuccessRate)});
			adapter.addItem(new String[]{getString(R.string.technology_wifi), String.format(Locale.getDefault(), "%.0f %%", week.wifiSuccessRate)});

			adapter.addHeader(getString(R.string.tile_drop_header), R.drawable.speedtester_connection_mobile);
			adapter.addItem(new String[]{getString(R.string.performance_history_dropped_calls), String.format(Locale.getDefault(), "%.1f %%", week.dropCallPercent)});

			adapter.addHeader(getString(R.string.tile_appusage_traffic_header), R.drawable.navigation_menu_networktest_performance);
			for (PerformanceHistoryEntry.AppUsageData app : week.dataUsage) {
				// The value is divided by 1,000,000 and shown as MB with two decimals, so
				// 2,500,000 gives "2.50 MB".
				adapter.addImageItem(new String[]{app.appName, String.format(Locale.getDefault(), "%.2f MB", app.value / 1000000)},
						PerformanceHistoryDetailAdapter.SUBTYPE_IMAGE_IMAGE);
			}
			adapter.addHeader(getString(R.string.tile_appusage_time_header), R.drawable.navigation_menu_networktest_performance);
			for (PerformanceHistoryEntry.AppUsageData app : week.timeUsage) {
				// Dividing by 60,000 turns milliseconds into minutes, and Math.round rounds half
				// up, so 90,000 gives 1.5 and then "2 min".
				adapter.addImageItem(new String[]{app.appName, Math.round(app.value / 60000) + " min"},
						PerformanceHistoryDetailAdapter.SUBTYPE_IMAGE_IMAGE);
			}

			list.setAdapter(adapter);
			return list;
		}

		private void signal(PerformanceHistoryDetailAdapter adapter, int label, int percent, int color) {
			// The color resource id travels as text in a third cell, for rows of the color
			// subtype.
			adapter.addImageItem(new String[]{getString(label), percent + " %", String.valueOf(color)},
					PerformanceHistoryDetailAdapter.SUBTYPE_COLOR_IMAGE);
		}
	}
}
