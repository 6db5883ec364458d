package com.calvitia.positioning.coreObjects;

import com.calvitia.corepositioning.cppObjects.swig.CppRouteResponse;
import com.calvitia.positioning.core.network.property_metadata.datasource.MetadataRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/** A route the core computed, with the waypoints of its request. */
public class Route {
    final CppRouteResponse.CppRoute cppRoute;
    final MetadataRepository metadataRepository;
    private final Waypoint start;
    private final List<Waypoint> destinations;
    private final boolean startAtUserLocation;
    private final Map<CppRouteResponse.CppRouteNode, RouteNode> nodes = new IdentityHashMap<>();
    private final List<RouteSegment> segments = new ArrayList<>();
    /** Metres along the route the user has come, while it is navigated. */
    private volatile double walked;

    Route(CppRouteResponse.CppRoute cppRoute, Waypoint start, List<Waypoint> destinations, boolean startAtUserLocation,
          MetadataRepository metadataRepository) {
        this.cppRoute = cppRoute;
        this.start = start;
        this.destinations = destinations;
        this.startAtUserLocation = startAtUserLocation;
        this.metadataRepository = metadataRepository;
        for (CppRouteResponse.CppRouteNode node : cppRoute.getNodes()) {
            nodes.put(node, new RouteNode(this, node));
        }
        for (CppRouteResponse.CppRouteSegment segment : cppRoute.getSegments()) {
            segments.add(new RouteSegment(this, segment));
        }
    }

    /** The route's segments in travel order. */
    public List<RouteSegment> getSegments() {
        return segments;
    }

    public RouteNode getStartRouteNode() {
        return node(cppRoute.getNodes().get(0));
    }

    /** True when the request gave no start, or asked to start from the user's location. */
    public boolean isStartAtUserLocation() {
        return startAtUserLocation;
    }

    public RouteSegment getStartRouteSegment() {
        return segments.get(0);
    }

    public RouteSegment getLastRouteSegment() {
        return segments.get(segments.size() - 1);
    }

    /** A route is successful when it has segments to walk. */
    public boolean isSuccessful() {
        return !segments.isEmpty();
    }

    /** The start waypoint's name; empty when the request gave no start. */
    public String getStartName() {
        return start != null && start.getName() != null ? start.getName() : "";
    }

    /** The name of the destination the route ends at. */
    public String getDestinationName() {
        return getFinalDestination().getName();
    }

    /** The route's whole length and walking time. */
    public DistanceTime requestEstimate() {
        return DistanceTime.ofMetres(cppRoute.getDistance());
    }

    /** Null: routes are not computed around alerts (the core holds none), so none detours. */
    public DistanceTime getDetourDistanceTime() {
        return null;
    }

    public boolean hasAlertDetour() {
        return false;
    }

    /** The alerts along the route: none. */
    public List<String> getAlertIds() {
        return Collections.emptyList();
    }

    Waypoint getFinalDestination() {
        List<Integer> order = cppRoute.getStopOrder();
        return destinations.get(order.get(order.size() - 1));
    }

    Waypoint getDestination(int index) {
        return destinations.get(index);
    }

    List<Waypoint> getDestinations() {
        return destinations;
    }

    RouteNode node(CppRouteResponse.CppRouteNode node) {
        return node != null ? nodes.get(node) : null;
    }

    double getWalked() {
        return walked;
    }

    void setWalked(double walked) {
        this.walked = walked;
    }
}
