package com.calvitia.positioning.coreObjects;

/** A request for routes between waypoints. */
public class RouteRequest {
}
