package com.alvonia.insight.rssapp.receiver;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.alvonia.insight.rssapp.AppSettings;
import com.alvonia.insight.rssapp.data.PerformanceDataProvider;

/**
 * Handles notification broadcasts, i.e. starting, stopping or switching
 * notifications
 */
public class NotificationBroadcastHandler {
	
	/**
	 * These type values are also used as the notification IDs in NotificationBroadcastReceiver, so
	 * they must stay distinct. Changing one changes which posted notification a new one replaces.
	 */
	final static int RECEIVER_PERFORMANCE_TYPE = 100;
	final static int RECEIVER_APP_USAGE_TYPE = 200;
	final static int RECEIVER_PERFORMANCE_NEW_HISTORY_ITEM = 300;

	/**
	 * Holds at most one receiver, either the performance or the app usage one. The history
	 * receiver is kept separately so both can listen for screen-on at the same time.
	 */
	private static NotificationBroadcastReceiver receiver;
	private static NotificationBroadcastReceiver historyReceiver;
	
	/**
	 * The field is cleared even when nothing was registered, so the next registerReceiver call
	 * creates a fresh instance of the requested type.
	 */
	static void unregisterReceiver(Context context) {
		if (receiver != null) {
			context.getApplicationContext().unregisterReceiver(receiver);
		}
		receiver = null;
	}
	
	public static void unregisterAppUsageReceiver(Context context) {
		if (receiver != null && receiver.getReceiverType() == RECEIVER_APP_USAGE_TYPE) {
			unregisterReceiver(context);
		}
	}
	
	/**
	 * Unregister the performance receiver and check which receiver is needed next
	 */
	public static void unregisterPerformanceReceiver(Context context) {
		if (receiver != null && receiver.getReceiverType() == RECEIVER_PERFORMANCE_TYPE) {
			unregisterReceiver(context);
		}
		// The caller has already set performance as initialized, so this check moves on to the app
		// usage step instead of registering performance again.
		checkAndRegisterReceiver(context);
	}
	
	/**
	 * Unregister the performance history receiver 
	 */
	public static void unregisterPerformanceHistoryReceiver(Context context) {
		if (historyReceiver != null && historyReceiver.getReceiverType() == RECEIVER_PERFORMANCE_NEW_HISTORY_ITEM) {
			context.getApplicationContext().unregisterReceiver(historyReceiver);
		}
		historyReceiver = null;
	}
	
	/**
	 * Register the performance history receiver
	 */
	public static void registerPerformanceHistoryReceiver(Context context) {
		
		if (historyReceiver == null) {
			historyReceiver = new NotificationBroadcastReceiver(RECEIVER_PERFORMANCE_NEW_HISTORY_ITEM);
		}
		// The last-Sunday time is set before registering, so the receiver's first seven-day
		// comparison has a base time.
		setPerformanceHistoryNotificationTime(context);
		context.getApplicationContext().registerReceiver(historyReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
	}
	
	/**
	 * Checks whether the app usage receiver needs to be registered or not
	 */
	public static void checkAndRegisterReceiver(final Context context) {
		AppSettings settings = new AppSettings(context);
		
		// The performance notification comes first, the app usage notification afterwards
		if (!settings.getPerformanceInitialized()) {
			// The timer is set before registering, so the receiver never compares against an unset
			// time in the normal flow.
			checkAndSetTimer(settings);
			registerReceiver(RECEIVER_PERFORMANCE_TYPE, context, new IntentFilter(
					Intent.ACTION_SCREEN_ON));
		} else if (!settings.getPerformanceAppUsageEnabled()
				&& !settings.getPerformanceAppUsageWelcomeDialogShown()) {
			checkAndSetTimer(settings);
			registerReceiver(RECEIVER_APP_USAGE_TYPE, context, new IntentFilter(
					Intent.ACTION_SCREEN_ON));
		} 
		
		// Register the history receiver if enabled and not yet registered
		if (settings.getPerformanceHistoryEnabled() && historyReceiver == null) {
			registerPerformanceHistoryReceiver(context);
		}
	}
	
	/**
	 * Registers the notification receiver IF it does not already exist
	 */
	private static void registerReceiver(int receiverType, Context context, IntentFilter filter) {
		// An existing receiver keeps the type it was created with. receiverType only takes effect
		// when no receiver exists.
		if (receiver == null) {
			receiver = new NotificationBroadcastReceiver(receiverType);
		}
		context.getApplicationContext().registerReceiver(receiver, filter);
	}
	
	
	/**
	 * Starts the timer if it is not running yet
	 */
	private static void checkAndSetTimer(AppSettings settings) {
		// Zero or less means no timer is running. An already running timer keeps its start time,
		// so re-registering after a reboot does not restart the three days.
		if (settings.getNotificationInitializerTime() <= 0) {
			settings.setNotificationInitializerTime(System.currentTimeMillis());
		}
	}
	
	/**
	 * Instantiates the data provider and sets a new last week time
	 */
	private static void setPerformanceHistoryNotificationTime(Context context) {
		PerformanceDataProvider dataProvider = new PerformanceDataProvider();
		dataProvider.setLastSunday(context);
	}
}
