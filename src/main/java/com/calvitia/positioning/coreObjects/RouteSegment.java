package com.calvitia.positioning.coreObjects;

import com.calvitia.corepositioning.cppObjects.swig.MercatorVector;
import com.calvitia.corepositioning.cppObjects.swig.RouteSegmentType;

/** A part of a route that stays on one floor of a building, or outdoors within a property. */
public class RouteSegment {
    public int getPropertyId() {
        throw new UnsupportedOperationException("routing");
    }

    public int getBuildingId() {
        throw new UnsupportedOperationException("routing");
    }

    public int getFloorId() {
        throw new UnsupportedOperationException("routing");
    }

    public RouteSegmentType getSegmentType() {
        throw new UnsupportedOperationException("routing");
    }

    /** The segment's points in travel order. */
    public MercatorVector getPath() {
        throw new UnsupportedOperationException("routing");
    }

    /** The points of the segment the user has already passed. */
    public MercatorVector getVisitedPath(RouteUserProgress progress) {
        throw new UnsupportedOperationException("routing");
    }

    /** The points of the segment still ahead of the user. */
    public MercatorVector getUpcomingPath(RouteUserProgress progress) {
        throw new UnsupportedOperationException("routing");
    }
}
