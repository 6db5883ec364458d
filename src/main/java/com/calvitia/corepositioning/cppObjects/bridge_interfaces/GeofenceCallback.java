package com.calvitia.corepositioning.cppObjects.bridge_interfaces;

/** Told when the user enters or leaves a geofence a client added. */
public interface GeofenceCallback {
    void onGeofenceEvent(int clientId, String geofenceKey, boolean entered);
}
