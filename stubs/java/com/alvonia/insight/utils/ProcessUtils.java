/* Replaces the measurement SDK's process helper. */
package com.alvonia.insight.utils;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Process;

public class ProcessUtils {

    /** True in the app's main process, whose name is the package name. */
    public static boolean processEqualsPackageName(Context context) {
        String name = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            name = Application.getProcessName();
        } else {
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (manager != null && manager.getRunningAppProcesses() != null) {
                for (ActivityManager.RunningAppProcessInfo process : manager.getRunningAppProcesses()) {
                    if (process.pid == Process.myPid()) {
                        name = process.processName;
                    }
                }
            }
        }
        return context.getPackageName().equals(name);
    }
}
