/*
 * Gives callers one-shot and continuous location fixes through a Listener, using the Play Services
 * fused client when it is available at construction and the platform LocationManager otherwise.
 * One-shot requests fall back to the last known location when the fused or R+ platform request
 * fails or yields no fix. Continuous registrations are kept in two maps keyed by the caller's
 * Listener, fusedCallbacks and platformListeners, and FusedLocationCallback can move a
 * registration from the first to the second when fused stops giving fixes. removeUpdates and
 * stopAll check both maps, so a listener is found wherever it currently lives.
 */
package com.calvitia.positioning.cppObjects.modules.wireless;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.Task;

import java.util.HashMap;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class FusedGpsLocationManager {

    public interface Listener {
        void onNewLocation(Location location);
    }

    /**
     * Ten seconds, 10000 ms, also used by FusedLocationCallback for its platform fallback.
     */
    static final long UPDATE_INTERVAL_MS = TimeUnit.SECONDS.toMillis(10);
    private static boolean mockEnabled = false;

    /**
     * Location Manager for the fallback option (GPS provider)
     */
    final LocationManager locationManager;

    /**
     * Connection to Fused API, for devices with Google Play Services
     */
    private final FusedLocationProviderClient fusedClient;

    /**
     * Package-visible so FusedLocationCallback can record the platform listener it registers as a
     * fallback.
     */
    final HashMap<Listener, LocationListener> platformListeners = new HashMap<>();
    private final HashMap<Listener, LocationCallback> fusedCallbacks = new HashMap<>();

    public FusedGpsLocationManager(Context context) {
        // The application context keeps the client from holding a reference to an Activity. Without
        // Google Play Services there is no fused client and the platform providers are used.
        fusedClient = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS
                ? LocationServices.getFusedLocationProviderClient(context.getApplicationContext())
                : null;
        // Obtained even when the fused client exists, because continuous registrations may later
        // fall back to it.
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /**
     * Requests a single fix (one update) from the best available source.
     * <p>
     * Tries Fused first (if available); if that fails or no fix, falls back to the last known location.
     * Without Fused, the GPS/Network provider is used.
     */
    @SuppressLint({"MissingPermission", "ObsoleteSdkInt", "NewApi"})
    public void oneShotLocation(Listener callback, boolean preferGps) {
        if (fusedClient != null) {
            // preferGps picks high accuracy; otherwise balanced power accuracy is used.
            int priority = preferGps ? Priority.PRIORITY_HIGH_ACCURACY : Priority.PRIORITY_BALANCED_POWER_ACCURACY;
            Task<Location> task = fusedClient.getCurrentLocation(priority, null);
            // A null fix and a failed task both end in oneShotLastLocation, so the listener is
            // still called once, possibly with null.
            task.addOnSuccessListener(location -> deliverFusedLocation(callback, location));
            task.addOnFailureListener(e -> onFusedFailure(callback, e));
            return;
        }
        if (locationManager != null) {
            // Without fused, preferGps picks the GPS provider, otherwise the network provider.
            String provider = preferGps ? LocationManager.GPS_PROVIDER : LocationManager.NETWORK_PROVIDER;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Runnable::run runs the consumer directly on the thread that delivers the result,
                // and a null fix falls back to the last known location.
                locationManager.getCurrentLocation(provider,
                        null,
                        Runnable::run,
                        loc -> deliverPlatformLocation(callback, loc));
            } else {
                // Before R, the null looper means the calling thread's looper, and there is no
                // last-known fallback on this path.
                locationManager.requestSingleUpdate(provider, callback::onNewLocation, null);
            }
        }
    }

    private void deliverFusedLocation(Listener callback, @Nullable Location location) {
        if (location == null) {
            oneShotLastLocation(callback);
            return;
        }
        callback.onNewLocation(location);
    }

    private void onFusedFailure(Listener callback, @NonNull Exception e) {
        oneShotLastLocation(callback);
    }

    private void deliverPlatformLocation(Listener callback, @Nullable Location location) {
        if (location == null) {
            oneShotLastLocation(callback);
            return;
        }
        callback.onNewLocation(location);
    }

    /**
     * Asks only for last known location, from the best (fused or android)
     */
    @SuppressLint("MissingPermission")
    public void oneShotLastLocation(Listener callback) {
        // A successful task may still carry a null location, and a failure passes null, so the
        // listener is called once either way.
        if (fusedClient != null) {
            fusedClient.getLastLocation().addOnSuccessListener(callback::onNewLocation)
                    .addOnFailureListener(e -> callback.onNewLocation(null));
            return;
        }
        if (locationManager != null) {
            // The platform path reads only the GPS provider's cached fix, whatever was preferred,
            // and may pass null.
            callback.onNewLocation(locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER));
        }
    }

    @SuppressLint("MissingPermission")
    public void requestUpdates(Listener callback) {
        // Without fused, a platform listener is registered with fine accuracy, 10 s and 1 m
        // minimums, on the main looper; a Listener already registered is ignored.
        if (fusedClient == null) {
            if (platformListeners.get(callback) == null) {
                Criteria criteria = new Criteria();
                criteria.setAccuracy(Criteria.ACCURACY_FINE);
                PlatformLocationListener gps = new PlatformLocationListener(this, callback);
                locationManager.requestLocationUpdates(UPDATE_INTERVAL_MS, 1, criteria, gps, Looper.getMainLooper());
                platformListeners.put(callback, gps);
            }
            return;
        }
        final Context context = fusedClient.getApplicationContext();
        // A Listener present in either map is not registered again, including one that
        // FusedLocationCallback has already moved to the platform provider.
        boolean usePlatform = platformListeners.get(callback) != null || fusedCallbacks.get(callback) != null;
        if (!usePlatform) {
            // The caller's listener, not this wrapper, becomes the key in fusedCallbacks.
            Listener forwarder =  location -> {
                final boolean isQA = "release".toLowerCase().contains("release");
                if (mockEnabled) {
                    if (isQA) {
                        mockEnabled = false; // Force disable mock in release builds
                    } else if (mockEnabled) {
                        double[] lats = {
                                43.593950000000000,
                                43.593951000000000,
                                43.593952000000000,
                                43.593953000000000,
                                43.593954000000000
                        };
                        double[] lons = {
                                -79.642161000000,
                                -79.642162000000,
                                -79.642163000000,
                                -79.642164000000,
                                -79.642165000000
                        };
                        int lastMockIndex = new Random().nextInt(5);
                        location.setLatitude(lats[lastMockIndex]);
                        location.setLongitude(lons[lastMockIndex]);
                    }
                }
                callback.onNewLocation(location);
            };

            LocationRequest req = LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY) //Change to PRIORITY_HIGH_ACCURACY for GPS, PRIORITY_BALANCED_POWER_ACCURACY for network only
                    .setInterval(UPDATE_INTERVAL_MS);
            // The wrapper receives fixes while the caller's Listener is passed as the key, so a
            // fallback can remove and re-record the registration under the same key.
            LocationCallback cb = new FusedLocationCallback(this, context, forwarder, callback);
            fusedClient.requestLocationUpdates(req, cb, Looper.getMainLooper());
            fusedCallbacks.put(callback, cb);
        }
    }

    @SuppressLint({"MissingPermission", "NewApi"})
    public void removeUpdates(Listener callback) {
        // Both maps are checked, not just one, since a registration may have moved from fused to
        // platform.
        if (fusedClient != null) {
            final LocationCallback cb = fusedCallbacks.get(callback);
            if (cb != null) {
                fusedClient.removeLocationUpdates(cb);
                fusedCallbacks.remove(callback);
            }
        }
        if (locationManager != null) {
            final LocationListener cb = platformListeners.get(callback);
            if (cb != null) {
                locationManager.removeUpdates(cb);
                platformListeners.remove(callback);
            }
        }
    }

    @SuppressLint({"MissingPermission", "NewApi"})
    public void stopAll() {
        if (fusedClient != null) {
            for (LocationCallback cb: fusedCallbacks.values()) {
                fusedClient.removeLocationUpdates(cb);
            }
            fusedCallbacks.clear();
        }
        if (locationManager != null) {
            for (LocationListener cb: platformListeners.values()) {
                locationManager.removeUpdates(cb);
            }
            platformListeners.clear();
        }
    }

}
