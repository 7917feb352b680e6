package com.alvonia.insight.rssapp;

import java.util.Locale;

/**
 * Constants shared across the app. As an interface, any class that implements it can use these
 * names without qualifying them.
 */
public interface AppConstants {
	/** The TAG for logging */
	public static final String TAG = "Connect";

	/** The maximum amount of news items to show */
	public static final int RSS_MAX_LIST_SIZE = 50;

	/**
	 * Neither unit nor consumer is stated here; check where these limits are read before changing
	 * them.
	 */
	public static final long RSS_MAX_CACHE_PAGE_SIZE = 5000000;
	/**
	 * This is an int while the page cache limit is a long, so values above Integer.MAX_VALUE
	 * cannot be stored here.
	 */
	public static final int RSS_MAX_IMAGE_DISK_CACHE_SIZE = 4096;

	/** Switch for global debug mode */
	public static final boolean DEBUG_MODE = true;

	/** Switch for debug mode of database related messages */
	public static final boolean DEBUG_MODE_DB = false;

	/** The locale used for formatting of strings */
	public static final Locale APP_LOCALE = Locale.ENGLISH;

	/** The key for the main notification switch */
	public static final String NOTIFICATION_MAIN_SWITCH_KEY = "NOTIFICATION_MAIN_SWITCH_KEY";
}
