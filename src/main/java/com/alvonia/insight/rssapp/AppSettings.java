package com.alvonia.insight.rssapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.alvonia.insight.InsightCore;

/**
 * This class provides access to the applications preferences
 */
public class AppSettings {
	
	/** Preference key - Performance - History enabled */
	private static final String PFK_INS_PERFORMANCE_HISTORY = "PFK_INS_PERFORMANCE_HISTORY";
	
	/** Preference key - Performance - History - Last entry time*/
	private static final String PFK_INS_PERFORMANCE_HISTORY_LAST_TIME = "PFK_INS_PERFORMANCE_HISTORY_LAST_TIME";
	
	/** Preference key - Terms & Privacy - Privacy Dialog */
	private static final String PFK_INS_ACK_PRIVACY = "PFK_INS_ACK_PRIVACY";
	
	/** Preference key - Terms & Privacy - Terms and passive collection dialog */
	private static final String PFK_INS_ACK_TERMS_WITH_PASSIVE = "PFK_INS_ACK_TERMS_WITH_PASSIVE";
	
	/** Preference key - Tariff - Maximum speed */
	private static final String PFK_INS_TARIFF_MAX_SPEED = "PFK_INS_TARIFF_MAX_SPEED";
	
	/** Preference key - Tariff - Type */
	private static final String PFK_INS_TARIFF_TYPE = "PFK_INS_TARIFF_TYPE";
	
	/** Preference key - Tariff - Volume */
	private static final String PFK_INS_TARIFF_VOLUME = "PFK_INS_TARIFF_VOLUME";
	
	/** Preference key - Tariff - Initialized by user*/
	private static final String PFK_INS_PERFORMANCE_INITIALIZED = "PFK_INS_PERFORMANCE_INITIALIZED";
	
	/** Preference key - Passive Monitoring is enabled */
	private static final String PFK_INS_PASSIVE_MONITORING = "PFK_INS_PASSIVE_MONITORING";
	
	/** Preference key - App usage is enabled */
	private static final String PFK_INS_PERFORMANCE_APP_USAGE = "PFK_INS_PERFORMANCE_APP_USAGE";
	
	/** Preference key - App usage welcome dialog has been shown */
	private static final String PFK_INS_PERFORMANCE_APP_USAGE_WELCOME_DIALOG_SHOWN = "PFK_INS_PERFORMANCE_APP_USAGE_WELCOME_DIALOG_SHOWN";
	
	/** Preference key - App usage settings have been visited */
	private static final String PFK_INS_PERFORMANCE_APP_USAGE_SETTINGS_VISITED = "PFK_INS_PERFORMANCE_APP_USAGE_SETTINGS_VISITED";
    /** Time when the notification initializer ran for the last time **/
    private static final String PFK_INS_NOTIFICATION_INITIALIZER_TIME = "PFK_INS_NOTIFICATION_INITIALIZER_TIME";

    /** Preference key - Background test service update after startup */
    private static final String PFK_INS_BACKGROUNDTEST_UPDATED = "PFK_INS_BACKGROUNDTEST_UPDATE";

	/** The shared preferences */
	private SharedPreferences mSharedPreferences; 
	
