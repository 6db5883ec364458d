package com.calvitia.corepositioning.cppObjects.swig;

/** The features the licence allows: all of them while it is verified, none otherwise. */
public class SDKPermissions {
    private static volatile boolean verified;

    public static boolean isPositioning() {
        return verified;
    }

    public static boolean isMap() {
        return verified;
    }

    public static boolean isRouting() {
        return verified;
    }

    public static boolean isGeofence() {
        return verified;
    }

    static void setLicenceVerified(boolean licenceVerified) {
        verified = licenceVerified;
    }
}
