/*
 * Checks whether any process in the ActivityManager's list of running processes has exactly the
 * given name; each call reads that list once and stores nothing.
 */
package com.nornelin.english;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class Helpers {

    // True when a process of the given package is running.
    public static boolean isAppRunning(Context context, String packageName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                // The match is exact, so a process whose name adds a ":suffix" after the package
                // does not count.
                if (process.processName.equals(packageName)) {
                    return true;
                }
            }
        }
        return false;
    }
}
