package com.calvitia.positioning.coreObjects;

import com.calvitia.corepositioning.cppObjects.swig.CppWaypoint;

/** A stop of a route, or a place an analytics event is about. */
public class Waypoint {
    private final String name;
    private final CppWaypoint cppWaypoint;

    public Waypoint(String name, CppWaypoint cppWaypoint) {
        this.name = name;
        this.cppWaypoint = cppWaypoint;
    }

    public String getName() {
        return name;
    }

    public CppWaypoint getCppWaypoint() {
        return cppWaypoint;
    }

    /** Null for a waypoint outside any building. */
    public Integer getBuildingId() {
        throw new UnsupportedOperationException("routing");
    }
}
