/*
 * Application subclass whose onCreate only runs the framework default, adding no setup.
 */
package com.alvonia.insight.rssapp;

import android.app.Application;

public class RssApp extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
	}
}
