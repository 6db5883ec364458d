/*
 * Receives fused results for one registration made by FusedGpsLocationManager.requestUpdates and
 * passes each fix to the wrapping listener. When a result has no fix, or availability turns false,
 * it moves the registration to the platform LocationManager: removeUpdates(key) cancels this fused
 * callback, then a PlatformLocationListener is registered and stored in platformListeners under
 * the same key, so later removeUpdates or stopAll still find it. The move happens only with fine
 * or coarse location permission; without either, the result is dropped and fused updates continue.
 */
package com.calvitia.positioning.cppObjects.modules.wireless;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.os.Looper;

import androidx.core.app.ActivityCompat;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.calvitia.positioning.core.utils.Logger;

final class FusedLocationCallback extends LocationCallback {

    private final FusedGpsLocationManager manager;
    /**
     * The wrapper built in requestUpdates; the platform fallback also forwards to it rather than
     * to key.
     */
    private final FusedGpsLocationManager.Listener listener;
    /**
     * The caller's listener, under which the manager keeps this registration in its maps.
     */
    private final FusedGpsLocationManager.Listener key;
    private final Context context;

    FusedLocationCallback(FusedGpsLocationManager m, Context context, FusedGpsLocationManager.Listener l,
                          FusedGpsLocationManager.Listener key) {
        manager = m;
        this.context = context;
        listener = l;
        this.key = key;
    }

    @SuppressLint({"MissingPermission", "NewApi"})
    @Override
    public void onLocationResult(LocationResult locationResult) {
        Logger.vv("onLocationResult: %s", locationResult);
        final Location location = locationResult.getLastLocation();
        if (location == null) {
            final PlatformLocationListener gps = new PlatformLocationListener(manager, listener);
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED) {
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                // Must run before the put below: removeUpdates clears the platformListeners entry
                // for key, so calling it afterwards would cancel the new platform registration.
                manager.removeUpdates(key);
                manager.locationManager.requestLocationUpdates(FusedGpsLocationManager.UPDATE_INTERVAL_MS, 1, criteria, gps, Looper.getMainLooper());
                // With key now in platformListeners, requestUpdates will not register fused
                // updates for it again.
                manager.platformListeners.put(key, gps);
            }
        } else {
            listener.onNewLocation(location);
        }

    }

    /**
     * Falls back to the platform location provider when fused location becomes unavailable.
     */
    @SuppressLint({"MissingPermission", "NewApi"})
    @Override
    public void onLocationAvailability(LocationAvailability locationAvailability) {
        if (!locationAvailability.isLocationAvailable()) {
            PlatformLocationListener gps = new PlatformLocationListener(manager, listener);
            if (ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) ==
                    PackageManager.PERMISSION_GRANTED ||
                    ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED) {
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                // Same order as in onLocationResult, for the same reason.
                manager.removeUpdates(key);
                manager.locationManager.requestLocationUpdates(FusedGpsLocationManager.UPDATE_INTERVAL_MS, 1, criteria, gps, Looper.getMainLooper());
                manager.platformListeners.put(key, gps);
            }
        }
    }

}
