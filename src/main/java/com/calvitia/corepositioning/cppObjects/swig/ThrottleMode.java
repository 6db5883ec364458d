package com.calvitia.corepositioning.cppObjects.swig;

/** How the device lets apps scan for Wi-Fi. */
public enum ThrottleMode {
    THROTTLED,
    UNTHROTTLED_SCANS,
    UNTHROTTLED_SYSTEM,
    SCANNING_UNAVAILABLE,
    UNKNOWN_THROTTLE;

    public final int swigValue() {
        return ordinal();
    }
}