	/**
	 * All accessors read and write the default shared preferences of the context, so any other
	 * code using that file shares these keys.
	 */
	public AppSettings(Context context) {
		mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);	
	}
	
	/**
	 * Sets the enabled flag for the performance history
	 */
	public void setPerformanceHistoryEnabled(boolean history) {
		// commit() writes synchronously on the calling thread; the other setters follow the same
		// pattern, except setBackgroundTestUpdated.
		mSharedPreferences.edit().putBoolean(PFK_INS_PERFORMANCE_HISTORY, history).commit();
	}
	
	/**
	 * Returns the enabled flag for the performance history
	 */
	public boolean getPerformanceHistoryEnabled() {
		// With no stored value this defaults to true, so history is on until the user turns it
		// off.
		return mSharedPreferences.getBoolean(PFK_INS_PERFORMANCE_HISTORY, true);
	}
	
	/**
	 * Returns the time of the last history entry
	 */
	public long getPerformanceHistoryLastTime() {
		// A result of 0 means no entry has been recorded yet.
		return mSharedPreferences.getLong(PFK_INS_PERFORMANCE_HISTORY_LAST_TIME, 0);
	}
	
	/**
	 * Sets the time of the last history entry
	 */
	public void setPerformanceHistoryLastTime(long value) {
		mSharedPreferences.edit().putLong(PFK_INS_PERFORMANCE_HISTORY_LAST_TIME, value).commit();
	}

    /** Gets the time when the notification initializer ran for the last time **/
    public long getNotificationInitializerTime() {
        // A result of 0 means the initializer has never run.
        return mSharedPreferences.getLong(PFK_INS_NOTIFICATION_INITIALIZER_TIME, 0);
    }
    /**
     * Sets the time when the notification initializer ran the last time
     */
    public void setNotificationInitializerTime(long value) {
        mSharedPreferences.edit().putLong(PFK_INS_NOTIFICATION_INITIALIZER_TIME, value).commit();
    }
	
	/**
	 * Returns true if the privacy dialog has been accepted.
	 */
	public boolean getAckPrivacy() {
		// This defaults to false, so a fresh install counts as not having accepted.
		return mSharedPreferences.getBoolean(PFK_INS_ACK_PRIVACY, false);
	}
	
	/**
	 * Sets the privacy acknowledgement.
	 */
	public void setAckPrivacy(boolean ack) {
		 mSharedPreferences.edit().putBoolean(PFK_INS_ACK_PRIVACY, ack).commit(); 
	}
	
	/**
	 * Returns true if the terms dialog has been accepted.
	 */
	public boolean getAckTerms() {
		return mSharedPreferences.getBoolean(PFK_INS_ACK_TERMS_WITH_PASSIVE, false);
	}
	
	/**
	 * Sets the terms & passive collection acknowledgement. 
	 */
	public void setAckTerms(boolean ack) {
		 mSharedPreferences.edit().putBoolean(PFK_INS_ACK_TERMS_WITH_PASSIVE, ack).commit(); 
	}

	/** Returns the maximum speed value.
	 * 
	 * @return the max speed
	 */
	public int getTariffMaxSpeed() {
		// 0 is returned both when the user has not set a value and when the user set 0; use
		// getPerformanceInitialized to tell these apart.
		return mSharedPreferences.getInt(PFK_INS_TARIFF_MAX_SPEED, 0);
		
	}

	/** Sets the maximum speed value
	 * @param maxSpeed the max speed
	 */
	public void setTariffMaxSpeed(int maxSpeed) {
		mSharedPreferences.edit().putInt(PFK_INS_TARIFF_MAX_SPEED, maxSpeed).commit();
		
	}

	/** Returns the tariff type
	 * 
	 * @return the tariff type
	 */
	public int getTariffType() {
		return mSharedPreferences.getInt(PFK_INS_TARIFF_TYPE, 0);
		
	}

	/** Sets the tariff type
	 * @param type the tariff type 
	 */
	public void setTariffType(int type) {
		mSharedPreferences.edit().putInt(PFK_INS_TARIFF_TYPE, type).commit();
		
	}
	
	/** Returns the tariff volume
	 * 
	 * @return the tariff volume
	 */
	public int getTariffVolume() {
		return mSharedPreferences.getInt(PFK_INS_TARIFF_VOLUME, 0);
		
	}

	/** Sets the tariff volume
	 * @param volume the tariff volume 
	 */
	public void setTariffVolume(int volume) {
		mSharedPreferences.edit().putInt(PFK_INS_TARIFF_VOLUME, volume).commit();
		
	}
	
	/**
	 * Returns true if the tariff has already been initialized by the user
	 * @return  true if already initialized by the user
	 */
	public boolean getPerformanceInitialized() {
		return mSharedPreferences.getBoolean(PFK_INS_PERFORMANCE_INITIALIZED, false);
	}
	
	/**
	 * Sets the tariff initialization by the user to true or false
	 */
	public void setPerformanceInitialized(boolean initialized) {
		 mSharedPreferences.edit().putBoolean(PFK_INS_PERFORMANCE_INITIALIZED, initialized).commit(); 
	}
	
	/**
	 * Returns true if passive monitoring is enabled. Default is true.
	 */
	public boolean getPassiveMonitoringEnabled() {
		// This defaults to true, so monitoring counts as enabled before the user touches the
		// switch; PCMagazinApp relies on this on first start.
		return mSharedPreferences.getBoolean(PFK_INS_PASSIVE_MONITORING, true);
	}
	
	/**
	 * Returns true if app usage is enabled. Default is true.
	 */
	public boolean getPerformanceAppUsageEnabled() {
		return mSharedPreferences.getBoolean(PFK_INS_PERFORMANCE_APP_USAGE, true);
	}
	
	/**
	 * Sets app usage state
	 */
	public void setPerformanceAppUsageEnabled(boolean enabled) {
		 mSharedPreferences.edit().putBoolean(PFK_INS_PERFORMANCE_APP_USAGE, enabled).commit(); 
	}
	
	/**
	 * Returns true if the app usage welcome dialog has been shown.
	 */
	public boolean getPerformanceAppUsageWelcomeDialogShown() {
		return mSharedPreferences.getBoolean(PFK_INS_PERFORMANCE_APP_USAGE_WELCOME_DIALOG_SHOWN, false);
	}
	
	/**
	 * Sets the app usage welcome dialog state (shown or not shown)
	 */
	public void setPerformanceAppUsageWelcomeDialogShown(boolean enabled) {
		 mSharedPreferences.edit().putBoolean(PFK_INS_PERFORMANCE_APP_USAGE_WELCOME_DIALOG_SHOWN, enabled).commit(); 
	}
	
	/**
	 * Returns true if the app usage settings have been visited
	 */
	public boolean getPerformanceAppUsageSettingsVisited() {
		return mSharedPreferences.getBoolean(PFK_INS_PERFORMANCE_APP_USAGE_SETTINGS_VISITED, false);
	}
	
	/**
	 * Sets the app usage settings visited
	 */
	public void setPerformanceAppUsageSettingsVisited(boolean visited) {
		mSharedPreferences.edit().putBoolean(PFK_INS_PERFORMANCE_APP_USAGE_SETTINGS_VISITED, visited).commit(); 
	}
	
	/**
	 * Enables or disables the passive monitoring
	 */
	public void setPassiveMonitoringEnabled(boolean state) {
		 // The preference is saved before the services are switched, so the stored state is in
		 // place even if a later call throws.
		 mSharedPreferences.edit().putBoolean(PFK_INS_PASSIVE_MONITORING, state).commit();	
		 
		 /*
		  * Apply the state to the InsightCore services right away.
		  */
		 InsightCore.setConnectivityTestEnabled(state);
		 // Each service is toggled on its own. A service added to the passive set must be added
		 // here too, or it will not follow the switch.
		 InsightCore.setAppUsageServiceEnabled(state);
		 InsightCore.setCoverageMapperServiceEnabled(state);
		 InsightCore.setVoiceServiceEnabled(state);
		 InsightCore.setTrafficAnalyzerEnabled(state);
		 InsightCore.setWifiScanServiceEnabled(state);
	}

    /**
     * Returns true if the background test service has been updated after startup
     */
    public boolean getBackgroundTestUpdated() {
        // The stored key string differs from the constant name (no trailing "D"); changing it
        // would reset this flag on existing installs.
        return mSharedPreferences.getBoolean(PFK_INS_BACKGROUNDTEST_UPDATED, false);
    }

    /**
     * Sets the update state of the background test service
     */
    public void setBackgroundTestUpdated(boolean updated) {
        // Unlike the other setters, this uses apply(), which writes asynchronously, so the value
        // may not reach disk if the process dies right away.
        mSharedPreferences.edit().putBoolean(PFK_INS_BACKGROUNDTEST_UPDATED, updated).apply();
    }

}
