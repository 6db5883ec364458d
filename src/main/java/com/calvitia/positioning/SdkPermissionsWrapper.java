/*
 * Lazily created singleton that forwards each permission query to the static SDKPermissions
 * methods and holds no state of its own. Both getInstance overloads are synchronized and share one
 * instance.
 */
package com.calvitia.positioning;

import android.content.Context;

import com.calvitia.corepositioning.cppObjects.swig.SDKPermissions;

public class SdkPermissionsWrapper {
    private static SdkPermissionsWrapper instance;

    private SdkPermissionsWrapper() {
    }

    public synchronized static SdkPermissionsWrapper getInstance() {
        if (instance == null) {
            instance = new SdkPermissionsWrapper();
        }
        return instance;
    }

    /**
     * The context is ignored, so either overload can be called first and both return the same
     * object.
     */
    public synchronized static SdkPermissionsWrapper getInstance(Context context) {
        if (instance == null) {
            instance = new SdkPermissionsWrapper();
        }
        return instance;
    }

    public boolean isPositioning() {
        return SDKPermissions.isPositioning();
    }

    public boolean isMap() {
        return SDKPermissions.isMap();
    }

    public boolean isRouting() {
        return SDKPermissions.isRouting();
    }

    public boolean isGeofence() {
        return SDKPermissions.isGeofence();
    }
}
