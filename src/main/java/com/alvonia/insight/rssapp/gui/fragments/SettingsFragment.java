/*
 * Shows and edits the app's settings: three tariff choices stored in AppSettings as small integer
 * indexes, switches for passive monitoring, app usage, performance history and background tests,
 * and a command that empties the offline rss cache. onCreateView builds index-to-label lists and
 * wires every view to onClick, and onResume calls loadSettings to copy the stored values into the
 * views. onClick either opens a dialog, whose OK button stores the chosen index and calls
 * loadSettings again, or persists a switch and runs its side effects. Turning on app usage may
 * open the system usage-access screen and set mAppUsagePermissionChanged, which onResume consumes
 * when the user returns.
 */
package com.alvonia.insight.rssapp.gui.fragments;

import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.alvonia.insight.InsightCore;
import com.alvonia.insight.rssapp.AppSettings;
import com.alvonia.insight.rssapp.R;
import com.alvonia.insight.rssapp.TYPEFACE;
import com.alvonia.insight.rssapp.receiver.NotificationBroadcastHandler;
import com.alvonia.insight.rssapp.util.FileUtils;

import java.io.File;
import java.util.ArrayList;

public class SettingsFragment extends Fragment implements View.OnClickListener {
	
	private SwitchCompat mSwitchPerformance;
	private SwitchCompat mSwitchAppUsage;
	private ImageView mImageViewSettingsPerformanceWarning;
	private ImageView mImageViewSettingsAppUsageWarning;
	private AppSettings mAppSettings;
	/**
	 * Set just before the usage-access settings screen is launched; onResume reads it once,
	 * reinitializes the foreground app detector and clears it.
	 */
	private boolean mAppUsagePermissionChanged;
	
	private SwitchCompat mSwitchPerformanceHistory;
	private SwitchCompat mSwitchBackgroundTests;

	private TextView mTextViewTariffType;
	private TextView mTextViewTariffMaxSpeed;
	private TextView mTextViewTariffVolume;
	
	/**
	 * Position 0 of each list is an empty placeholder so a stored tariff index can be used
	 * directly as a list position; loadSettings shows the "please choose" text for index 0 instead
	 * of this entry.
	 */
	private ArrayList<String> mItemsTariffMaxSpeed;
	private ArrayList<String> mItemsTariffType;
	private ArrayList<String> mItemsTariffVolume;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// A new AppSettings is created on each view creation; every read and write in this
		// fragment goes through it.
		mAppSettings = new AppSettings(getActivity());

		// Positions must match the integers the dialogs store, e.g. setTariffMaxSpeed(3) makes
		// loadSettings show "10 - 50 Mbps", the entry at position 3.
		mItemsTariffMaxSpeed = new ArrayList<String>();
		mItemsTariffMaxSpeed.add("");
		mItemsTariffMaxSpeed.add("1 - 5 Mbps");
		mItemsTariffMaxSpeed.add("5 - 10 Mbps");
		mItemsTariffMaxSpeed.add("10 - 50 Mbps");
		mItemsTariffMaxSpeed.add("50 - 100 Mbps");
		mItemsTariffMaxSpeed.add("100+ Mbps");

		mItemsTariffType = new ArrayList<String>();
		mItemsTariffType.add("");
		mItemsTariffType.add(getString(R.string.settings_contractType_prepaid));
		mItemsTariffType.add(getString(R.string.settings_contractType_private));
		mItemsTariffType.add(getString(R.string.settings_contractType_business));

		mItemsTariffVolume = new ArrayList<String>();
		mItemsTariffVolume.add("");
		mItemsTariffVolume.add("<50 MB");
		mItemsTariffVolume.add("51 - 300 MB");
		mItemsTariffVolume.add("301 - 500 MB");
		mItemsTariffVolume.add("501 - 1500 MB");
		mItemsTariffVolume.add("1501 - 3000 MB");
		mItemsTariffVolume.add(">3000 MB");

		// attachToRoot is false because the Fragment attaches the returned view to the container
		// itself.
		View view = inflater.inflate(R.layout.fragment_settings, container, false);

		mTextViewTariffType = (TextView)view.findViewById(R.id.textViewSettingsContractType);
		mTextViewTariffType.setTypeface(TYPEFACE.RobotoLight(getActivity()));
		((TextView)view.findViewById(R.id.textViewSettingsContractTypeLabel)).setTypeface(TYPEFACE.RobotoLight(getActivity()));

