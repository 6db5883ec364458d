/*
 * The callback for CalvitiaMapNotification posts. data is an untyped Object and is null after
 * post(Type), so cast it according to the type.
 */
package com.calvitia.map.listeners.interfaces;

import com.calvitia.map.listeners.CalvitiaMapNotification;

/** Hears the map's notifications. */
public interface OnMapNotifiedListener {
    void onMapNotified(CalvitiaMapNotification.Type notificationType, Object data);
}
