/*
 * Tests under Robolectric that a screen-on broadcast makes the app post its reminder notifications
 * once their time has come, and not before. Each test stores timestamps in AppSettings, sends
 * ACTION_SCREEN_ON and drains the main looper so the broadcast is handled, then looks
 * notifications up by id in the shadow NotificationManager. Id 100 is the performance reminder and
 * 300 the weekly one. assertOpens checks the channel and where a tap on the notification leads.
 */
package com.alvonia.insight.rssapp.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.alvonia.insight.InsightCore;
import com.alvonia.insight.rssapp.AppSettings;
import com.alvonia.insight.rssapp.AppTest;
import com.alvonia.insight.rssapp.R;
import com.alvonia.insight.rssapp.gui.MainActivity;

import org.junit.Test;

import java.util.Calendar;

/** The reminders reach the user and lead to the screen they name. */
public class NotificationBroadcastReceiverTest extends AppTest {

    /**
     * Robolectric's shadow of this manager records every posted notification, so the tests can
     * fetch them by id.
     */
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

    private void screenOn() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        // The broadcast is queued on the main looper; without idling, the assertions would run
        // before any reminder could be posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void assertOpens(Notification notification, int buttonId) {
        assertEquals("uget_info_1", notification.getChannelId());
        // The shadow PendingIntent gives back the Intent it wraps, which is what a tap would
        // launch.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // The default 0 makes a missing extra fail unless buttonId is 0.
        assertEquals(buttonId, tap.getIntExtra("NOTIFICATION_MAIN_SWITCH_KEY", 0));
    }

    @Test
    public void performanceReminderComesThreeDaysAfterTheStart() {
        AppSettings settings = new AppSettings(app);
        // Two days after the start is still inside the three days, so no reminder is expected yet.
        settings.setNotificationInitializerTime(System.currentTimeMillis() - 2 * 24 * 3600 * 1000L);
        screenOn();
        assertNull(shadowOf(notifications).getNotification(100));

        // Four days is past the limit, so the next screen-on must post reminder 100.
        settings.setNotificationInitializerTime(System.currentTimeMillis() - 4 * 24 * 3600 * 1000L);
        screenOn();

        assertOpens(shadowOf(notifications).getNotification(100), R.id.buttonMenuPerformance);
        // Showing the reminder also records in the settings that it has been shown.
        assertTrue(settings.getPerformanceInitialized());
    }

    @Test
    public void weeklyReminderComesWithDataOfTheLastFinishedWeek() {
        AppSettings settings = new AppSettings(app);
        // Steps back to the most recent Sunday (today if it is one), then three more days. For
        // example, Wednesday the 10th goes to Sunday the 7th and then Thursday the 4th, a day in
        // an already finished week.
        Calendar lastWeek = Calendar.getInstance();
        while (lastWeek.get(Calendar.DAY_OF_WEEK) != Calendar.SUNDAY) {
            lastWeek.add(Calendar.DAY_OF_YEAR, -1);
        }
        lastWeek.add(Calendar.DAY_OF_YEAR, -3);
        // The last history reminder was eight days ago, but with no data the weekly reminder must
        // stay away.
        settings.setPerformanceHistoryLastTime(System.currentTimeMillis() - 8 * 24 * 3600 * 1000L);
        screenOn();
        assertNull(shadowOf(notifications).getNotification(300));

        // One sample in the last finished week is enough data for the weekly reminder.
        InsightCore.getStatsDatabase().addRadioSample(lastWeek.getTimeInMillis(), "4G", 3);
        // Set again, together with the start time, so that both reminders are due on this
        // screen-on.
        settings.setPerformanceHistoryLastTime(System.currentTimeMillis() - 8 * 24 * 3600 * 1000L);
        settings.setNotificationInitializerTime(System.currentTimeMillis() - 4 * 24 * 3600 * 1000L);
        screenOn();

        // Both reminders are shown, and each still leads to its own screen.
        assertOpens(shadowOf(notifications).getNotification(100), R.id.buttonMenuPerformance);
        assertOpens(shadowOf(notifications).getNotification(300), R.id.buttonMenuPerformanceHistory);
        // Showing the weekly reminder moves its stored time to within the last seven days.
        assertTrue(System.currentTimeMillis() - settings.getPerformanceHistoryLastTime() < 7 * 24 * 3600 * 1000L);
    }
}
