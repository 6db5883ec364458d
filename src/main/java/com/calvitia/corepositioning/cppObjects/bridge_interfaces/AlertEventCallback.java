/*
 * Told when the user enters (1) or leaves (2) an alert's zone.
 */
package com.calvitia.corepositioning.cppObjects.bridge_interfaces;

public interface AlertEventCallback {
    void onAlertEvent(int eventAction, String eventId, String eventUrl);
}
