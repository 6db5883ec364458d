package com.calvitia.positioning.coreObjects;

/** How far the user has come along a route during navigation. */
public class RouteUserProgress {
    public RouteSegment getCurrentSegment() {
        throw new UnsupportedOperationException("routing");
    }
}