		mTextViewTariffVolume = (TextView)view.findViewById(R.id.textViewSettingsContractVolume);
		mTextViewTariffVolume.setTypeface(TYPEFACE.RobotoLight(getActivity()));
		((TextView)view.findViewById(R.id.textViewSettingsVolumeLabel)).setTypeface(TYPEFACE.RobotoLight(getActivity()));
		
		mTextViewTariffMaxSpeed = (TextView)view.findViewById(R.id.textViewSettingsMaxSpeed);
		mTextViewTariffMaxSpeed.setTypeface(TYPEFACE.RobotoLight(getActivity()));
		((TextView)view.findViewById(R.id.textViewSettingsMaxSpeedLabel)).setTypeface(TYPEFACE.RobotoLight(getActivity()));
		((TextView)view.findViewById(R.id.textViewSettingsDeleteCacheLabel)).setTypeface(TYPEFACE.RobotoLight(getActivity()));
		
		// Switches use a click listener rather than a checked-change listener, so the setChecked
		// calls in loadSettings do not run the side effects in onClick; only real user taps do.
		mSwitchPerformance = (SwitchCompat)view.findViewById(R.id.switchSettingsPerformance);
		mSwitchPerformance.setOnClickListener(this);

		TextView textViewPerformanceLabel = ((TextView)view.findViewById(R.id.textViewSettingsPerformanceLabel));
		textViewPerformanceLabel.setTypeface(TYPEFACE.RobotoLight(getActivity()));
		TextView textViewPerformanceLabelDesc = ((TextView)view.findViewById(R.id.textViewSettingsPerformanceLabelDesc));
		textViewPerformanceLabelDesc.setTypeface(TYPEFACE.RobotoLight(getActivity()));

		mSwitchAppUsage = (SwitchCompat)view.findViewById(R.id.switchSettingsAppUsage);
		mSwitchAppUsage.setOnClickListener(this);

		mImageViewSettingsPerformanceWarning = ((ImageView)view.findViewById(R.id.imageViewSettingsPerformanceWarning));
		mImageViewSettingsAppUsageWarning = ((ImageView)view.findViewById(R.id.imageViewSettingsAppUsageWarning));
		TextView textViewAppUsageLabel = ((TextView)view.findViewById(R.id.textViewSettingsAppUsageLabel));
		textViewAppUsageLabel.setTypeface(TYPEFACE.RobotoLight(getActivity()));
		TextView textViewAppUsageLabelDesc = ((TextView)view.findViewById(R.id.textViewSettingsAppUsageLabelDesc));
		textViewAppUsageLabelDesc.setTypeface(TYPEFACE.RobotoLight(getActivity()));

		((LinearLayout)view.findViewById(R.id.layoutSettingsContractType)).setOnClickListener(this);
		((LinearLayout)view.findViewById(R.id.layoutSettingsVolume)).setOnClickListener(this);
		((LinearLayout)view.findViewById(R.id.layoutSettingsMaxSpeed)).setOnClickListener(this);
		((LinearLayout)view.findViewById(R.id.layoutSettingsDeleteCache)).setOnClickListener(this);

		// A resource flag can remove the whole app usage row from the screen.
		LinearLayout linearLayoutAppUsage = (LinearLayout)view.findViewById(R.id.linearLayoutAppUsage);
		if (!getResources().getBoolean(R.bool.performance_app_usage_enabled)) {
			linearLayoutAppUsage.setVisibility(View.GONE);
		}

		((TextView)view.findViewById(R.id.tv_settings_contract_group)).setTypeface(TYPEFACE.RobotoLight(getActivity()));
		((TextView)view.findViewById(R.id.tv_settings_connectivity_group)).setTypeface(TYPEFACE.RobotoLight(getActivity()));
		((TextView)view.findViewById(R.id.tv_settings_feed_group)).setTypeface(TYPEFACE.RobotoLight(getActivity()));

