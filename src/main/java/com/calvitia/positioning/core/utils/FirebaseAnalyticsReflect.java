/*
 * Forwards analytics calls to Firebase Analytics through reflection. init loads the class by name,
 * gets its instance with getInstance(Context), then drops the instance unless the app's package
 * name passes a prefix check. Every other static method does nothing until an instance is held.
 * Each call looks up its target method by name and signature and invokes it. Any Throwable,
 * including a missing class or method, is caught and only printed. The nested classes extend
 * Firebase's own constant holders, so they expose Firebase's names plus their own.
 */
package com.calvitia.positioning.core.utils;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.lang.reflect.Method;

/**
 * A lightweight version of FirebaseAnalytics
 */
@SuppressWarnings("unused")
public class FirebaseAnalyticsReflect {
    /**
     * Both fields are set only by init. While instance is null, every forwarding call does
     * nothing.
     */
    private static Object instance;
    private static Class<?> firebaseAnalyticsClass;

    public static void logEvent(String eventName, final Bundle params) {
        try {
            if (instance != null) {
                Method method = firebaseAnalyticsClass.getMethod("logEvent", String.class, Bundle.class);
                method.invoke(instance, eventName, params);
            }
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
    }

    public static void setDefaultEventParameters(final Bundle params) {
        try {
            if (instance != null) {
                Method method = firebaseAnalyticsClass.getMethod("setDefaultEventParameters", Bundle.class);
                method.invoke(instance, params);
            }
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
    }

    public static void setUserProperty(String name, String value) {
        try {
            if (instance != null) {
                Method method = firebaseAnalyticsClass.getMethod("setUserProperty", String.class, String.class);
                method.invoke(instance, name, value);
            }
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
    }

    public static void setUserId(String id) {
        try {
            if (instance != null) {
                Method method = firebaseAnalyticsClass.getMethod("setUserId", String.class);
                method.invoke(instance, id);
            }
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
    }

    public static void setSessionTimeoutDuration(Long milliseconds) {
        try {
            if (instance != null) {
                // Looks up the primitive long signature, and invoke unboxes the Long argument. A
                // null milliseconds therefore throws inside the try and is only printed.
                Method method = firebaseAnalyticsClass.getMethod("setSessionTimeoutDuration", long.class);
                method.invoke(instance, milliseconds);
            }
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
    }

    public static void init(Context context) {
        try {
            if (firebaseAnalyticsClass == null) {
                firebaseAnalyticsClass = Class.forName("com.google.firebase.analytics.FirebaseAnalytics");
            }
            // If an earlier init cleared the instance, a later init calls getInstance again and
            // repeats the package check.
            if (instance == null) {
                Method method = firebaseAnalyticsClass.getMethod("getInstance", Context.class);
                instance = method.invoke(null, context);
            }

            // Prefix match: "com.calvitia.app" keeps the instance, "org.example.app" clears it, and
            // so does any name not starting with "com.calvitia".
            final boolean isDev = context.getPackageName().startsWith("com.calvitia");
            if (!isDev) {
                // Analytics only for matching package names
                instance = null;
            }
        } catch (Throwable ignore) {
            ignore.printStackTrace();
        }
    }

    /**
     * Predefined events
     */
    @SuppressWarnings("unused")
    public static class Event extends FirebaseAnalytics.Event {
        /**
         * Adds an event name next to those inherited from FirebaseAnalytics.Event. Param and
         * UserProperty below follow the same pattern for parameters and user properties.
         */
        public static final String TEST = "my_testevent";
    }

    /**
     * Predefined event parameters
     */
    @SuppressWarnings("unused")
    public static class Param extends FirebaseAnalytics.Param {
        public static final String TEST = "my_testparam";
    }

    /**
     * Predefined user properties
     */
    @SuppressWarnings("unused")
    public static class UserProperty extends FirebaseAnalytics.UserProperty {
        public static final String TEST = "my_test_user_property";
    }
}
