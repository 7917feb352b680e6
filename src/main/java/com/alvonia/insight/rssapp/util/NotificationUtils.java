package com.alvonia.insight.rssapp.util;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.alvonia.insight.rssapp.R;

public class NotificationUtils {
	
	public static final int NOTIFICATION_ID_INFO = 555;
	
	/**
	 * Channel settings belong to this ID. Creating the channel again with the same ID keeps the
	 * existing channel and its user settings.
	 */
	private static final String NOTIFICATION_CHANNEL_ID = "uget_info_1";
	private static final String NOTIFICATION_CHANNEL_NAME = "Information";
	
	/**
	 * Adds a new notification with the given parameters.
	 * 
	 * @param context
	 * 		The context.
	 * @param cls
	 * 		The class of the activity, which is started, when the notification is clicked.
	 * @param extras
	 * 		The extra data, which is added to the intent.
	 * @param notificationId
	 * 		The ID of the notification.
	 * @param resTitle
	 * 		The resource of the title of the notification.
	 * @param resText
	 * 		The resource of the text/content of the notification.
	 */
	public static void addNotification(final Context context, final Class<?> cls, final Bundle extras, final int notificationId, 
									final int resTitle, final int resText) {
		// Resource IDs are resolved here, so both overloads build the same notification.
		addNotification(context, cls, extras, notificationId, context.getString(resTitle), context.getString(resText));
	}

	/**
	 * Adds a new notification with the given parameters.
	 * 
	 * @param context
	 * 		The context.
	 * @param cls
	 * 		The class of the activity, which is started, when the notification is clicked.
	 * @param extras
	 * 		The extra data, which is added to the intent.
	 * @param notificationId
	 * 		The ID of the notification.
	 * @param title
	 * 		The title of the notification.
	 * @param text
	 * 		The text/content of the notification.
	 */
	public static void addNotification(final Context context, final Class<?> cls, final Bundle extras, final int notificationId, 
									final String title, final String text) {
		// Hole die erforderlichen Bibliotheksklassen
		NotificationCompat.Builder builder;
		// From Android O on, a notification without a channel is not shown, so the channel is
		// created before every build.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationUtils.createNotificationChannel(context, NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME);
			builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
		} else {
			builder = new NotificationCompat.Builder(context);
		}
		
		// Setze Titel, Text und kleines Symbol
		builder.setContentTitle(title)
			.setContentText(text)
			.setSmallIcon(R.drawable.ic_notification)
			.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
		
		// Setze die Hintergrundfarbe
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// Notification colour is only applied from Lollipop on.
			builder.setColor(context.getResources().getColor(R.color.colorAccent));
		}
		
		// Erstelle einen Intent für die gewünschte App-Klasse
		final Intent intent = new Intent(context, cls);
		
		// NEW_TASK is needed when the context is not an activity. The started activity is kept out
		// of the recents list.
		intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
				| Intent.FLAG_ACTIVITY_NEW_TASK);
		
		// Setze die übergebenen Extras
		if (extras != null) {
			intent.putExtras(extras);
		}

		// Setze den Intent.
		builder.setContentIntent(PendingIntent.getActivity(context, notificationId, intent, PendingIntent.FLAG_CANCEL_CURRENT));
		
		// Holen des NotificationManagers
		final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Plane die Notification ein.
		if (manager != null) {
			// Reusing an ID replaces that notification. The content intent above uses the ID as
			// request code with FLAG_CANCEL_CURRENT, so the previous PendingIntent for the same ID
			// is cancelled too.
			manager.notify(notificationId, builder.build());
		}
	}
	
	/**
	 * Removes the notification with the given ID.
	 * 
	 * @param context
	 * 		The context.
	 * @param notificationId
	 * 		The ID of the notification.
	 */
	public static void removeNotification(final Context context, final int notificationId) {
		// Holen des NotificationManagers
		final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null) {
			// Cancelling an ID that is not shown has no effect.
			manager.cancel(notificationId);
		}
	}
	
	/**
	 * Returns the ID of the channel the app's notifications use, creating the channel first where
	 * Android needs one.
	 */
	public static String getNotificationChannel(final Context context) {
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationUtils.createNotificationChannel(context, NOTIFICATION_CHANNEL_ID, NOTIFICATION_CHANNEL_NAME);
		}
		return NOTIFICATION_CHANNEL_ID;
	}

	// Erzeugt einen NotificationChannel fuer die Notifications
	@RequiresApi(api = Build.VERSION_CODES.O)
	private static void createNotificationChannel(final Context context, final String id, final String name) {
		// Uses default importance and no notification light.
		final NotificationChannel channel = new NotificationChannel(id, name, NotificationManager.IMPORTANCE_DEFAULT);
		channel.enableLights(false);
		
		final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (manager != null) {
			manager.createNotificationChannel(channel);
		}
	}
}
