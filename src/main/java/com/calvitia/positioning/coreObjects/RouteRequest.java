package com.calvitia.positioning.coreObjects;

import java.util.List;

/** A request for routes between waypoints. */
public class RouteRequest {
    public List<Waypoint> getDestinationWaypoints() {
        throw new UnsupportedOperationException("routing");
    }
}
