package com.calvitia.positioning.coreObjects;

/** What a route may use, whether it starts at the user's position, and whether its stops may be reordered. */
public class RouteOptions {
    private boolean includeElevators = true;
    private boolean includeEscalators = true;
    private boolean includeStairs = true;
    private boolean fromCurrentLocation;
    private boolean accessibility;
    private boolean optimizeRoute;
    private boolean emergency;

    /** Every link allowed, stops in the order given, from a given start. */
    public RouteOptions() {
    }

    /** Every link allowed but for the accessibility rule. */
    public RouteOptions(boolean fromCurrentLocation, boolean accessibility) {
        this.fromCurrentLocation = fromCurrentLocation;
        this.accessibility = accessibility;
    }

    public RouteOptions(boolean includeElevators, boolean includeEscalators, boolean includeStairs,
                        boolean fromCurrentLocation, boolean accessibility) {
        this.includeElevators = includeElevators;
        this.includeEscalators = includeEscalators;
        this.includeStairs = includeStairs;
        this.fromCurrentLocation = fromCurrentLocation;
        this.accessibility = accessibility;
    }

    public void setIncludeElevators(boolean includeElevators) {
        this.includeElevators = includeElevators;
    }

    public void setIncludeEscalators(boolean includeEscalators) {
        this.includeEscalators = includeEscalators;
    }

    public void setIncludeStairs(boolean includeStairs) {
        this.includeStairs = includeStairs;
    }

    public void setFromCurrentLocation(boolean fromCurrentLocation) {
        this.fromCurrentLocation = fromCurrentLocation;
    }

    public boolean getFromCurrentLocation() {
        return fromCurrentLocation;
    }

    /** Keeps stairs and escalators out. */
    public void setAccessibility(boolean accessibility) {
        this.accessibility = accessibility;
    }

    /** Visit the destinations in the order that walks the fewest metres. */
    public void setOptimizeRoute(boolean optimizeRoute) {
        this.optimizeRoute = optimizeRoute;
    }

    /** Keeps elevators out: they are not to be used in an evacuation. */
    public void setEmergency(boolean emergency) {
        this.emergency = emergency;
    }

    boolean allowsElevators() {
        return includeElevators && !emergency;
    }

    boolean allowsEscalators() {
        return includeEscalators && !accessibility;
    }

    boolean allowsStairs() {
        return includeStairs && !accessibility;
    }

    boolean isOptimizeRoute() {
        return optimizeRoute;
    }
}
