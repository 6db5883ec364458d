package com.calvitia.positioning.coreObjects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** A request for routes from a start (none: the user's position) to one or several destinations. */
public class RouteRequest {
    private final RouteOptions routeOptions;
    private final Waypoint startWaypoint;
    private final List<Waypoint> destinationWaypoints;

    private RouteRequest(Builder builder) {
        this.routeOptions = builder.routeOptions != null ? builder.routeOptions : new RouteOptions();
        this.startWaypoint = builder.startWaypoint;
        this.destinationWaypoints = Collections.unmodifiableList(new ArrayList<>(builder.destinationWaypoints));
    }

    public List<Waypoint> getDestinationWaypoints() {
        return destinationWaypoints;
    }

    /** Null when the route starts at the user's position. */
    Waypoint getStartWaypoint() {
        return startWaypoint;
    }

    RouteOptions getRouteOptions() {
        return routeOptions;
    }

    /** Builds a request; null waypoints (searchables without a location) are left out. */
    public static class Builder {
        private RouteOptions routeOptions;
        private Waypoint startWaypoint;
        private final List<Waypoint> destinationWaypoints = new ArrayList<>();

        public Builder setRouteOptions(RouteOptions routeOptions) {
            this.routeOptions = routeOptions;
            return this;
        }

        public Builder setStartWaypoint(Waypoint startWaypoint) {
            this.startWaypoint = startWaypoint;
            return this;
        }

        public Builder addDestinationWaypoint(Waypoint destinationWaypoint) {
            if (destinationWaypoint != null) {
                destinationWaypoints.add(destinationWaypoint);
            }
            return this;
        }

        public RouteRequest build() {
            return new RouteRequest(this);
        }
    }
}
