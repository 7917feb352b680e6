/*
 * Runs a network speed test from a single start/cancel button, shows its progress on a
 * BubbleSpeedGauge, and stores the outcome as a SpeedtestDbEntry through DatabaseHelper. The
 * fragment is the listener of its SpeedtestManager. Status callbacks are posted to the UI thread,
 * and each phase change copies the latest ping, download or upload figure into the entry and moves
 * the gauge on. The isRunning flag is shared by the button, the callbacks, the options menu and
 * onDestroy, and each change to it is followed by togglePreventFromClosing. The radio and Wi-Fi
 * controllers start listening in onCreate, supply the connection label, and stop in onDestroy.
 */
package com.alvonia.insight.rssapp.gui.fragments;

import android.os.Bundle;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.alvonia.insight.controller.RadioController;
import com.alvonia.insight.controller.WifiController;
import com.alvonia.insight.data.RadioInfo;
import com.alvonia.insight.enums.ConnectionTypes;
import com.alvonia.insight.manager.SpeedtestManager;
import com.alvonia.insight.results.SpeedtestResult;
import com.alvonia.insight.results.speedtest.DownloadTestResult;
import com.alvonia.insight.results.speedtest.LatencyTestResult;
import com.alvonia.insight.results.speedtest.UploadTestResult;
import com.alvonia.insight.rssapp.AppSettings;
import com.alvonia.insight.rssapp.R;
import com.alvonia.insight.rssapp.TYPEFACE;
import com.alvonia.insight.rssapp.data.DatabaseHelper;
import com.alvonia.insight.rssapp.data.SpeedtestDbEntry;
import com.alvonia.insight.rssapp.gui.MainActivity;
import com.alvonia.insight.speedtest.ISpeedtestListener;
import com.alvonia.insight.speedtest.SpeedtestStatus;
import com.umlaut.crowd.ui.BubbleSpeedGauge;

public class SpeedtestFragment extends Fragment implements ISpeedtestListener {

	// Variables
	private View view = null;
	/**
	 * Created in onCreate with this fragment as listener; it runs the test and holds the
	 * SpeedtestResult that the status callbacks and writeResultToDb read from.
	 */
	private SpeedtestManager mSpeedtestManager;
	private BubbleSpeedGauge mSpeedGauge;
	/**
	 * True from a successful start until FINISH, ABORTED or ERROR; progress callbacks are dropped
	 * while it is false, and menu selections are swallowed while it is true.
	 */
	private boolean isRunning;
	/**
	 * Set when DOWN_INIT has stored a ping value; an ERROR after that point is handled as a
	 * finished test rather than as a failure.
	 */
	private boolean hasAtLeastOneResult;
	private Button mButtonStart;
	private FragmentActivity mActivity;
	private WifiController mWifiController;
	private RadioController mRadioController;
	/**
	 * A fresh entry for each started test, filled phase by phase: ping at DOWN_INIT, download at
	 * UP_INIT, upload at FINISH, and the network and location fields in writeResultToDb.
	 */
	private SpeedtestDbEntry mSpeedtestDataEntry;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Kept so the callbacks can post work with runOnUiThread and cast it to MainActivity for
		// drawer and navigation calls.
		mActivity = getActivity();

		// Create the speedtest manager
		mSpeedtestManager = new SpeedtestManager(this, getActivity()
				.getApplicationContext());

		setHasOptionsMenu(true);

		// Create radio and wifi info controllers
		mRadioController = new RadioController(getActivity()
				.getApplicationContext());
		// Both controllers must be listening before onCreateView calls setConnectivity, which
		// reads from them; onDestroy stops them.
		mRadioController.startListening();

		mWifiController = new WifiController(getActivity()
				.getApplicationContext());
		mWifiController.startListening();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// A view inflated in an earlier call may still be attached to an old parent; it must be
		// detached before it is returned again.
		if (view != null) {
			ViewGroup parent = (ViewGroup) view.getParent();
			if (parent != null)
				parent.removeView(view);
		}

		try {
			view = inflater.inflate(R.layout.fragment_speedtest, container,
					false);
		} catch (InflateException e) {
			/* keep the previously inflated view */
		}

