/*
 * Checks one runtime permission at a time (camera, fine location or external storage reading) for
 * an activity and, when it is missing, starts the grant flow. If the system says a rationale is
 * due, a Snackbar with an explanation stays up until the user taps OK, which then sends the
 * request; otherwise the request goes out at once. Each check returns true only when the
 * permission is already granted, so a false result means the answer arrives later through the
 * activity's permission result callback under the request code used here.
 */
package com.calvitia.ui.utils.common;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.calvitia.ui.R;

public class PermissionManager {

    /**
     * Request code for the storage request; camera uses the literal 1 and location uses 0, so the
     * activity's result handler tells the three apart by these numbers.
     */
    public static final int REQUEST_READ_EXTERNAL_STORAGE = 2;

    public static boolean checkCamera(final Activity activity, boolean showRationale) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            // With showRationale false and a rationale due, nothing is shown and no request is
            // sent; the method just returns false.
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.CAMERA)) {
                if (showRationale) {
                    // The Snackbar is anchored on the first child of the activity's content frame,
                    // which assumes the content view is already set and that child is a ViewGroup.
                    Snackbar.make((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0),
                            R.string.permission_camera_rationale,
                            Snackbar.LENGTH_INDEFINITE)
                            .setAction(android.R.string.ok, view -> ActivityCompat.requestPermissions(activity,
                                    new String[]{Manifest.permission.CAMERA}, 1))
                            .show();
                }
            } else {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.CAMERA},
                        1);
            }
            return false;
        }

        return true;
    }

    public static boolean checkLocation(final Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_FINE_LOCATION)) {
                // Unlike checkCamera, the rationale here is always shown when due.
                Snackbar.make((ViewGroup) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0),
                        R.string.permission_location_rationale,
                        Snackbar.LENGTH_INDEFINITE)
                        .setAction(android.R.string.ok, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                ActivityCompat.requestPermissions(activity,
                                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                                        0);
                            }
                        })
                        .show();
            } else {
                ActivityCompat.requestPermissions(activity,
                        new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                        0);
            }
            return false;
        }else {
            return true;
        }
    }

    public static boolean checkExternalStorage(final Activity context) {
        if (ContextCompat.checkSelfPermission(context,
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // read_external_storage permission has not been granted yet.
            // Request it directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(context,
                    Manifest.permission.READ_EXTERNAL_STORAGE)) {
                Snackbar.make((ViewGroup) ((ViewGroup) context.findViewById(android.R.id.content)).getChildAt(0),
                        R.string.permission_external_storage,
                        Snackbar.LENGTH_INDEFINITE)
                        .setAction(android.R.string.ok, view -> ActivityCompat.requestPermissions(context,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                REQUEST_READ_EXTERNAL_STORAGE))
                        .show();
            } else {
                ActivityCompat.requestPermissions(context,
                        new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                        REQUEST_READ_EXTERNAL_STORAGE);
            }
            return false;
        } else {
            return true;
        }
    }
}
