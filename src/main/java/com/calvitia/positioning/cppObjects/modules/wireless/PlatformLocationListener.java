/*
 * Adapts a FusedGpsLocationManager.Listener to the platform LocationListener, so LocationManager
 * fixes reach it. Only onLocationChanged forwards anything; status and provider events are
 * ignored. Instances are stored in platformListeners so the manager can later remove them.
 */
package com.calvitia.positioning.cppObjects.modules.wireless;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

final class PlatformLocationListener implements LocationListener {

    final FusedGpsLocationManager manager;
    final FusedGpsLocationManager.Listener listener;

    PlatformLocationListener(FusedGpsLocationManager m, FusedGpsLocationManager.Listener listener) {
        this.manager = m;
        this.listener = listener;
    }

    @Override
    public void onLocationChanged(Location location) {
        listener.onNewLocation(location);
    }

    @Override
    public void onStatusChanged(String ignore, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String ignore) {

    }

    @Override
    public void onProviderDisabled(String ignore) {
    }
}
