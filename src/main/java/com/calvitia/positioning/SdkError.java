/*
 * Carries an SDK error as a numeric code and a message, optionally tagged with the native
 * Common.SDKErrorType it came from. from() takes the code from the enum's swig value and keeps the
 * enum. The public constructor leaves the type null, so every is... predicate returns false for
 * errors built that way. ErrorCodes lists fixed numeric codes that can be passed to the
 * constructor.
 */
package com.calvitia.positioning;

import com.calvitia.corepositioning.cppObjects.swig.Common;

public class SdkError {
    public int errorCode;
    /**
     * Null unless the error was built by from(); read only by toString and the predicates.
     */
    private Common.SDKErrorType errorType;
    public String errorMessage;

    public SdkError(int errorCode, String errorMessage) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public static SdkError from(Common.SDKErrorType errorType, String errorMessage) {
        // For a type whose swig value is 5, errorCode becomes 5 and errorType keeps the enum.
        SdkError sdkError = new SdkError(errorType.swigValue(), errorMessage);
        sdkError.errorType = errorType;
        return sdkError;
    }

    @Override
    public String toString() {
        return "SdkError{" +
                "errorCode=" + errorCode +
                ", " + "errorType=" + errorType + '\'' +
                ", " + "errorMessage='" + errorMessage +
                '}';
    }

    public boolean isBuildingErrorType() {
        // Calling equals on the constant means a null errorType yields false instead of throwing;
        // the predicates below follow the same pattern.
        return Common.SDKErrorType.BUILDING_INFO_DOWNLOAD_ERROR.equals(errorType);
    }

    public boolean isGpsErrorType() {
        return Common.SDKErrorType.GET_GPS_LOCATION_ERROR.equals(errorType);
    }

    public boolean isMaploadErrorType() {
        return Common.SDKErrorType.MAP_LOAD_ERROR.equals(errorType);
    }

    public boolean isForceAppUpateErrorType() {
        return Common.SDKErrorType.FORCE_UPDATE_APP.equals(errorType);
    }

    public boolean isNetworkError() {
        return Common.SDKErrorType.NETWORK_ERROR.equals(errorType);
    }

    public boolean isAwaitingLicenceVerification() {
        return Common.SDKErrorType.LICENCE_NOT_YET_VERIFIED.equals(errorType);
    }

    public boolean isLicenceError() {
        return Common.SDKErrorType.LICENCE_ERROR.equals(errorType);
    }

    static public class ErrorCodes {
        /**
         * Error code for an internal error.
         */
        public static final int INTERNAL_ERROR = 9103;
        /**
         * Error code for a call with invalid arguments.
         */
        public static final int INVALID_ARGUMENT = 9101;
        /**
         * Error code for a call made while in an invalid state.
         */
        public static final int INVALID_STATE = 9102;
        /**
         * Error code for unknown errors.
         */
        public static final int UNKNOWN_ERROR = 9199;
    }
}
