package com.calvitia.positioning.cppObjects.modules.geofences;

import com.calvitia.corepositioning.cppObjects.bridge_interfaces.AlertEventCallback;

import java.util.HashSet;

/**
 * Fans each alert from the core out to every registered listener; it keeps no alert state itself.
 */
public class CalvitiaAlert implements AlertEventCallback {
    // Every alert received from the core is forwarded to all registered listeners
    private final HashSet<AlertEventCallback> listeners = new HashSet<>();

    @Override
    public void onAlertEvent(int eventAction, String eventId, String eventUrl) {
        // HashSet iteration order is undefined, so listeners are called in no set order. A
        // registered null is skipped.
        for (AlertEventCallback l : listeners) {
            if (l != null) l.onAlertEvent(eventAction, eventId, eventUrl);
        }
    }

    /**
     * Subscribes listener to the alert callback.
     *
     * @param callback Alert Callback Interface
     */
    public void registerAlertEventListener(AlertEventCallback callback) {
        // Registering the same listener twice keeps one entry, so it is still called once per
        // alert.
        listeners.add(callback);
    }

    /**
     * Unsubscribe listener to the alert callback.
     *
     * @param callback alertEventListener to unregister.
     */
    public void unRegisterAlertEventListener(AlertEventCallback callback) {
        listeners.remove(callback);
    }
}
