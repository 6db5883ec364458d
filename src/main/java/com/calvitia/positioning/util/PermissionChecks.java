/*
 * Runs the runtime-permission flow for fine location, plus Bluetooth advertise, scan and connect
 * on API 31 and later. Once everything is granted, it starts network location updates whose fixes
 * are reverse-geocoded into city and place names. The activity calls processPermissionChecks to
 * start and must forward its onRequestPermissionsResult here, and denials loop back into
 * processPermissionChecks. A default-preferences flag, permission_fully_denied, remembers across
 * launches that a request made after a rationale was refused, which switches the flow to a dialog
 * that opens the app's settings page. A snackbar shown while the provider is off offers the
 * location settings screen.
 */
package com.calvitia.positioning.util;

import android.Manifest;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.material.snackbar.Snackbar;
import com.calvitia.positioning.R;
import com.calvitia.positioning.util.interfaces.DialogListener;
import com.calvitia.positioning.util.interfaces.OnPermissionsReadyCallback;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

public class PermissionChecks {

    AppCompatActivity activity;

    private LocationManager locationManager;
    private LocationListener locationListener;
    /**
     * Written from a background thread by the geocoder, and null until the first fix resolves to
     * an address.
     */
    private String cityName;
    private String locationLongName;

    private OnPermissionsReadyCallback callback;

    /**
     * Request code used when no rationale was due. A denial under it only re-runs the checks.
     */
    private final int requestCode = 103;
    /**
     * Request code used after a rationale was shown. A denial under it sets the fully-denied flag.
     */
    private final int fullyDeniedRequestCode = 104;

    /**
     * view only anchors the location snackbar, and cb is told when all permissions are granted.
     */
    public PermissionChecks(AppCompatActivity activity, View view, OnPermissionsReadyCallback cb) {

        this.activity = activity;
        this.callback = cb;

        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);