		TextView textViewPerformanceHistoryLabel = ((TextView)view.findViewById(R.id.textViewSettingsPerformanceHistoryLabel));
		textViewPerformanceHistoryLabel.setTypeface(TYPEFACE.RobotoLight(getActivity()));
		TextView textViewPerformanceHistoryLabelDesc = ((TextView)view.findViewById(R.id.textViewSettingsPerformanceHistoryLabelDesc));
		textViewPerformanceHistoryLabelDesc.setTypeface(TYPEFACE.RobotoLight(getActivity()));

		mSwitchPerformanceHistory = (SwitchCompat)view.findViewById(R.id.switchSettingsPerformanceHistory);
		mSwitchPerformanceHistory.setOnClickListener(this);

		TextView textViewSettingsBackgroundTestsLabel = ((TextView)view.findViewById(R.id.textViewSettingsBackgroundTestsLabel));
		textViewSettingsBackgroundTestsLabel.setTypeface(TYPEFACE.RobotoLight(getActivity()));
		TextView textViewSettingsBackgroundTestsLabelDesc = ((TextView)view.findViewById(R.id.textViewSettingsBackgroundTestsLabelDesc));
		textViewSettingsBackgroundTestsLabelDesc.setTypeface(TYPEFACE.RobotoLight(getActivity()));

		mSwitchBackgroundTests = (SwitchCompat)view.findViewById(R.id.switchSettingsBackgroundTests);
		mSwitchBackgroundTests.setOnClickListener(this);

		// The arrows blink only on the first creation with app usage enabled, because the visited
		// flag is stored as true right away; later creations take the else branch and hide both
		// arrows.
		if (getResources().getBoolean(R.bool.performance_app_usage_enabled) && !mAppSettings.getPerformanceAppUsageSettingsVisited()) {

			// Set the arrows blinking if they have never been opened before
			mAppSettings.setPerformanceAppUsageSettingsVisited(true);

			// The arrow icon is tinted with the primary colour, and the same drawable is set on
			// both warning views.
			Drawable d = getResources().getDrawable(R.drawable.ic_arrow);
			d.setColorFilter(getResources().getColor(R.color.colorPrimary), PorterDuff.Mode.SRC_IN);

			// Horizontal slide from -10% to +10% of the view's own width with no vertical
			// movement; with REVERSE and INFINITE repeats it swings back and forth every 600 ms
			// until clearAnimation is called in onClick.
			Animation animation = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, -0.1f, Animation.RELATIVE_TO_SELF, 0.1f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f
			);
			animation.setDuration(600);
			animation.setInterpolator(new AccelerateDecelerateInterpolator());
			animation.setRepeatCount(Animation.INFINITE);
			animation.setRepeatMode(Animation.REVERSE);
			
			// Passive monitoring
			if (!mAppSettings.getPassiveMonitoringEnabled()) {
				mImageViewSettingsPerformanceWarning.startAnimation(animation);
				mImageViewSettingsPerformanceWarning.setImageDrawable(d);
			} else {
				// No arrow is needed when passive monitoring is already on.
				mImageViewSettingsPerformanceWarning.setVisibility(View.GONE);
			}
			
