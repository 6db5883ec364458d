package com.calvitia.positioning.util.interfaces;

/** Told once the location permission is granted. */
public interface OnPermissionsReadyCallback {
    void onLocationPermissionisGranted();
}
