package com.calvitia.positioning.coreObjects;

import java.util.List;

/** A route the core computed. */
public class Route {
    /** The route's segments in travel order. */
    public List<RouteSegment> getSegments() {
        throw new UnsupportedOperationException("routing");
    }

    public RouteNode getStartRouteNode() {
        throw new UnsupportedOperationException("routing");
    }

    public boolean isStartAtUserLocation() {
        throw new UnsupportedOperationException("routing");
    }

    public RouteSegment getStartRouteSegment() {
        throw new UnsupportedOperationException("routing");
    }

    public RouteSegment getLastRouteSegment() {
        throw new UnsupportedOperationException("routing");
    }
}