			// App usage 
			if (!mAppSettings.getPerformanceAppUsageEnabled()) {
				mImageViewSettingsAppUsageWarning.startAnimation(animation);
				mImageViewSettingsAppUsageWarning.setImageDrawable(d);
			} else {
				mImageViewSettingsAppUsageWarning.setVisibility(View.GONE);
			}
			
		} else {
			
			mImageViewSettingsPerformanceWarning.setVisibility(View.GONE);
			mImageViewSettingsAppUsageWarning.setVisibility(View.GONE);
			
		}
		
		// Usage access settings exist only from API 21, so below that the switch and its labels
		// are hidden; checkAppUsageStatsPermission likewise reports true there.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			mSwitchAppUsage.setVisibility(View.GONE);
			textViewAppUsageLabel.setVisibility(View.GONE);
			textViewAppUsageLabelDesc.setVisibility(View.GONE);
		}
		
		return view;
	}

	@Override
	public void onClick(View view) {
		// Routes taps from the four layout rows and the four switches registered in onCreateView.
		switch(view.getId()) {
		case R.id.layoutSettingsContractType:
			showTariffTypeDialog();
			break;
		case R.id.layoutSettingsVolume:
			showTariffVolumeDialog();
			break;
		case R.id.layoutSettingsMaxSpeed:
			showTariffMaxSpeedDialog();
			break;
		case R.id.layoutSettingsDeleteCache:
			showRssDeleteDialog();
			break;
		case R.id.switchSettingsPerformance:
			
			// By the time onClick runs, the tap has already toggled the switch, so isChecked is
			// the new state and is stored first.
			mAppSettings.setPassiveMonitoringEnabled(mSwitchPerformance.isChecked());
			
			if (!mSwitchPerformance.isChecked()) {
				
				// Switching off wipes all collected stats and clears the initialized flag;
				// switching on only stops and hides the warning arrow.
				InsightCore.getStatsDatabase().wipeAllData();
				mAppSettings.setPerformanceInitialized(false);
				
			} else {
				
				mImageViewSettingsPerformanceWarning.clearAnimation();
				mImageViewSettingsPerformanceWarning.setVisibility(View.GONE);
				
			}
			
			break;
		case R.id.switchSettingsAppUsage:
			// Switching off only stores false; the permission, receiver and data steps below run
			// only when switching on.
			mAppSettings.setPerformanceAppUsageEnabled(mSwitchAppUsage.isChecked());
			
			if (mSwitchAppUsage.isChecked()) {
				
				mImageViewSettingsAppUsageWarning.clearAnimation();
				mImageViewSettingsAppUsageWarning.setVisibility(View.GONE);

				// Enabling here also marks the welcome dialog as shown, unregisters the app usage
				// receiver and runs wipeAusFrequency on the stats database before checking the
				// permission.
				mAppSettings.setPerformanceAppUsageWelcomeDialogShown(true);

				NotificationBroadcastHandler.unregisterAppUsageReceiver(getContext());

				InsightCore.getStatsDatabase().wipeAusFrequency();

				// If usage access is not granted, the system settings screen is opened; on failure
				// startAppUsagePermissionIntent turns the switch and setting back off.
				if (!checkAppUsageStatsPermission()) {
					
					startAppUsagePermissionIntent();
					
				}
				
			}
			
			break;
		case R.id.switchSettingsPerformanceHistory:

			// The history receiver is registered or unregistered to match the new switch state.
			mAppSettings.setPerformanceHistoryEnabled(mSwitchPerformanceHistory.isChecked());
			if (mSwitchPerformanceHistory.isChecked()) {
				NotificationBroadcastHandler.registerPerformanceHistoryReceiver(getContext());
			} else {
				NotificationBroadcastHandler.unregisterPerformanceHistoryReceiver(getContext());
			}

			break;
		case R.id.switchSettingsBackgroundTests:

			// This state lives in InsightCore, not AppSettings, and loadSettings reads it back
			// from InsightCore.
			InsightCore.setBackgroundTestServiceEnabled(mSwitchBackgroundTests.isChecked());
			break;
		}
	}
	
	/**
	 * Asks for confirmation before emptying the offline rss cache. The dialog is not cancelable,
	 * so only its two buttons close it; Cancel does nothing else.
	 */
	private void showRssDeleteDialog() {
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_custom_settings_rss_delete);
		dialog.setCancelable(false);

		TextView textViewTitle = (TextView)dialog.findViewById(R.id.textViewTitle);
		textViewTitle.setTypeface(TYPEFACE.RobotoLight(getActivity()));

		TextView textViewContent = (TextView)dialog.findViewById(R.id.textViewContent);
		textViewContent.setTypeface(TYPEFACE.RobotoLight(getActivity()));

		Button buttonCancel = (Button)dialog.findViewById(R.id.buttonCancel);
		buttonCancel.setTypeface(TYPEFACE.RobotoLight(getActivity()));
		buttonCancel.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View view) {
				dialog.cancel();
			}
		});

		Button buttonOk = (Button)dialog.findViewById(R.id.buttonOk);
		buttonOk.setTypeface(TYPEFACE.RobotoLight(getActivity()));
		buttonOk.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View view) {
				dialog.cancel();
				// Deletes the files in "<filesDir>/rss", built from the app's absolute files
				// directory plus the path separator, then confirms with a short toast.
				FileUtils.deleteAllFilesInFolder(getActivity().getFilesDir().getAbsolutePath() + File.separator + "rss");
				Toast.makeText(getActivity(), getString(R.string.settings_delete_offline_cache_done), Toast.LENGTH_SHORT).show();
			}	
		});

		dialog.show();
	}
	
	/**
	 * Lets the user pick one of five speed ranges. The stored value preselects the matching radio
	 * button; a stored 0 or any other value outside 1 to 5 leaves all buttons unchecked. Cancel
	 * keeps the stored value.
	 */
	private void showTariffMaxSpeedDialog() {
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_custom_settings_tariff_maxspeed);
		dialog.setCancelable(false);

		TextView textViewTitle = (TextView)dialog.findViewById(R.id.textViewTitle);
		textViewTitle.setTypeface(TYPEFACE.RobotoLight(getActivity()));

		final RadioButton radioButton1 = (RadioButton)dialog.findViewById(R.id.radioButton1);
		radioButton1.setTypeface(TYPEFACE.RobotoLight(getActivity()));

		final RadioButton radioButton2 = (RadioButton)dialog.findViewById(R.id.radioButton2);
		radioButton2.setTypeface(TYPEFACE.RobotoLight(getActivity()));

		final RadioButton radioButton3 = (RadioButton)dialog.findViewById(R.id.radioButton3);
		radioButton3.setTypeface(TYPEFACE.RobotoLight(getActivity()));

		final RadioButton radioButton4 = (RadioButton)dialog.findViewById(R.id.radioButton4);
		radioButton4.setTypeface(TYPEFACE.RobotoLight(getActivity()));

		final RadioButton radioButton5 = (RadioButton)dialog.findViewById(R.id.radioButton5);
		radioButton5.setTypeface(TYPEFACE.RobotoLight(getActivity()));

		// Radio button n stands for index n, which is list position n in mItemsTariffMaxSpeed,
		// e.g. radioButton1 means "1 - 5 Mbps".
		switch (mAppSettings.getTariffMaxSpeed()){
		case 1:
			radioButton1.setChecked(true);
			break;
		case 2:
			radioButton2.setChecked(true);
			break;
		case 3:
			radioButton3.setChecked(true);
			break;
		case 4:
			radioButton4.setChecked(true);
			break;
		case 5:
			radioButton5.setChecked(true);
			break;
		}

		Button buttonCancel = (Button)dialog.findViewById(R.id.buttonCancel);
		buttonCancel.setText(R.string.generic_cancel);
		buttonCancel.setTypeface(TYPEFACE.RobotoLight(getActivity()));
		buttonCancel.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View view) {
				dialog.cancel();
			}
		});

		Button buttonOk = (Button)dialog.findViewById(R.id.buttonOk);
		buttonOk.setText(R.string.generic_accept);
		buttonOk.setTypeface(TYPEFACE.RobotoLight(getActivity()));
		buttonOk.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View view) {
				dialog.cancel();
				
				// The first checked button wins; if none is checked, nothing is stored and the old
				// value stays.
				if(radioButton1.isChecked()){
					mAppSettings.setTariffMaxSpeed(1);
				}
				else if(radioButton2.isChecked()){
					mAppSettings.setTariffMaxSpeed(2);
				}
				else if(radioButton3.isChecked()){
					mAppSettings.setTariffMaxSpeed(3);
				}
				else if(radioButton4.isChecked()){
					mAppSettings.setTariffMaxSpeed(4);
				}
				else if(radioButton5.isChecked()){
					mAppSettings.setTariffMaxSpeed(5);
				}
				
				// Refreshes the label row so it shows the new choice, since the dialog does not
				// pause the fragment and onResume will not run.
				loadSettings();
				
			}	
		});

		dialog.show();
	}
	
	/**
	 * Same flow as the speed dialog with three choices, whose indexes 1, 2 and 3 map to the
	 * prepaid, private and business strings in mItemsTariffType.
	 */
	private void showTariffTypeDialog() {
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_custom_settings_tariff_type);
		dialog.setCancelable(false);

		TextView textViewTitle = (TextView)dialog.findViewById(R.id.textViewTitle);
		textViewTitle.setTypeface(TYPEFACE.RobotoLight(getActivity()));

		final RadioButton radioButton1 = (RadioButton)dialog.findViewById(R.id.radioButton1);
		radioButton1.setTypeface(TYPEFACE.RobotoLight(getActivity()));

		final RadioButton radioButton2 = (RadioButton)dialog.findViewById(R.id.radioButton2);
		radioButton2.setTypeface(TYPEFACE.RobotoLight(getActivity()));

		final RadioButton radioButton3 = (RadioButton)dialog.findViewById(R.id.radioButton3);
		radioButton3.setTypeface(TYPEFACE.RobotoLight(getActivity()));
		
		// A stored 0 leaves no button checked, so pressing OK without a pick keeps the value at 0.
		switch (mAppSettings.getTariffType()){
		case 1:
			radioButton1.setChecked(true);
			break;
		case 2:
			radioButton2.setChecked(true);
			break;
		case 3:
			radioButton3.setChecked(true);
			break;
		}

		Button buttonCancel = (Button)dialog.findViewById(R.id.buttonCancel);
		buttonCancel.setText(R.string.generic_cancel);
		buttonCancel.setTypeface(TYPEFACE.RobotoLight(getActivity()));
		buttonCancel.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View view) {
				dialog.cancel();
			}
		});

		Button buttonOk = (Button)dialog.findViewById(R.id.buttonOk);
		buttonOk.setText(R.string.generic_accept);
		buttonOk.setTypeface(TYPEFACE.RobotoLight(getActivity()));
		buttonOk.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View view) {
				dialog.cancel();
				
				if(radioButton1.isChecked()){
					mAppSettings.setTariffType(1);
				}
				else if(radioButton2.isChecked()){
					mAppSettings.setTariffType(2);
				}
				else if(radioButton3.isChecked()){
					mAppSettings.setTariffType(3);
				}
				
				loadSettings();
				
			}	
		});

		dialog.show();
	}
	
	/**
	 * Same flow as the speed dialog with six volume ranges.
	 */
	private void showTariffVolumeDialog() {
		final Dialog dialog = new Dialog(getActivity());
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_custom_settings_tariff_volume);
		dialog.setCancelable(false);

		TextView textViewTitle = (TextView)dialog.findViewById(R.id.textViewTitle);
		textViewTitle.setTypeface(TYPEFACE.RobotoLight(getActivity()));

		final RadioButton radioButton1 = (RadioButton)dialog.findViewById(R.id.radioButton1);
		radioButton1.setTypeface(TYPEFACE.RobotoLight(getActivity()));

		final RadioButton radioButton2 = (RadioButton)dialog.findViewById(R.id.radioButton2);
		radioButton2.setTypeface(TYPEFACE.RobotoLight(getActivity()));

		final RadioButton radioButton3 = (RadioButton)dialog.findViewById(R.id.radioButton3);
		radioButton3.setTypeface(TYPEFACE.RobotoLight(getActivity()));

		final RadioButton radioButton4 = (RadioButton)dialog.findViewById(R.id.radioButton4);
		radioButton4.setTypeface(TYPEFACE.RobotoLight(getActivity()));

		final RadioButton radioButton5 = (RadioButton)dialog.findViewById(R.id.radioButton5);
		radioButton5.setTypeface(TYPEFACE.RobotoLight(getActivity()));

		final RadioButton radioButton6 = (RadioButton)dialog.findViewById(R.id.radioButton6);
		radioButton6.setTypeface(TYPEFACE.RobotoLight(getActivity()));
		
		// E.g. a stored 4 checks radioButton4, which loadSettings shows as "501 - 1500 MB".
		switch (mAppSettings.getTariffVolume()){
		case 1:
			radioButton1.setChecked(true);
			break;
		case 2:
			radioButton2.setChecked(true);
			break;
		case 3:
			radioButton3.setChecked(true);
			break;
		case 4:
			radioButton4.setChecked(true);
			break;
		case 5:
			radioButton5.setChecked(true);
			break;
		case 6:
			radioButton6.setChecked(true);
			break;
		}

		Button buttonCancel = (Button)dialog.findViewById(R.id.buttonCancel);
		buttonCancel.setText(R.string.generic_cancel);
		buttonCancel.setTypeface(TYPEFACE.RobotoLight(getActivity()));
		buttonCancel.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View view) {
				dialog.cancel();
			}
		});

		Button buttonOk = (Button)dialog.findViewById(R.id.buttonOk);
		buttonOk.setText(R.string.generic_accept);
		buttonOk.setTypeface(TYPEFACE.RobotoLight(getActivity()));
		buttonOk.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View view) {
				dialog.cancel();
				
				if(radioButton1.isChecked()){
					mAppSettings.setTariffVolume(1);
				}
				else if(radioButton2.isChecked()){
					mAppSettings.setTariffVolume(2);
				}
				else if(radioButton3.isChecked()){
					mAppSettings.setTariffVolume(3);
				}
				else if(radioButton4.isChecked()){
					mAppSettings.setTariffVolume(4);
				}
				else if(radioButton5.isChecked()){
					mAppSettings.setTariffVolume(5);
				}
				else if(radioButton6.isChecked()){
					mAppSettings.setTariffVolume(6);
				}
				
				loadSettings();
				
			}	
		});

		dialog.show();
	}
	
	/**
	 * Copies every stored setting into the views. A tariff index above the last list position
	 * falls back to 0 and shows the "please choose" text, e.g. mItemsTariffVolume has 7 entries,
	 * so a stored 7 is shown as "please choose" while 6 shows ">3000 MB".
	 */
	private void loadSettings() {
		int tariffTypeIndex = mAppSettings.getTariffType();
		if (tariffTypeIndex > mItemsTariffType.size() - 1) {
			tariffTypeIndex = 0;
		}
		mTextViewTariffType.setText(tariffTypeIndex == 0 ? getString(R.string.settings_please_choose) : mItemsTariffType.get(tariffTypeIndex));
		
		int tariffMaxSpeedIndex = mAppSettings.getTariffMaxSpeed();
		if (tariffMaxSpeedIndex > mItemsTariffMaxSpeed.size() - 1) {
			tariffMaxSpeedIndex = 0;
		}
		mTextViewTariffMaxSpeed.setText(tariffMaxSpeedIndex == 0 ? getString(R.string.settings_please_choose) : mItemsTariffMaxSpeed.get(tariffMaxSpeedIndex));
		
		int tariffVolumeIndex = mAppSettings.getTariffVolume();
		if (tariffVolumeIndex > mItemsTariffVolume.size() - 1) {
			tariffVolumeIndex = 0;
		}
		mTextViewTariffVolume.setText(tariffVolumeIndex == 0 ? getString(R.string.settings_please_choose) : mItemsTariffVolume.get(tariffVolumeIndex));

		// setChecked does not fire the switches' click listeners, so no data is wiped and no
		// receiver changes here.
		mSwitchPerformance.setChecked(mAppSettings.getPassiveMonitoringEnabled());
		mSwitchAppUsage.setChecked(mAppSettings.getPerformanceAppUsageEnabled());
		mSwitchPerformanceHistory.setChecked(mAppSettings.getPerformanceHistoryEnabled());
		mSwitchBackgroundTests.setChecked(InsightCore.getBackgroundTestServiceEnabled());
	}
	
	@Override
	public void onResume() {
		super.onResume();

		// Runs on each resume, so the switches reflect any change made outside this screen,
		// including the app usage value reverted after a failed settings launch.
		loadSettings();

		// The flag is set whenever the settings screen was opened, so the detector is
		// reinitialized once on return whether or not access was granted.
		if (mAppUsagePermissionChanged) {
			InsightCore.reInitializeForegroundAppDetector();
			mAppUsagePermissionChanged = false;
		}
	}
	
	/**
	 * Reads the usage-stats app-op for this app's uid and package; only MODE_ALLOWED counts as
	 * granted, so MODE_DEFAULT or MODE_IGNORED return false.
	 */
	private boolean checkAppUsageStatsPermission() {
		if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP) {
			return true;
	    }
		
		AppOpsManager appOps = (AppOpsManager) getContext().getApplicationContext()
		        .getSystemService(Context.APP_OPS_SERVICE);
		int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
		        android.os.Process.myUid(), getContext().getApplicationContext().getPackageName());

		return mode == AppOpsManager.MODE_ALLOWED;
	}
	
	private void startAppUsagePermissionIntent() {
	    try {
			// Set before startActivity so the return to this fragment can be detected in onResume.
			mAppUsagePermissionChanged = true;
	        Intent intent = new Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS);
	        // Opens the settings screen in its own task that is kept out of the recent apps list.
	        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK
	                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
	        startActivity(intent);
	    } catch (ActivityNotFoundException e) {
	        e.printStackTrace();
			mSwitchAppUsage.setChecked(false);
			mAppSettings.setPerformanceAppUsageEnabled(false);
	    }
	}
	
}
