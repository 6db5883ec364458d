/*
 * Keeps a Google Play Services location client connected and serves two groups of LocationCallback
 * listeners: continuous subscribers and one-shot requesters. Each group has a CallbackHolder with
 * its own request, one dispatching callback registered with the fused API, a Handler and a
 * listener set. Updates can only be requested on a connected client, so the start and one-shot
 * calls try tryRequestUpdates and then retry on the holder's handler every 100 ms. The constructor
 * starts connecting, onConnected sends a settings check for the one-shot request, and onResult
 * receives its outcome. Continuous listeners must be registered before startLocationUpdates,
 * because tryRequestUpdates fails while the set is empty.
 */
package com.calvitia.positioning.cppObjects.modules.wireless;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;

import java.util.HashSet;
import java.util.Set;

public class FusedGpsCellular implements GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, ResultCallback<LocationSettingsResult> {

    public static final int REQUEST_CHECK_SETTINGS = 0x20;
    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000;
    /**
     * Half the update interval, so 500 ms with the 1000 ms interval above.
     */
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;

    private GoogleApiClient apiClient;
    private Context context;

    /**
     * Per-group state: the request sent to the fused API, the single callback that fans results
     * out to the listeners in callbacks, and the Handler whose looper both delivers results and
     * runs the retries.
     */
    static final class CallbackHolder {
        private com.google.android.gms.location.LocationRequest request;
        private LocationCallback callback;
        private Handler handler;
        private Set<LocationCallback> callbacks;
        /**
         * When set, tryRequestUpdates drops the group's listeners and its fused callback after
         * reporting a missing permission.
         */
        private boolean oneShot;
        /**
         * Incremented on every continuous attempt, whether the attempt succeeded or was
         * rescheduled.
         */
        private int pending;

        private CallbackHolder() {
            callbacks = new HashSet<>();
            // The no-argument Handler binds to the looper of the thread that builds the holder, so
            // this object must be constructed on a thread that has a Looper.
            handler = new Handler();
            pending = 0;
        }
    }

    CallbackHolder continuousHolder =  new CallbackHolder();
    CallbackHolder oneShotHolder =  new CallbackHolder();

    /**
     * Retries every 100 ms until the client is connected, as long as a listener is waiting. There
     * is no retry limit.
     */
    private Runnable oneShotRunnable = new Runnable() {
        @Override
        public void run() {
            if (!tryRequestUpdates(oneShotHolder) && !oneShotHolder.callbacks.isEmpty()) {
                oneShotHolder.handler.postDelayed(this, 100);
            }
        }
    };

    private Runnable continuousRunnable = new Runnable() {
        @Override
        public void run() {
            // Only the result of tryRequestUpdates is checked here, so reposting goes on until a
            // connected client and at least one registered listener are both present.
            if (!tryRequestUpdates(continuousHolder)) {
                continuousHolder.pending+=1;
                continuousHolder.handler.postDelayed(this, 100);
            } else {
                continuousHolder.pending+=1;
            }
        }
    };