        // Indefinite, so it stays up until a provider-enabled callback dismisses it or the user
        // taps Enable to open location settings.
        Snackbar snackbar = Snackbar
                .make(view, activity.getString(R.string.request_location), Snackbar.LENGTH_INDEFINITE)
                .setAction(activity.getString(R.string.enable), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        activity.startActivity(intent);
                    }
                });


        locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(@NonNull Location location) {

                Geocoder geocoder = new Geocoder(activity.getApplicationContext(), Locale.getDefault());
                // Geocoder lookups block, so each fix is resolved on a new single-thread executor
                // instead of the calling thread.
                Executors.newSingleThreadExecutor().execute(() -> {geocode(geocoder, location);});
            }

            private void geocode(Geocoder geocoder, Location location) {
                List<Address> addresses;
                try {
                    // Only the first result is used. cityName takes the locality, and
                    // locationLongName joins locality, admin area and country with commas. An
                    // IOException leaves both fields as they were.
                    addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    if (addresses != null && addresses.size() > 0) {

                        cityName = addresses.get(0).getLocality();
                        locationLongName = addresses.get(0).getLocality() + ", " + addresses.get(0).getAdminArea() + ", " + addresses.get(0).getCountryName();
                    }
                } catch (IOException e) {}
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {

            }

            @Override
            public void onProviderEnabled(@NonNull String provider) {
                snackbar.dismiss();
            }

            @Override
            public void onProviderDisabled(@NonNull String provider) {
                snackbar.show();

            }
        };

        // Removes the listener when the activity is destroyed so location updates stop with it.
        activity.getLifecycle().addObserver(new DefaultLifecycleObserver() {
            @Override
            public void onDestroy(@NonNull LifecycleOwner owner) {
                locationManager.removeUpdates(locationListener);
            }
        });

    }

    /**
     * Reports whether the GPS provider is switched on in system settings. It does not look at
     * granted permissions.
     */
    public boolean hasLocationGPSPermission(){
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public void processPermissionChecks() {
        String[] requestedPermissions;
        // Bluetooth advertise, scan and connect are runtime permissions only from API 31. Connect
        // is what turning Bluetooth on needs.
        if (Build.VERSION.SDK_INT >= 31) { // Android 12+
            requestedPermissions = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.BLUETOOTH_ADVERTISE,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT
            };
        } else {
            requestedPermissions = new String[]{
                    Manifest.permission.ACCESS_FINE_LOCATION
            };
        }

        // Starts true and is ANDed with each check, so a single missing permission makes the whole
        // set count as not granted.
        boolean areAllPermissionsGranted = true;
        for (String permission : requestedPermissions) {
            boolean isGranted = ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED;
            areAllPermissionsGranted = areAllPermissionsGranted && isGranted;
        }

        // When everything is granted, a stale fully-denied flag is cleared so a later revocation
        // starts from the normal request path. Updates with 0 ms and 0 m deliver every network
        // fix.
        if (areAllPermissionsGranted){
            callback.onLocationPermissionisGranted();
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
            saveFullyDenied(false);
            return;
        }

        boolean fullyDeniedExpected = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("permission_fully_denied", false);

        // After a refused post-rationale request, the flow stops asking and instead offers the
        // app's details page in settings, where the user can grant access by hand.
        if (fullyDeniedExpected) {
            String text = activity.getResources().getString(R.string.permission_location_disabled_msg);
            String ok = activity.getResources().getString(R.string.open_settings);
            CalvitiaDialog.show(activity, text, ok, new DialogListener() {
                @Override
                public void OnPositiveClick(Dialog dialog) {
                    Intent i = new Intent();
                    i.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    i.setData(Uri.fromParts("package", activity.getPackageName(), null));
                    activity.startActivity(i);
                }

                @Override
                public void OnNegativeClick(Dialog dialog) {
                }
            });
            return;
        }

        boolean shouldShowFineLocationRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                activity,
                Manifest.permission.ACCESS_FINE_LOCATION
        );

        // Only advertise is queried for the Bluetooth rationale; scan and connect are not checked
        // separately.
        boolean shouldShowBluetoothRationale = false;
        if (Build.VERSION.SDK_INT >= 31) {
            shouldShowBluetoothRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                    activity,
                    Manifest.permission.BLUETOOTH_ADVERTISE
            );
        }

        // Picks the combined message when both rationales apply, otherwise the one that does. It
        // stays null when neither applies, as on a first request.
        String rationaleMessage = null;
        if (Build.VERSION.SDK_INT >= 31) {
            if (shouldShowFineLocationRationale && shouldShowBluetoothRationale) {
                rationaleMessage = activity.getResources().getString(R.string.permission_location_and_bluetooth_rationale_message);
            } else if (shouldShowFineLocationRationale) {
                rationaleMessage = activity.getResources().getString(R.string.permission_location_rationale_message);
            } else if (shouldShowBluetoothRationale) {
                rationaleMessage = activity.getResources().getString(R.string.permission_bluetooth_rationale_message);
            }
        } else {
            if (shouldShowFineLocationRationale) {
                rationaleMessage = activity.getResources().getString(R.string.permission_location_rationale_message);
            }
        }

        if (rationaleMessage != null) {
            // Show rationale message before requesting permission
            String ok = activity.getResources().getString(android.R.string.ok);
            CalvitiaDialog.show(activity, rationaleMessage, ok, new DialogListener() {
                @Override
                public void OnPositiveClick(Dialog dialog) {
                    // The location rationale flag chooses the request code. For example, after one
                    // refusal shouldShow is true, so the request goes out as 104, and a second
                    // refusal then sets permission_fully_denied.
                    requestPermissions(shouldShowFineLocationRationale, requestedPermissions);
                }

                @Override
                public void OnNegativeClick(Dialog dialog) {
                }
            });
        } else {
            // No rationale needed, show custom disclosure dialog with requestPermission callback
            PermissionDisclosureDialogFragment dialog = PermissionDisclosureDialogFragment.newInstance();
            // The disclosure dialog comes first when no rationale is due, and the system request
            // only runs from its listener.
            dialog.setListener(() -> {
                requestWithFlag(shouldShowFineLocationRationale, requestedPermissions);
            });
            dialog.show(activity.getSupportFragmentManager(), PermissionDisclosureDialogFragment.TAG);
        }
    }

    /**
     * Plain pass-through to requestPermissions with the same arguments.
     */
    private void requestWithFlag(boolean isShouldShowValue, String[] requestedPermissions) {
        requestPermissions(isShouldShowValue, requestedPermissions);
    }

    private void requestPermissions(boolean isShouldShowValue, String[] requestedPermissions) {
        if (isShouldShowValue){
            ActivityCompat.requestPermissions(activity, requestedPermissions, fullyDeniedRequestCode);
        }
        else {
            ActivityCompat.requestPermissions(activity, requestedPermissions, requestCode);
        }

    }

    /**
     * Returns true for either of this class's request codes, even when nothing is done, and false
     * otherwise so the activity can route the result elsewhere.
     */
    public boolean onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults){
        if (requestCode == this.requestCode || requestCode == fullyDeniedRequestCode) {
            // An empty result means the request was interrupted. It is consumed without changing
            // state or prompting again.
            if (grantResults.length == 0) {
                return true;
            }
            boolean wasDenied = false;
            // Stops at the first non-granted entry, since one denial is enough to treat the whole
            // request as denied.
            for(int i = 0; i < grantResults.length; i++) {
                if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    wasDenied = true;
                    String deniedPerm = permissions[i];
                    break;
                }
            }

            if(!wasDenied) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
                callback.onLocationPermissionisGranted();
                saveFullyDenied(false);
            } else {
                // Only a refusal under 104 sets the flag, so the re-run lands in the
                // settings-dialog branch. A refusal under 103 simply re-runs the normal rationale
                // or disclosure flow.
                if(requestCode == fullyDeniedRequestCode){
                    saveFullyDenied( true );
                }

                processPermissionChecks();
            }
            return true;

        }

        return false;
    }

    /**
     * Stored with apply, which writes to disk asynchronously, while the in-memory value is already
     * updated for the next read in processPermissionChecks.
     */
    private void saveFullyDenied(boolean fullyDenied) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        preferences.edit().putBoolean("permission_fully_denied", fullyDenied).apply();
    }


    /**
     * Returns true only when an adapter exists and is enabled. When it is disabled, the method
     * shows a prompt and returns false immediately. The Enable choice asks the system to turn it
     * on and takes effect later, so callers must check again.
     */
    public boolean checkBluetoothPermissions(){
        //check if Bluetooth is enabled
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if(bluetoothAdapter == null){
            // device does not support bluetooth
            return false;
        }else{
            if(bluetoothAdapter.isEnabled()){
                // bluetooth is enabled
                return true;
            }else{
                // Enable asks the system to turn Bluetooth on through ACTION_REQUEST_ENABLE, while
                // the other button only closes the prompt.
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(activity.getApplicationContext().getString(R.string.enable_bluetooth_improve_accuracuy))
                        .setPositiveButton(
                                activity.getApplicationContext().getString(R.string.enable), (dialog, id) -> activity.startActivity(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE))
                        )
                        .setNegativeButton(activity.getApplicationContext().getString(R.string.desable), (dialog, id) -> {

                        });
                Dialog dialog = builder.create();
                dialog.getWindow().getAttributes().windowAnimations = R.style.dialog_animation;
                dialog.show();
            }
        }
        return false;
    }

    /**
     * Null until a network fix has been geocoded, and it may change as later fixes arrive.
     */
    public String getCityName() {
        return cityName;
    }

    public String getLocationLongName() {
        return locationLongName;
    }
}
