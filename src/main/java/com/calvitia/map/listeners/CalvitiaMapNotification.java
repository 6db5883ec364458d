package com.calvitia.map.listeners;

import android.os.Handler;
import android.os.Looper;

import com.calvitia.map.listeners.interfaces.OnMapNotifiedListener;
import com.calvitia.positioning.core.utils.Logger;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/** Map-wide notifications (selection, routing) delivered to listeners on the main looper. */
public class CalvitiaMapNotification {
    private static final Set<OnMapNotifiedListener> listeners = new CopyOnWriteArraySet<>();

    private static Type lastType;
    private static Object lastData;

    public enum Type {
        propertyChange,
        entitySelected,
        entityDeselected,
        routingFailed,
        routingInstruction
    }

    private CalvitiaMapNotification() {
    }

    public static void addListener(OnMapNotifiedListener listener) {
        listeners.add(listener);
    }

    /** Adds the listener and hands it the latest notification again, if there was one. */
    public static void addListenerAndPost(OnMapNotifiedListener listener) {
        listeners.add(listener);
        Type type;
        Object data;
        synchronized (CalvitiaMapNotification.class) {
            type = lastType;
            data = lastData;
        }
        if (type != null) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onMapNotified(type, data));
        }
    }

    public static void removeListener(OnMapNotifiedListener listener) {
        listeners.remove(listener);
    }

    public static void post(Type notificationType) {
        post(notificationType, null);
    }

    /** Delivery is deferred to the main looper, so listeners run on the UI thread after post has returned. */
    public static void post(Type notificationType, Object data) {
        Logger.vv("post: type=%s, payload=%s,  ", notificationType, data);
        synchronized (CalvitiaMapNotification.class) {
            lastType = notificationType;
            lastData = data;
        }
        new Handler(Looper.getMainLooper()).post(() -> notifyListeners(notificationType, data));
    }

    private static void notifyListeners(Type type, Object data) {
        for (OnMapNotifiedListener listener : listeners) {
            listener.onMapNotified(type, data);
        }
    }
}
