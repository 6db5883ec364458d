/*
 * Mutable set of five independent boolean route preferences with getters and setters. A new
 * instance asks for neither the shortest route nor accessibility, and it allows stairs, elevators
 * and escalators. Each setter changes only its own flag and does no check against the others.
 */
package com.calvitia.ui.models.beans.map;

public class RouteOptions {
    private boolean shortestRoute = false;
    private boolean accessibilityRequired = false;
    /**
     * These three flags start true, so a caller must clear them to exclude stairs, elevators or
     * escalators.
     */
    private boolean allowStairs = true;
    private boolean allowElevators = true;
    private boolean allowEscalators = true;

    public boolean isShortestRoute() {
        return shortestRoute;
    }

    public void setShortestRoute(boolean shortestRoute) {
        this.shortestRoute = shortestRoute;
    }

    public boolean isAccessibilityRequired() {
        return accessibilityRequired;
    }

    public void setAccessibilityRequired(boolean accessibilityRequired) {
        this.accessibilityRequired = accessibilityRequired;
    }

    public boolean isAllowStairs() {
        return allowStairs;
    }

    public void setAllowStairs(boolean allowStairs) {
        this.allowStairs = allowStairs;
    }

    public boolean isAllowElevators() {
        return allowElevators;
    }

    public void setAllowElevators(boolean allowElevators) {
        this.allowElevators = allowElevators;
    }

    public boolean isAllowEscalators() {
        return allowEscalators;
    }

    public void setAllowEscalators(boolean allowEscalators) {
        this.allowEscalators = allowEscalators;
    }
}
