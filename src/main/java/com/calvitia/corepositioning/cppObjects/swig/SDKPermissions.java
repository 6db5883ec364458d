package com.calvitia.corepositioning.cppObjects.swig;

/** The features the verified licence allows. */
public class SDKPermissions {
    public static boolean isPositioning() {
        throw new UnsupportedOperationException("licence");
    }

    public static boolean isMap() {
        throw new UnsupportedOperationException("licence");
    }

    public static boolean isRouting() {
        throw new UnsupportedOperationException("licence");
    }

    public static boolean isGeofence() {
        throw new UnsupportedOperationException("licence");
    }
}
