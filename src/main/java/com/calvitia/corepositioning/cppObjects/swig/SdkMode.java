/*
 * SDK run modes; swigValue returns the ordinal, so SDK_NAVIGATION is 0 and SDK_SIMULATOR is 2.
 */
package com.calvitia.corepositioning.cppObjects.swig;

public enum SdkMode {
    SDK_NAVIGATION,
    SDK_CALIBRATION,
    SDK_SIMULATOR;

    public final int swigValue() {
        return ordinal();
    }
}
