package com.calvitia.corepositioning.cppObjects.swig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The core's routing: routes, distance and time estimates and navigation. */
public class CppRoutingManager {
    private final CalvitiaPositioningCpp core;
    private final AtomicReference<RouteNavigation> navigation = new AtomicReference<>();

    /** Hears a navigation; it is called on the thread that reports the position. */
    public interface NavigationListener {
        /** Whether navigation along the route started or goes on. */
        void onStatus(boolean navigating, CppRouteResponse.CppRoute route);

        /** The key point to show now and the one after it (null at the last). */
        void onInstruction(CppRouteResponse.CppRouteNode shown, CppRouteResponse.CppRouteNode next);

        void onSegmentReached(int segmentIndex);

        /** Where the user is along the route (metres from its start) and the key point ahead. */
        void onProgress(int segmentIndex, double distance, CppRouteResponse.CppRouteNode nextKeyPoint);

        /** The user left the route: this route from the user's position replaces it. */
        void onRecalculation(CppRouteResponse.CppRoute route);

        void onDestinationReached();
    }

    CppRoutingManager(CalvitiaPositioningCpp core) {
        this.core = core;
    }

    /** Seconds the core counts for walking the distance, vertical links included: at 1.2 m/s. */
    public static double secondsToWalk(double metres) {
        return metres / CalvitiaPositioningCpp.WALK_SPEED;
    }

    /**
     * The route from the start (null: the user's position) to the destinations, over the links the
     * flags allow; the destinations in the order given, or in the order that walks the fewest
     * metres. A zone without a property is placed in the property and building that hold its
     * point. A route that crosses the zone of a blocking alert is refused (ALERT_BLOCKING_ROUTE,
     * with the alerts' keys). Runs on the calling thread; the property's map data is downloaded if
     * needed.
     */
    public CppRouteResponse requestRoute(IMercatorZone start, List<? extends IMercatorZone> destinations, boolean elevators,
                                         boolean escalators, boolean stairs, boolean optimizeOrder) {
        MercatorZone from = start == null ? core.getPosition() : complete(start);
        if (from == null) {
            return CppRouteResponse.failure(start == null ? CppRouteResponse.SDKErrorType.UNKNOWN_USER_POSITION_WAYFINDING
                    : CppRouteResponse.SDKErrorType.NO_ROUTE_FOUND);
        }
        List<MercatorZone> stops = new ArrayList<>();
        List<Integer> indices = new ArrayList<>();
        for (IMercatorZone destination : destinations) {
            MercatorZone stop = complete(destination);
            if (stop == null) {
                return CppRouteResponse.failure(CppRouteResponse.SDKErrorType.NO_ROUTE_FOUND);
            }
            indices.add(stops.size());
            stops.add(stop);
        }
        CppRouteResponse response = RoutePlanner.plan(from, start == null, stops, indices,
                RouteGraph.allowed(elevators, escalators, stairs), optimizeOrder);
        List<String> blocking = response.isSuccessful() ? core.blockingAlerts(response.getRoutes().get(0)) : List.of();
        return blocking.isEmpty() ? response : CppRouteResponse.blockedBy(blocking);
    }

    /** Null for a point outside every property. */
    private MercatorZone complete(IMercatorZone zone) {
        if (zone.getPropertyId() >= 0) {
            return new MercatorZone(zone.getPropertyId(), zone.getBuildingId(), zone.getFloorId(), zone);
        }
        IZone found = core.findPropertyAndBuilding(zone);
        if (found == null) {
            return null;
        }
        int floorId = found.getBuildingId() == zone.getBuildingId() ? zone.getFloorId() : -1;
        return new MercatorZone(found.getPropertyId(), found.getBuildingId(), floorId, zone);
    }

    /**
     * Starts following the user along the route (ending any navigation before): the listener hears
     * the status and the first instruction at once, then progress with each position.
     */
    public void startNavigation(CppRouteResponse.CppRoute route, NavigationListener listener) {
        navigation.set(null);
        if (route == null || route.getSegments().isEmpty()) {
            listener.onStatus(false, route);
            return;
        }
        RouteNavigation started = new RouteNavigation(route, listener);
        listener.onStatus(true, route);
        started.begin();
        navigation.set(started);
    }

    public void stopNavigation() {
        navigation.set(null);
    }

    /** Each position the core reports, for navigation to follow. */
    void onPosition(Position position) {
        RouteNavigation current = navigation.get();
        if (current != null && !current.onPosition(position)) {
            navigation.compareAndSet(current, null);
        }
    }
}
