/*
 * Forwards crash-reporting calls to Firebase Crashlytics by reflection, in the same way as the
 * analytics wrapper. init loads the class by name, fetches the instance through its no-argument
 * getInstance, then clears it unless the package name matches a prefix. recordException, log and
 * setCustomKey look up their method on each call and do nothing while no instance is held.
 * Logger.recordException, recordLog and recordCustomKey end up here.
 */
package com.calvitia.positioning.core.utils;

import android.content.Context;

import java.lang.reflect.Method;

public class FirebaseCrashlyticsReflect {
    private static Object instance;
    private static Class<?> firebaseCrashlyticsClass;

    public static void recordException(Throwable throwable) {
        try {
            if (instance != null) {
                // In recordException every Throwable is swallowed, so a missing library or method
                // never reaches the caller.
                Method method = firebaseCrashlyticsClass.getMethod("recordException", Throwable.class);
                method.invoke(instance, throwable);
            }
        } catch (Throwable ignore) {
            //ignore
        }
    }

    public static void log(String message) {
        try {
            if (instance != null) {
                Method method = firebaseCrashlyticsClass.getMethod("log", String.class);
                method.invoke(instance, message);
            }
        } catch (Exception ignore) {
            //ignore
        }
    }

    public static void setCustomKey(String key, String value) {
        try {
            if (instance != null) {
                Method method = firebaseCrashlyticsClass.getMethod("setCustomKey", String.class, String.class);
                method.invoke(instance, key, value);
            }
        } catch (Throwable ignore) {
            //ignore
        }
    }

    public static void init(Context context) {
        try {
            if (firebaseCrashlyticsClass == null) {
                firebaseCrashlyticsClass = Class.forName("com.google.firebase.crashlytics.FirebaseCrashlytics");
            }
            if (instance == null) {
                // Crashlytics takes no Context here; the context passed to init is used only for
                // the package name check.
                Method method = firebaseCrashlyticsClass.getMethod("getInstance");
                instance = method.invoke(null);
            }

            final boolean isDev = context.getPackageName().startsWith("com.calvitia");
            // Prefix match on the package name. Any package not starting with "com.calvitia" ends
            // with no crash reporting.
            if (!isDev) {
                // Crash reporting only for matching package names
                instance = null;
            }
        } catch (Throwable ignore) {
            //ignore
        }
    }
}
