/*
 * Kinds of route segment; swigValue is each constant's declaration index, so reordering the
 * constants changes it.
 */
package com.calvitia.corepositioning.cppObjects.swig;

public enum RouteSegmentType {
    ROUTE_WITHIN_PROPERTY,
    ROUTE_WITHIN_BUILDING;

    public final int swigValue() {
        return ordinal();
    }
}
