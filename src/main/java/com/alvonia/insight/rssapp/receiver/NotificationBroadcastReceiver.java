package com.alvonia.insight.rssapp.receiver;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.content.res.ResourcesCompat;

import com.alvonia.insight.InsightCore;
import com.alvonia.insight.rssapp.AppConstants;
import com.alvonia.insight.rssapp.AppSettings;
import com.alvonia.insight.rssapp.R;
import com.alvonia.insight.rssapp.data.PerformanceDataProvider;
import com.alvonia.insight.rssapp.gui.MainActivity;
import com.alvonia.insight.rssapp.util.NotificationUtils;

/**
 * Broadcast receiver for handling notifications
 */
public class NotificationBroadcastReceiver extends BroadcastReceiver {
	

	/**
	 * -1 matches no handled type, so a screen-on broadcast then does nothing.
	 */
	private int receiverType = -1;
	
	/**
	 * 3 days * 24 h * 3600 s * 1000 ms = 259200000.
	 */
	private static final long TOTAL_APP_USAGE_TIME = 259200000; // 3 days in ms

	/**
	 * 7 days * 24 h * 3600 s * 1000 ms = 604800000.
	 */
	private static final long TOTAL_PERFORMANCE_HISTORY_TIME = 604800000; // 7 days in ms
	private static final long TOTAL_PERFORMANCE_TIME = 259200000; // 3 days in ms
	
	/**
	 * Used by the system for the boot broadcast declared in the manifest.
	 */
	public NotificationBroadcastReceiver() {
	}

	public NotificationBroadcastReceiver(int type) {
		receiverType = type;
	}
	
	public void onReceive(Context context, Intent intent) {
		// Receivers registered at run time do not survive the process. On boot they are rebuilt
		// from the stored settings.
		if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			
			AppSettings settings = new AppSettings(context);
			
			// Once the time has passed, generate a notification to highlight the performance mode
			if (receiverType == NotificationBroadcastHandler.RECEIVER_PERFORMANCE_TYPE) {
				// An initializer time of 0 would make the difference exceed three days at once and
				// fire immediately. The handler sets the time before registering.
				if (System.currentTimeMillis() - settings.getNotificationInitializerTime() > TOTAL_PERFORMANCE_TIME) {
					// Reset the timer
					settings.setNotificationInitializerTime(0L);
					// Mark the first start up as passed
					settings.setPerformanceInitialized(true);
					
					// The big message of the notification needs to call the user's attention to performance mode
					Intent notificationIntent = new Intent(context, MainActivity.class);
					// Passes a menu button ID under this key. The key must match the one
					// MainActivity reads.
					notificationIntent.putExtra(AppConstants.NOTIFICATION_MAIN_SWITCH_KEY, R.id.buttonMenuPerformance);
					generateNotification(context.getString(R.string.app_name),
							 context.getString(R.string.app_usage_welcome_title), 
							 context.getString(R.string.notification_performance_big_msg),
							 notificationIntent, context);
			
					// This must follow setPerformanceInitialized(true); otherwise the handler
					// would register the performance receiver again instead of the app usage one.
					NotificationBroadcastHandler.unregisterPerformanceReceiver(context);
				} 
			}
			else if (receiverType == NotificationBroadcastHandler.RECEIVER_APP_USAGE_TYPE) {
				// The welcome flag set below keeps the handler from registering this receiver
				// again.
				if (System.currentTimeMillis() - settings.getNotificationInitializerTime() > TOTAL_APP_USAGE_TIME) {
					
					// Reset the timer
					settings.setNotificationInitializerTime(0L);
					// Mark that the notification has been shown
					settings.setPerformanceAppUsageWelcomeDialogShown(true);

					// The big message of the notification needs to call the user's attention to the settings
					Intent notificationIntent = new Intent(context, MainActivity.class);
					notificationIntent.putExtra(AppConstants.NOTIFICATION_MAIN_SWITCH_KEY, R.id.buttonMenuSettings);
					generateNotification(context.getString(R.string.app_name),
							 context.getString(R.string.app_usage_welcome_title), 
							 "Neues Feature. " + context.getString(R.string.app_usage_welcome_message),
							 notificationIntent, context);
				
					// Turn off the receiver
					NotificationBroadcastHandler.unregisterReceiver(context);
				}
			}
			// Check the time to see if we need to generate the weekly notification
			// We do not need to set the time first as it's been set in the broadcast handler before the first registration
			else if (receiverType == NotificationBroadcastHandler.RECEIVER_PERFORMANCE_NEW_HISTORY_ITEM) {
			
				// Generate notification if we have new data in the last week measured from last Sunday AND if the last performance notification was more than one week ago
				if (System.currentTimeMillis() - settings.getPerformanceHistoryLastTime() > TOTAL_PERFORMANCE_HISTORY_TIME) {
					
					// The last-Sunday time is rolled forward whether or not a notification is
					// shown, so the next check happens at the earliest a week later.
					PerformanceDataProvider dataProvider = new PerformanceDataProvider(InsightCore.getStatsDatabase());
					if (dataProvider.isLastWeekDataCollected()) {
						Intent notificationIntent = new Intent(context, MainActivity.class);
						notificationIntent.putExtra(AppConstants.NOTIFICATION_MAIN_SWITCH_KEY, R.id.buttonMenuPerformanceHistory);
						generateNotification(context.getString(R.string.app_name), 
							 context.getString(R.string.notification_performance_history_small_msg),
							 context.getString(R.string.notification_performance_history_big_msg),
							  notificationIntent, context);
					}
								
					// Roll the notification time over to the last Sunday
					dataProvider.setLastSunday(context);

				}
			}
		} else if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {
			// Register at boot time
			NotificationBroadcastHandler.checkAndRegisterReceiver(context);
		}
	}
	
	/**
	 * Generates a notification on the user's phone
	 */
	private void generateNotification(String title, String summary, String message, Intent intent, Context context) {
		
		// Each type has its own request code, so a notification still shown keeps its own extras.
		PendingIntent pendingIntent = PendingIntent.getActivity(
				context, 
				receiverType, 
				intent, 
				PendingIntent.FLAG_UPDATE_CURRENT
			);
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationUtils.getNotificationChannel(context))
		.setSmallIcon(R.drawable.ic_notification)
		.setContentTitle(title)
		.setContentText(summary)
		.setAutoCancel(true)
		.setContentIntent(pendingIntent)
		.setStyle(new NotificationCompat.BigTextStyle().bigText(message))
		.setColor(ResourcesCompat.getColor(context.getResources() , R.color.dialog_header, null));
		
		// Make the notification type refer to the receiver type to avoid confusion
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(receiverType, builder.build());
	}
	
	public int getReceiverType() {
		return receiverType;
	}
	
}
