package com.calvitia.positioning.coreObjects;

/** How far the user has come along a route during navigation. */
public class RouteUserProgress {
    private final Route route;
    private final RouteSegment currentSegment;
    private final double distance;
    private final RouteNode nextKeyPoint;

    RouteUserProgress(Route route, RouteSegment currentSegment, double distance, RouteNode nextKeyPoint) {
        this.route = route;
        this.currentSegment = currentSegment;
        this.distance = distance;
        this.nextKeyPoint = nextKeyPoint;
    }

    public RouteSegment getCurrentSegment() {
        return currentSegment;
    }

    /** To the instruction shown now. */
    public DistanceTime getDistanceTimeToNextKeyPoint() {
        return DistanceTime.ofMetres(Math.max(0, nextKeyPoint.cppNode.getDistance() - distance));
    }

    public DistanceTime getDistanceTimeToEndOfRoute() {
        return DistanceTime.ofMetres(Math.max(0, route.cppRoute.getDistance() - distance));
    }

    /** Metres along the route from its start. */
    double getDistance() {
        return distance;
    }
}
