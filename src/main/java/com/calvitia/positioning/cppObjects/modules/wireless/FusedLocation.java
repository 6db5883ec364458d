/*
 * Wraps the Google Play services fused location provider to deliver one Location, or null, to a
 * Callback, and offers three ways in. getCurrentLocation and getLastKnownLocation set options,
 * rebuild mGoogleApiClient and connect it, and onConnected then either returns a fresh enough
 * cached fix or starts live updates. getLocationOneShot uses a separate client that a Handler
 * polls every 100 ms until it connects. Live fixes from both clients go through onLocationChanged,
 * which keeps the most accurate fix until mRequiredCount fixes have arrived, reports it, and calls
 * reset to clear the shared state and disconnect the main client.
 */
package com.calvitia.positioning.cppObjects.modules.wireless;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.calvitia.positioning.R;

import java.util.Calendar;

public class FusedLocation implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener
{
    public static final String TAG = "FusedLocation";
    private GoogleApiClient mGoogleApiClient;
    protected LocationRequest mLocationRequest;
    private Context mContext;
    private Location mBestLocation = null;
    /**
     * The starting value is replaced by updatePriority before either public request method builds
     * its request.
     */
    private int mPriority = 102;
    private boolean mInProgress = false;
    private int mLocationCount = 0;
    private long mMaxLocationAge = 5000;//max age of a cached location that can be used
    private float mMaxAccuracy = 50;//50 meters accuracy
    /**
     * Number of fixes onLocationChanged waits for before reporting; getLastKnownLocation does not
     * set it, so it keeps the last count given, 1 by default.
     */
    private int mRequiredCount = 1;

    /**
     * Makes onConnected try the cached fix before starting live updates.
     */
    private boolean mUseLastLocation = false;

    public Callback mCallback = null;

    public static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000;
    /**
     * 1000 / 2 gives a fastest interval of 500 ms.
     */
    public static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS = UPDATE_INTERVAL_IN_MILLISECONDS / 2;

    LocationRequest oneShotUpdateRequest = null;

    /**
     * Created with no looper argument, so it posts to the looper of the thread that constructs
     * this object, and the one-shot polling runs there.
     */
    Handler handler = new Handler();
    LocationRequest oneShotRequest = null;
    GoogleApiClient oneShotClient = null;
    int connectAttempts = 0;

