/*
 * Initializes InsightCore at startup and, while passive monitoring is on, enables the background
 * test service once, before the stored flag is first set.
 */
package com.alvonia.insight.rssapp;

import android.app.Application;

import com.alvonia.insight.InsightCore;
import com.alvonia.insight.rssapp.receiver.NotificationBroadcastHandler;
import com.alvonia.insight.utils.ProcessUtils;

public class PCMagazinApp  extends Application {

	@Override
	public void onCreate() {
		super.onCreate();

		// Returns early when ProcessUtils reports a mismatch, skipping all setup below.
		if (!ProcessUtils.processEqualsPackageName(this)) return;

		InsightCore.init(this, R.raw.insightconfig);

		AppSettings appSettings = new AppSettings(this);
		if(appSettings.getPassiveMonitoringEnabled()){
		    if (!appSettings.getBackgroundTestUpdated())
            	InsightCore.setBackgroundTestServiceEnabled(true);
		}
		// Set even when monitoring is off, so later launches never re-enable the service here.
		appSettings.setBackgroundTestUpdated(true);

		//Check and register the configured NotificationBroadcastReceiver to InsightCore
		NotificationBroadcastHandler.checkAndRegisterReceiver(this);
	}

}
