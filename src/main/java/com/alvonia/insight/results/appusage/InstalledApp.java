package com.alvonia.insight.results.appusage;

import com.alvonia.insight.enums.AppCategoryTypes;

/**
 * Information about an installed application.
 *
 */
public class InstalledApp {

	/** The name of the package */
	public String PackageName = "";

	/** The name displayed to the user */
	public String AppName = "";

	/** The size of the application code in bytes. */
	public long ApkSize = -1;

	/** The size of the native library code in bytes. */
	public long NativeLibSize = -1;

	/** The timestamp when the application has been installed */
	public String FirstInstallTimestamp = "";

	/** The timestamp when the application has been updated */
	public String LastUpdateTimestamp = "";

	/** The version name as set by the developer for the current version */
	public String VersionName = "";

	/** The version code as set by the developer for the current version */
	public int VersionCode;

	/** Whether it is a system app or not */
	public boolean IsSystemApp;

	/** The apk SHA256 checksum */
	public String Sha256CheckSum = "";

	/** The cache size of the app in bytes. */
	public long CacheSize = -1;

	/** The size of the application data in bytes. */
	public long DataSize = -1;

	/**
	 * The user ID (UID) assigned to the application by the OS.
	 */
	public int UID = -1;

	/**
	 * The received traffic in bytes.
	 */
	public long TrafficUsageRx;

	/**
	 * The sent traffic in bytes.
	 */
	public long TrafficUsageTx;

	/**
	 * The category to which the application belongs to.
	 */
	public AppCategoryTypes AppCategory = AppCategoryTypes.Unknown;

	/**
	 * The signatures of the application.
	 */
	public String[] Signatures = new String[0];

	/** The requested application permissions. */
	public String[] Permissions = new String[0];

	/**
	 * Only the package name is printed, so two instances with the same package but different
	 * versions or sizes look identical in logs. The size fields default to -1 and the text fields
	 * to "", so an unset value is never null.
	 */
	@Override
	public String toString() {
		// PackageName defaults to "", so an unfilled instance prints as "InstalledApp []".
		return "InstalledApp [" + PackageName + "]";
	}
}
