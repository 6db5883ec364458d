package com.calvitia.positioning.coreObjects;

import java.util.List;

/** Follows a navigation along a route. */
public interface RoutingStatusCallback {
    /** Whether navigation along the route could start (or goes on). */
    void onRoutingStatus(boolean success, Route route);

    void onRouteSegmentReached(RouteSegment segment, List<RouteSegment> passedSegments, List<RouteSegment> remainingSegments);

    /** The instruction shown now and the one after it. */
    void onRouteInstruction(RouteNode displayedNode, RouteNode nextNode);

    void onUserProgressAlongRoute(RouteUserProgress progress);

    /** The user left the route and it was computed again. */
    void onRouteRecalculation(Route route);

    void onDestinationReached(Waypoint destination);
}
