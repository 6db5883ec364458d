/*
 * Map interaction kinds for analytics; swigValue returns each constant's ordinal.
 */
package com.calvitia.corepositioning.cppObjects.swig;

public enum MapAnalyticsActionType {
    SELECTED,
    DESELECTED,
    ADD_TO_ITINERARY,
    NAVIGATE;

    public final int swigValue() {
        return ordinal();
    }
}
