/*
 * Licence verification outcomes; swigValue is the ordinal, so reordering constants changes values.
 */
package com.calvitia.corepositioning.cppObjects.swig;

public enum LicenceStatus {
    VERIFIED,
    AWAITING_VERIFICATION,
    ERR_INVALID,
    ERR_EXPIRED,
    ERR_SYNC_REQUIRED,
    ERR_INSUFFICIENT_INFO,
    ERR_INCORRECT_FORMAT,
    ERR_INCORRECT_LICENCE_FILE;

    public final int swigValue() {
        return ordinal();
    }
}
