/*
 * Turns a package name into the label the package manager reports, and falls back to the name
 * itself when the package cannot be found.
 */
package com.alvonia.insight.performancelibrary.utils;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Helpers for installed apps.
 */
public class AppUtils {

    /** The app's label, or the package name of an app that is not installed. */
    public static String getApplicationName(Context context, String packageName) {
        PackageManager manager = context.getPackageManager();
        try {
            // Flags 0 asks for no extra metadata.
            return manager.getApplicationLabel(manager.getApplicationInfo(packageName, 0)).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return packageName;
        }
    }
}
