package com.calvitia.corepositioning.cppObjects.swig;

/** Why the core can or cannot show a reliable position. */
public enum ValidBlueDotErrorType {
    kNoError,
    kMissingInertialSensors,
    kMissingBarometer,
    kAlwaysDisable,
    kUnreliableData;

    public final int swigValue() {
        return ordinal();
    }
}
