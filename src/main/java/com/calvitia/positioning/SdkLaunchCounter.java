/*
 * Counts SDK starts in the private preferences file that also holds the device's user id, through
 * one process-wide instance made from the application context.
 */
package com.calvitia.positioning;

import android.content.Context;
import android.content.SharedPreferences;

/** Counts the SDK's successful starts on this device. */
public class SdkLaunchCounter {
    private static SdkLaunchCounter instance;

    private final SharedPreferences preferences;

    private SdkLaunchCounter(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("CALVITIA_PREFERENCES", Context.MODE_PRIVATE);
    }

    public static synchronized SdkLaunchCounter getInstance(Context context) {
        if (instance == null) {
            instance = new SdkLaunchCounter(context);
        }
        return instance;
    }

    public synchronized int incrementAndGet() {
        // A missing count reads as 0, so the first call returns 1; synchronized keeps two calls
        // from reading the same count, and apply writes in the background.
        int count = preferences.getInt("SDK_LAUNCH_COUNT", 0) + 1;
        preferences.edit().putInt("SDK_LAUNCH_COUNT", count).apply();
        return count;
    }
}
