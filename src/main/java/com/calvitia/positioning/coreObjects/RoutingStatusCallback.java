package com.calvitia.positioning.coreObjects;

/** Follows a navigation along a route. */
public interface RoutingStatusCallback {
}
