/*
 * Broadcasts a notification Type to listeners kept in one static list shared by every caller.
 * Delivery is always on the main thread. If post runs on the main thread, each listener is called
 * directly and in list order. Otherwise a separate Runnable is queued on a main-looper Handler for
 * each listener, so delivery happens later.
 */
package com.calvitia.ui.utils.notifiers;

import android.os.Handler;
import android.os.Looper;

import com.calvitia.positioning.core.utils.Logger;
import com.calvitia.ui.utils.notifiers.interfaces.OnAppNotifiedListener;

import java.util.ArrayList;

public class CalvitiaAppNotification {
    public enum Type {
        StartListening, PropertyDistanceSort
    }

    /**
     * ArrayList accepts duplicates. A listener added twice is notified twice per post, and one
     * removeListener call drops only one of its entries.
     */
    private static ArrayList<OnAppNotifiedListener> listeners = new ArrayList<>();

    public static void addListener(OnAppNotifiedListener listener) {
        listeners.add(listener);
    }

    /**
     * The StartListening broadcast reaches every registered listener, not only the one just added.
     */
    public static void addListenerAndPost(OnAppNotifiedListener listener) {
        listeners.add(listener);
        post(Type.StartListening);
    }

    public static void removeListener(OnAppNotifiedListener listener) {
        listeners.remove(listener);
    }

    public static void post(Type type) {
        for (OnAppNotifiedListener listener: listeners) {
            // The thread is checked for each listener. Off the main thread, every listener gets
            // its own Handler post, while the loop itself returns at once.
            if (Looper.myLooper() == Looper.getMainLooper()){
                if (listener == null) {
                    Logger.wtf("postSingle: Cannot find listener to post. Please make sure you call addListener() before.");
                    continue;
                }
                listener.onAppNotified(type);
            } else {
                new Handler(Looper.getMainLooper()).post(() -> {
                    if (listener == null) {
                        Logger.wtf("run: Cannot find listener to post. Please make sure you call addListener() before.");
                        return;
                    }
                    listener.onAppNotified(type);
                });
            }
        }
    }
}