    public FusedGpsCellular(Context context) {
        this.context = context;
        continuousHolder.oneShot = false;
        oneShotHolder.oneShot = true;
        // Connecting is asynchronous, so the dispatch callbacks built below are in place long
        // before any request can be made.
        ensureConnected();
        CallbackHolder holder = continuousHolder;
        // Each result goes to every registered continuous listener, and listeners stay until
        // unRegisterLocationCallback removes them.
        holder.callback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                for (LocationCallback cb : holder.callbacks) {
                    if (cb != null) {
                        cb.onLocationResult(locationResult);
                    }
                }
            }

            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
                for (LocationCallback cb : holder.callbacks) {
                    if (cb != null) {
                        cb.onLocationAvailability(locationAvailability);
                    }
                }
            }
        };
        CallbackHolder shotHolder = oneShotHolder;
        shotHolder.callback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                // The waiting set is copied and emptied before any listener runs, so each listener
                // hears exactly one result, and a listener that calls getLocationOneShot again
                // from inside its callback is kept for the next fix.
                Set<LocationCallback> waiting = new HashSet<>(shotHolder.callbacks);
                shotHolder.callbacks.removeAll(waiting);
                for (LocationCallback cb : waiting) {
                    if (cb != null) {
                        cb.onLocationResult(locationResult);
                    }
                }
            }

            @Override
            public void onLocationAvailability(LocationAvailability locationAvailability) {
                // Availability changes reach waiting listeners without removing them; only a
                // location result ends the wait.
                for (LocationCallback cb : shotHolder.callbacks) {
                    if (cb != null) {
                        cb.onLocationAvailability(locationAvailability);
                    }
                }
            }
        };
    }

    public void registerLocationCallback(LocationCallback callback) {
        if (callback != null) {
            continuousHolder.callbacks.add(callback);
        }
    }

    public void unRegisterLocationCallback(LocationCallback callback) {
        if (callback != null) {
            continuousHolder.callbacks.remove(callback);

            // Removing the last listener stops the fused updates; later listeners need another
            // startLocationUpdates call.
            if (continuousHolder.callbacks.size() == 0) {
                stopLocationUpdates();
            }
        }
    }

    /**
     * A null callback is stored but skipped by every dispatch loop.
     */
    public void getLocationOneShot(LocationCallback callback) {
        oneShotHolder.callbacks.add(callback);
        if (oneShotHolder.request == null) {
            // Built on the first call and reused afterwards: one update, high accuracy, interval
            // 0.
            oneShotHolder.request = com.google.android.gms.location.LocationRequest.create()
                    .setNumUpdates(1)
                    .setPriority(com.google.android.gms.location.LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(0);
        }
        ensureConnected();
        // The first attempt runs 100 ms later on the one-shot handler, and each call posts its own
        // retry chain.
        oneShotHolder.handler.postDelayed(oneShotRunnable, 100);
    }

    public void startLocationUpdates() {
        if (continuousHolder.request == null) {
            continuousHolder.request = com.google.android.gms.location.LocationRequest.create()
                    .setPriority(com.google.android.gms.location.LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(UPDATE_INTERVAL_IN_MILLISECONDS)
                    .setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        }
        ensureConnected();

        // The first attempt is immediate; on failure continuousRunnable takes over the retries.
        if (!tryRequestUpdates(continuousHolder)) {
            continuousHolder.pending+=1;
            continuousHolder.handler.postDelayed(continuousRunnable, 100);
        } else {
            continuousHolder.pending+=1;
        }
    }

    /**
     * Returns false for a null holder, an empty listener set or an unconnected client, which
     * callers treat as a reason to retry. Returns true once connected, even when permission is
     * missing; in that case each listener gets onLocationResult(null), and a one-shot group is
     * cleared so its retry loop ends.
     */
    private boolean tryRequestUpdates(CallbackHolder someHolder) {
        if (someHolder != null && someHolder.callbacks.size() != 0 && apiClient != null && apiClient.isConnected()) {
            int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION);
            if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
                // Results arrive on the holder handler's looper, the thread that constructed this
                // object.
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, someHolder.request, someHolder.callback, someHolder.handler.getLooper());
            } else {
                // Permission not enabled
                for (LocationCallback cb : someHolder.callbacks) {
                    if (cb != null) {
                        cb.onLocationResult(null);
                    }
                }
                if (someHolder.oneShot) {
                    LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, someHolder.callback);
                    someHolder.callbacks.clear();
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Only the continuous callback is removed; one-shot requests already made keep running. With
     * no connected client nothing happens.
     */
    public void stopLocationUpdates() {
        if (apiClient != null && apiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, continuousHolder.callback);
        }
    }

    /**
     * Builds the client once, then calls connect whenever it is not connected; the outcome arrives
     * later through onConnected or onConnectionFailed.
     */
    private void ensureConnected() {
        try {
            if (apiClient == null) {
                apiClient = new GoogleApiClient.Builder(context)
                        .addApi(LocationServices.API)
                        .addConnectionCallbacks(this)
                        .addOnConnectionFailedListener(this)
                        .build();
            }

            if (!apiClient.isConnected()) {
                apiClient.connect();
            }
        }
        catch (Exception ex) {
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        // The check uses the one-shot request, which getLocationOneShot creates.
        // setAlwaysShow(true) asks for the settings dialog to be shown when a resolution is
        // offered.
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(oneShotHolder.request);
        builder.setAlwaysShow(true);
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(apiClient, builder.build());
        result.setResultCallback(this);
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {

    }

    /**
     * Each status code handled here ends without an action, so the check has no effect on the
     * requests.
     */
    @Override
    public void onResult(@NonNull LocationSettingsResult locationSettingsResult) {
        final Status status = locationSettingsResult.getStatus();
        switch (status.getStatusCode()) {
            case LocationSettingsStatusCodes.SUCCESS:
                // All location settings are satisfied.
                break;
            case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                // Location settings are not satisfied, but this can be fixed
                // by showing the user a dialog.
                break;
            case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                // Location settings are not satisfied. However, we have no way
                // to fix the settings so we won't show the dialog.
                break;
        }
    }
}
