/*
 * Static publish-subscribe hub: callers register listeners in one shared synchronized set, and
 * each post schedules a single delivery of a type and optional payload to every listener present
 * when that delivery runs on the main thread.
 */
package com.calvitia.positioning.core.listeners;

import android.os.Handler;
import android.os.Looper;

import com.calvitia.positioning.core.utils.Logger;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class CalvitiaPositionNotification {

    private static Set<Listener> listeners = Collections.synchronizedSet(new HashSet<>());

    @SuppressWarnings("unused")
    public enum Type {
        startListening,
        licenseStatusChanged,
        positionChanged
    }

    public interface Listener {
        void onCalvitiaPositionNotification(Type type, Object data);
    }

    public static void addListener(Listener listener) {
        listeners.add(listener);
    }

    public static void addListenerAndPost(Listener listener) {
        listeners.add(listener);
        // The startListening event reaches every registered listener, not only the one just added.
        post(Type.startListening);
    }

    public static void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public static void post(Type notificationType) {
        post(notificationType, null);
    }

    public static void post(Type notificationType, Object object) {
        Logger.vv("post: type=%s, payload=%s,  ",notificationType, object);
        // Delivery is queued on the main looper, so post returns before any listener runs,
        // whatever thread calls it.
        new Handler(Looper.getMainLooper()).post(() -> notifyListeners(notificationType, object));
    }

    private static void notifyListeners(Type type, Object data) {
        // Iterating over a copied array lets a listener add or remove listeners during dispatch
        // without disturbing this loop.
        for (Listener ls : listeners.toArray(new Listener[0])) {
            if (ls != null) {
                ls.onCalvitiaPositionNotification(type, data);
            }
        }
    }
}