    /**
     * Polls every 100 ms until oneShotClient is connected, then asks for high-accuracy updates
     * delivered on the current looper; without fine-location permission it reports null through
     * onLocationChanged instead.
     */
    private Runnable oneShotRunnable = new Runnable() {
        @Override
        public void run() {
            if (oneShotUpdateRequest == null)
            {
                oneShotUpdateRequest = LocationRequest.create()
                        .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                        .setInterval(1000)//1 seconds
                        .setFastestInterval(500);//0.5 seconds
            }//find a fix to location as soon as possible
            if (oneShotClient == null || !oneShotClient.isConnected())
            {
                // client not connected yet, retry shortly
                connectAttempts++;
                handler.postDelayed(oneShotRunnable, 100);
                return;
            }
            if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED)
                LocationServices.FusedLocationApi.requestLocationUpdates(oneShotClient, oneShotUpdateRequest, new LocationCallback(){
                    @Override
                    public void onLocationResult(LocationResult result){
                        onLocationChanged(result.getLastLocation());
                        // A count of zero right after onLocationChanged means reset ran because
                        // the required count was reached, for example 1 of 1. stopLocationUpdates
                        // only detaches the main client, so this callback removes itself from
                        // oneShotClient here.
                        if (mLocationCount == 0)
                            LocationServices.FusedLocationApi.removeLocationUpdates(oneShotClient, this);
                    }
                    @Override
                    public void onLocationAvailability(LocationAvailability availability){
                        // availability changes are not acted upon
                    }
                }, Looper.myLooper());
            else
                onLocationChanged(null);
            connectAttempts++;
        }
    };

    public interface Callback
    {
        void onLocationResult(Location location);
    }

    public FusedLocation(Context mContext, Callback mCallback)
    {
        this.mContext = mContext;
        this.mCallback = mCallback;
    }

    /**
     * updatePriority must run before buildGoogleApiClient, because createLocationRequest reads
     * mPriority; if neither GPS nor the network provider is enabled, no connection is made and the
     * callback is not invoked.
     */
    public void getCurrentLocation(int count)
    {
        this.mRequiredCount = count;
        updatePriority();

        buildGoogleApiClient();
        mUseLastLocation = false;
        mInProgress = true;
        if (canGetLocation()) {
            mGoogleApiClient.connect();
        }
    }

    /**
     * The parameters shadow the fields; the values stored here are the age and accuracy limits
     * that onConnected checks against the cached fix.
     */
    public void getLastKnownLocation(long mMaxLocationAge ,float mMaxAccuracy)
    {
        this.mMaxLocationAge = mMaxLocationAge;
        this.mMaxAccuracy = mMaxAccuracy;
        updatePriority();

        buildGoogleApiClient();
        mUseLastLocation = true;
        mInProgress = true;
        if (canGetLocation()) {
            mGoogleApiClient.connect();
        }
    }

    public void getLocationOneShot()
    {
        // Create the location request to start receiving updates
        if (oneShotRequest == null)
        {
            oneShotRequest = LocationRequest.create()
                    .setNumUpdates(1) //one shot
                    .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                    .setInterval(0);
        }
        // The client is built once and reused by later calls; if no provider is enabled on the
        // first call, null is reported at once through onLocationChanged.
        if (oneShotClient == null)
        {
            if (!canGetLocation())
            {
                onLocationChanged(null);
                return;
            }
            oneShotClient = new GoogleApiClient.Builder(mContext).addApi(LocationServices.API).build();
            oneShotClient.connect();
        }
        // The first connection check runs 100 ms later.
        handler.postDelayed(oneShotRunnable, 100);
    }

    public void setCallback(Callback mCallback)
    {
        this.mCallback = mCallback;
    }

    /**
     * Replaces any earlier client and rebuilds mLocationRequest from the current mPriority.
     */
    protected synchronized void buildGoogleApiClient()
    {
        mGoogleApiClient = new GoogleApiClient.Builder(mContext)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

        createLocationRequest();
    }

    protected void createLocationRequest()
    {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(mPriority);
    }

    /**
     * Updates arrive through this object's LocationListener role in onLocationChanged; a missing
     * permission reports null and resets instead.
     */
    public void startLocationUpdates()
    {
        try {
            LocationServices.FusedLocationApi.requestLocationUpdates(this.mGoogleApiClient, this.mLocationRequest, this);
        }catch (SecurityException e)
        {
            // location permission not granted
            if (mCallback != null)
                mCallback.onLocationResult(null);
            reset();
        }
    }

    /**
     * Updates are removed only when the main client is connected, but reset runs either way.
     */
    public void stopLocationUpdates()
    {
        if ( mGoogleApiClient != null && mGoogleApiClient.isConnected())
            LocationServices.FusedLocationApi.removeLocationUpdates(this.mGoogleApiClient, this);
        reset();
    }

    /**
     * Every call counts, null ones included, and a smaller accuracy radius is better, with ties
     * going to the newer fix. Example with a required count of 3 and accuracies 20, 35 and 15 m:
     * the best fix is 20 after two calls, becomes 15 on the third, is reported, and updates stop.
     */
    @Override
    public void onLocationChanged(Location location)
    {
        mLocationCount ++;

        if (mBestLocation == null)
            mBestLocation = location;
        else
        {
            if (location != null && location.getAccuracy() <= mBestLocation.getAccuracy())
                mBestLocation = location;
        }
        if (mLocationCount >= mRequiredCount)
        {
            mCallback.onLocationResult(mBestLocation);
            stopLocationUpdates();
        }
        else
        {
            // Only refreshes mPriority; it takes effect the next time createLocationRequest builds
            // a request.
            updatePriority();
        }
    }

    /**
     * Because reset zeroes the count after each report, this returns null afterwards unless the
     * argument is 0 or less.
     */
    public Location getLocation(int numberOfCountsWeWait)
    {
        if (mLocationCount >= numberOfCountsWeWait)
        {
            return mBestLocation;
        }
        return null;
    }

    /**
     * With the defaults, a cached fix that is 3 s old with 30 m accuracy is reported at once,
     * while one 6 s old starts live updates. In that case the rejected fix stays in mBestLocation,
     * so a live fix replaces it only if it is at least as accurate.
     */
    @Override
    public void onConnected(Bundle bundle)
    {
        if (mUseLastLocation)
        {
            try {
                mBestLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
            }catch (SecurityException e)
            {
                // location permission not granted
            }
            if (mBestLocation != null && ((Calendar.getInstance().getTime().getTime() - mBestLocation.getTime()) < mMaxLocationAge) && mBestLocation.getAccuracy() <= mMaxAccuracy) {
                // abort, got a recent and accurate enough cached fix
                mCallback.onLocationResult(mBestLocation);
                reset();
            }
            else
            {
                startLocationUpdates();
            }
        }
        else {
            startLocationUpdates();
        }
    }

    /**
     * Reconnects; onConnected then runs again and restarts the request flow.
     */
    @Override
    public void onConnectionSuspended(int status)
    {
        mGoogleApiClient.connect();
    }

    /**
     * Reports null to the callback without resetting any state.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult)
    {
        if (mCallback != null)
        {
            mCallback.onLocationResult(null);
        }
    }

    public void showSettingsAlert()
    {
        // An AlertDialog needs an Activity window, so with any other context this does nothing.
        if (!(mContext instanceof Activity))
        {
            return;
        }
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(mContext);
        alertDialog.setTitle(mContext.getString(R.string.gps_settings));

        alertDialog.setMessage(mContext.getString(R.string.gps_not_enabled) + " " + mContext.getString(R.string.app_uses_gps_go_to_settings_menu));

        alertDialog.setPositiveButton(mContext.getString(R.string.settings), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Opens the system location-source settings screen so the user can turn on a
                // provider.
                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                mContext.startActivity(intent);
            }
        });

        alertDialog.setNegativeButton(mContext.getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        alertDialog.show();
    }

    /**
     * Clears the fix, the count and both flags, and disconnects only the main client;
     * oneShotClient stays connected.
     */
    public void reset()
    {
        mLocationCount = 0;
        mBestLocation = null;
        mInProgress = false;
        mUseLastLocation = false;

        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
    }

    /**
     * True when either provider is enabled; when both are disabled, both request paths give up
     * before connecting.
     */
    public boolean canGetLocation()
    {
        return isNetworkEnabled() || isGPSEnabled();
    }

    public boolean isNetworkEnabled()
    {
        LocationManager locationManager = (LocationManager) this.mContext.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    public boolean isGPSEnabled()
    {
        LocationManager locationManager = (LocationManager)mContext.getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * Chooses high accuracy when GPS is on, balanced power with only the network provider, and
     * no-power otherwise.
     */
    private void updatePriority()
    {
        if (isGPSEnabled())
        {
            mPriority = LocationRequest.PRIORITY_HIGH_ACCURACY;
            return;
        }
        if (isNetworkEnabled())
        {
            mPriority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
            return;
        }
        mPriority = LocationRequest.PRIORITY_NO_POWER;
    }

    public boolean isInProgress()
    {
        return mInProgress;
    }
}
