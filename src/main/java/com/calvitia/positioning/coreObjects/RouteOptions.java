package com.calvitia.positioning.coreObjects;

/** What a route may use, and whether it starts at the user's position. */
public class RouteOptions {
    private final boolean includeElevators;
    private final boolean includeEscalators;
    private final boolean includeStairs;
    private final boolean fromCurrentLocation;
    private final boolean accessibility;

    public RouteOptions(boolean includeElevators, boolean includeEscalators, boolean includeStairs,
                        boolean fromCurrentLocation, boolean accessibility) {
        this.includeElevators = includeElevators;
        this.includeEscalators = includeEscalators;
        this.includeStairs = includeStairs;
        this.fromCurrentLocation = fromCurrentLocation;
        this.accessibility = accessibility;
    }
}