		// Get ui elements and set custom font
		mSpeedGauge = (BubbleSpeedGauge) view.findViewById(R.id.speedGauge);
		mSpeedGauge.setTypefaceLabels(TYPEFACE.RobotoLight(getActivity()));
		mSpeedGauge.setTypefaceScale(TYPEFACE.RobotoBold(getActivity()));
		// Labels the gauge with the current connection before any test starts; the label is
		// refreshed again on each start.
		setConnectivity();

		mButtonStart = (Button) view.findViewById(R.id.buttonStart);
		mButtonStart.setTypeface(TYPEFACE.RobotoLight(getActivity()));
		mButtonStart.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The same button starts and cancels; while a test runs, a click only requests
				// cancellation, and the ABORTED callback later resets the button and the flag.
				if (isRunning) {
					// Cancel speedtest
					mSpeedtestManager.cancelSpeedtest();
				} else {
					// Start speedtest
					if (mSpeedtestManager.hasDataConnection()) {
						// Reached only when the manager reports a data connection; otherwise only
						// a toast appears and isRunning stays false.
						mButtonStart.setText(R.string.generic_cancel);
						// Reset so that an ERROR in this run is judged only by results from this
						// run.
						hasAtLeastOneResult = false;
						isRunning = true;
						mSpeedtestManager.startSpeedtest();
						// This overall animation is later shortened to 40000 at DOWN_INIT, 30000
						// at UP_INIT and 1000 at FINISH as phases complete.
						mSpeedGauge.startOverallProgressAnimation(60000);
						mSpeedGauge.setValues(0, 0, 0);
						mSpeedGauge.setPhase(BubbleSpeedGauge.Mode.Connecting, 500);

						// A new entry for each run, so values from an earlier test are not carried
						// into this one.
						mSpeedtestDataEntry = new SpeedtestDbEntry();
						mSpeedtestDataEntry.timestamp = System
								.currentTimeMillis();

						AppSettings settings = new AppSettings(mActivity);
						// The name and the three tariff answers from AppSettings are handed to the
						// manager as strings; the empty-string concatenation converts each setting
						// whatever its type.
						mSpeedtestManager.setSpeedtestName("Connect_Speedtest");
						mSpeedtestManager.addAnswer(""
								+ settings.getTariffType());
						mSpeedtestManager.addAnswer(""
								+ settings.getTariffVolume());
						mSpeedtestManager.addAnswer(""
								+ settings.getTariffMaxSpeed());

						setConnectivity();
					} else {
						Toast.makeText(
								getActivity(),
								getActivity()
										.getString(
												R.string.speedtest_error_no_data_connection),
								Toast.LENGTH_SHORT).show();
					}
				}
				// Runs after either branch, so the drawer and menu follow isRunning whether the
				// test started, was cancelled or could not start.
				togglePreventFromClosing();
			}
		});

		return view;
	}

	private void setConnectivity() {
		// Compares enum names as strings, and a type matching no branch leaves the gauge label
		// unchanged; Mobile shows the network type, Wi-Fi shows the SSID, and WiMAX is drawn as
		// Mobile with a fixed "WiMAX" label.
		RadioInfo info = mRadioController.getRadioInfoForDefaultDataSim();
		String connectionType = info.ConnectionType.toString();

		if (connectionType.equals(ConnectionTypes.Bluetooth.toString())) {
			mSpeedGauge.setConnectionType(BubbleSpeedGauge.ConnectionType.Bluetooth, null);
		} else if (connectionType.equals(ConnectionTypes.Ethernet.toString())) {
			mSpeedGauge.setConnectionType(BubbleSpeedGauge.ConnectionType.Ethernet, null);
		} else if (connectionType.equals(ConnectionTypes.Mobile.toString())) {
			mSpeedGauge.setConnectionType(BubbleSpeedGauge.ConnectionType.Mobile,
					info.NetworkType.toString());
		} else if (connectionType.equals(ConnectionTypes.Unknown.toString())) {
			mSpeedGauge.setConnectionType(BubbleSpeedGauge.ConnectionType.Unknown, null);
		} else if (connectionType.equals(ConnectionTypes.WiFi.toString())) {
			mSpeedGauge.setConnectionType(BubbleSpeedGauge.ConnectionType.Wifi,
					mWifiController.getWifiInfo().WifiSSID);
		} else if (connectionType.equals(ConnectionTypes.WiMAX.toString())) {
			mSpeedGauge.setConnectionType(BubbleSpeedGauge.ConnectionType.Mobile, "WiMAX");
		}
	}

	@Override
	public void onTestStatusChanged(final SpeedtestStatus status) {
		// Listener calls may arrive off the UI thread, so every gauge and entry update is posted
		// to it; statuses not handled below still end in togglePreventFromClosing.
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (status == SpeedtestStatus.PING_INIT) {

					// Update ui
					mSpeedGauge.setPhase(BubbleSpeedGauge.Mode.Ping, 5000);

				} else if (status == SpeedtestStatus.DOWN_INIT) {
					// The median round-trip time becomes the ping value; reaching this phase also
					// marks the run as having at least one result.
					mSpeedtestDataEntry.ping = mSpeedtestManager
							.getResult().LatencyTest.RttMed;

					// Update ui
					mSpeedGauge.setValues(mSpeedtestDataEntry.download,
							mSpeedtestDataEntry.upload, mSpeedtestDataEntry.ping);
					mSpeedGauge.updateOverallProgressAnimation(40000);
					mSpeedGauge.setPhase(BubbleSpeedGauge.Mode.Download, 30000);
					hasAtLeastOneResult = true;

				} else if (status == SpeedtestStatus.UP_INIT) {
					// The median download value is divided by 1000 and rounded, so 12345 becomes
					// 12.345 and is stored as 12; upload uses the same conversion at FINISH.
					mSpeedtestDataEntry.download = (int) Math.round(mSpeedtestManager
							.getResult().DownloadTest.MedValue / 1000D);

					// Update ui
					mSpeedGauge.setValues(mSpeedtestDataEntry.download,
							mSpeedtestDataEntry.upload, mSpeedtestDataEntry.ping);
					mSpeedGauge.updateOverallProgressAnimation(30000);
					mSpeedGauge.setPhase(BubbleSpeedGauge.Mode.ConnectingUpload, 10000);

				} else if (status == SpeedtestStatus.UP_RUN) {

					// Update ui
					mSpeedGauge.setPhase(BubbleSpeedGauge.Mode.Upload, 25000);

				} else if (status == SpeedtestStatus.FINISH) {
					mSpeedGauge.updateOverallProgressAnimation(1000);
					mSpeedGauge.setPhase(BubbleSpeedGauge.Mode.Finished, 1000);

					// Upload must be stored before finishSpeedtest, which uses it for both the
					// database row and the final gauge values.
					mSpeedtestDataEntry.upload = (int) Math.round(mSpeedtestManager
							.getResult().UploadTest.MedValue / 1000D);

					isRunning = false;

					finishSpeedtest();

				} else if (status == SpeedtestStatus.ABORTED) {
					// A cancelled run clears the gauge and is not written to the database.
					mSpeedGauge.setPhase(BubbleSpeedGauge.Mode.Abort, 1000);
					mSpeedGauge.setValues(0, 0, 0);

					// Update button
					mButtonStart
							.setText(R.string.speedtest_start_test);

					isRunning = false;

				} else if (status == SpeedtestStatus.ERROR) {
					// With a ping already stored, the partial run is saved and shown like a
					// completed one; without it the user sees a timeout toast, the gauge is
					// cleared, and the entry is still written.
					if (hasAtLeastOneResult) {
						mSpeedGauge.setPhase(BubbleSpeedGauge.Mode.Finished, 1000);

						isRunning = false;

						finishSpeedtest();

					} else {
						Toast.makeText(
								getActivity(),
								getActivity().getString(
										R.string.speedtest_error_server_timeout),
								Toast.LENGTH_SHORT).show();

						mSpeedGauge.setPhase(BubbleSpeedGauge.Mode.Abort, 1000);
						mSpeedGauge.setValues(0, 0, 0);

						// Update button
						mButtonStart
								.setText(R.string.speedtest_start_test);

						writeResultToDb();

						isRunning = false;
					}

				}

				togglePreventFromClosing();
			}

			// Shared end path for FINISH and for an ERROR after partial results: saves the entry,
			// shows its final values and relabels the button for a restart.
			private void finishSpeedtest() {
				
				writeResultToDb();

				mSpeedGauge.setValues(mSpeedtestDataEntry.download,
						mSpeedtestDataEntry.upload, mSpeedtestDataEntry.ping);

				// Update button
				mButtonStart.setText(R.string.speedtest_restart_test);

				isRunning = false;
			}

		});
	}

	/**
	 * Copies network details from the manager's result into the entry, then inserts it. Location
	 * falls back in order from the download-end position to the latency-end position to the test
	 * start, and a position counts as missing only when latitude and longitude are both exactly 0.
	 */
	private void writeResultToDb() {
		SpeedtestResult result = mSpeedtestManager.getResult();
		mSpeedtestDataEntry.connectionType = result.RadioInfoOnStart.ConnectionType
				.toString();
		mSpeedtestDataEntry.operator = result.DeviceInfo.SimOperatorName;
		mSpeedtestDataEntry.wifiSSID = result.WifiInfoOnStart.WifiSSID;
		mSpeedtestDataEntry.rat = result.RadioInfoOnStart.NetworkType
				.toString();
		mSpeedtestDataEntry.latitude = result.DownloadTest.LocationInfoOnEnd.LocationLatitude;
		mSpeedtestDataEntry.longitude = result.DownloadTest.LocationInfoOnEnd.LocationLongitude;
		if (result.DownloadTest.LocationInfoOnEnd.LocationLatitude == 0
				&& result.DownloadTest.LocationInfoOnEnd.LocationLongitude == 0) {
			mSpeedtestDataEntry.latitude = result.LatencyTest.LocationInfoOnEnd.LocationLatitude;
			mSpeedtestDataEntry.longitude = result.LatencyTest.LocationInfoOnEnd.LocationLongitude;
			if (result.LatencyTest.LocationInfoOnEnd.LocationLatitude == 0
					&& result.LatencyTest.LocationInfoOnEnd.LocationLongitude == 0) {
				mSpeedtestDataEntry.latitude = result.LocationInfoOnStart.LocationLatitude;
				mSpeedtestDataEntry.longitude = result.LocationInfoOnStart.LocationLongitude;
			}
		}

		// Write to database
		new DatabaseHelper(getActivity())
				.insertIntoSpeedtest(mSpeedtestDataEntry);
	}

	/**
	 * Called after every state change; it redraws the options menu and disables the MainActivity
	 * drawer while a test runs, so the user cannot navigate away mid-test.
	 */
	private void togglePreventFromClosing() {
		mActivity.invalidateOptionsMenu();
		((MainActivity) mActivity).setDrawerEnabled(!isRunning);
	}

	@Override
	public void onTransferProgress(float progress, final long speed) {
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// Progress events that arrive after a finish, cancel or error are dropped so they
				// cannot redraw the gauge.
				if (!isRunning) {
					return;
				}

				mSpeedGauge.addSpeed((int) speed);
			}
		});
	}

	@Override
	public void onPingProgress(float progress, final int ping) {
		mActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (!isRunning) {
					return;
				}

				// During the latency phase only the ping figure is shown; download and upload are
				// shown as 0.
				mSpeedGauge.setValues(0, 0, ping);
			}
		});
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Removes items added elsewhere so that only the speedtest menu is shown.
		menu.clear();
		inflater.inflate(R.menu.speedtest, menu);

		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// While a test runs, every menu selection is consumed and ignored.
		if (isRunning) {
			return true;
		}

		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_history:
			((MainActivity) mActivity).callHistoryFragment();
			return true;
		case R.id.action_performance:
			// The performance item is forwarded to the activity's own handler.
			mActivity.onOptionsItemSelected(item);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		// Stop radio and wifi info controllers
		mWifiController.stopListening();
		mRadioController.stopListening();

		// Kill any running speedtest
		if (isRunning) {
			// Cancels a test that is still running so that it does not outlive the fragment.
			mSpeedtestManager.cancelSpeedtest();
		}
	}

	/* Not used */
	@Override
	public void onDownloadTestResult(DownloadTestResult results) {
	}

	@Override
	public void onLatencyTestResult(LatencyTestResult results) {
	}

	@Override
	public void onUploadTestResult(UploadTestResult results) {
	}
}
