package com.calvitia.positioning.coreObjects;

import android.os.Handler;
import android.os.Looper;

import com.calvitia.corepositioning.cppObjects.swig.CppRouteResponse;
import com.calvitia.corepositioning.cppObjects.swig.CppRoutingManager;
import com.calvitia.corepositioning.cppObjects.swig.IMercatorZone;
import com.calvitia.corepositioning.cppObjects.swig.MercatorZone;
import com.calvitia.positioning.core.network.property_metadata.datasource.MetadataRepository;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Routes, estimates and navigation through the core's routing manager. */
public class RoutingManager {
    private final CppRoutingManager cppRoutingManager;
    private final MetadataRepository metadataRepository;
    private final ExecutorService requests = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "CalvitiaRouting");
        thread.setDaemon(true);
        return thread;
    });

    public RoutingManager(CppRoutingManager cppRoutingManager, MetadataRepository metadataRepository) {
        this.cppRoutingManager = cppRoutingManager;
        this.metadataRepository = metadataRepository;
    }

    /**
     * Answered on a routing thread (estimates are computed on the caller's): the callback hears the
     * routes, or the error: UNKNOWN_USER_POSITION_WAYFINDING when the route starts at the user's
     * position and the core has none on a property's routing graph, NO_ROUTE_FOUND when a
     * destination can't be reached with the links the options allow, ALERT_BLOCKING_ROUTE (with
     * the alerts' ids) when the route crosses the zone of a blocking alert.
     */
    public void requestRouting(RouteRequest request, RoutingRequestCallback callback) {
        requests.execute(() -> {
            RouteOptions options = request.getRouteOptions();
            Waypoint start = request.getStartWaypoint();
            List<MercatorZone> destinations = new ArrayList<>();
            for (Waypoint destination : request.getDestinationWaypoints()) {
                destinations.add(destination.getCppWaypoint().getZone());
            }
            CppRouteResponse response = cppRoutingManager.requestRoute(start != null ? start.getCppWaypoint().getZone() : null,
                    destinations, options.allowsElevators(), options.allowsEscalators(), options.allowsStairs(),
                    options.isOptimizeRoute());
            if (!response.isSuccessful()) {
                callback.onError(response.getError(), response.getAlertIds());
                return;
            }
            boolean startAtUserLocation = start == null || options.getFromCurrentLocation();
            List<Route> routes = new ArrayList<>();
            for (CppRouteResponse.CppRoute route : response.getRoutes()) {
                routes.add(new Route(route, start, request.getDestinationWaypoints(), startAtUserLocation, metadataRepository));
            }
            callback.onSuccess(new RoutingResponse(response, routes));
        });
    }

    /**
     * Follows the user along the route; the callback hears progress as the core reports positions,
     * on the main thread (the screens it updates live there).
     */
    public void startNavigationMode(Route route, RoutingStatusCallback callback) {
        if (route == null) {
            callback.onRoutingStatus(false, null);
            return;
        }
        cppRoutingManager.startNavigation(route.cppRoute, new Navigation(route, callback));
    }

    public void stopNavigationMode() {
        cppRoutingManager.stopNavigation();
    }

    /** From the user's position to the zone; null when there is no route. */
    public DistanceTime requestEstimate(IMercatorZone destination, RouteOptions options) {
        return estimate(null, destination, options);
    }

    /** From one zone to another (a null source is the user's position); null when there is no route. */
    public DistanceTime requestEstimate(IMercatorZone source, IMercatorZone destination, RouteOptions options) {
        return estimate(source, destination, options);
    }

    /** From the user's position to the waypoint; null when there is no route. */
    public DistanceTime requestEstimate(Waypoint waypoint, RouteOptions options) {
        return waypoint != null ? estimate(null, waypoint.getCppWaypoint().getZone(), options) : null;
    }

    private DistanceTime estimate(IMercatorZone source, IMercatorZone destination, RouteOptions options) {
        if (destination == null) {
            return null;
        }
        RouteOptions given = options != null ? options : new RouteOptions();
        CppRouteResponse response = cppRoutingManager.requestRoute(source, Collections.singletonList(destination),
                given.allowsElevators(), given.allowsEscalators(), given.allowsStairs(), false);
        return response.isSuccessful() ? DistanceTime.ofMetres(response.getRoutes().get(0).getDistance()) : null;
    }

    /** Navigation ends, and route requests not yet answered are dropped. */
    public void onDestroy() {
        cppRoutingManager.stopNavigation();
        requests.shutdownNow();
    }

    /**
     * Hands the core's navigation events on as the routing objects of the route being followed,
     * each posted to the main thread.
     */
    private final class Navigation implements CppRoutingManager.NavigationListener {
        private final RoutingStatusCallback callback;
        private final Handler main = new Handler(Looper.getMainLooper());
        private Route route;

        Navigation(Route route, RoutingStatusCallback callback) {
            this.route = route;
            this.callback = callback;
        }

        @Override
        public void onStatus(boolean navigating, CppRouteResponse.CppRoute cppRoute) {
            Route followed = route;
            main.post(() -> callback.onRoutingStatus(navigating, followed));
        }

        @Override
        public void onInstruction(CppRouteResponse.CppRouteNode shown, CppRouteResponse.CppRouteNode next) {
            RouteNode shownNode = route.node(shown);
            RouteNode nextNode = route.node(next);
            main.post(() -> callback.onRouteInstruction(shownNode, nextNode));
        }

        @Override
        public void onSegmentReached(int segmentIndex) {
            List<RouteSegment> segments = route.getSegments();
            main.post(() -> callback.onRouteSegmentReached(segments.get(segmentIndex), new ArrayList<>(segments.subList(0, segmentIndex)),
                    new ArrayList<>(segments.subList(segmentIndex + 1, segments.size()))));
        }

        @Override
        public void onProgress(int segmentIndex, double distance, CppRouteResponse.CppRouteNode nextKeyPoint) {
            route.setWalked(distance);
            RouteUserProgress progress = new RouteUserProgress(route, route.getSegments().get(segmentIndex), distance,
                    route.node(nextKeyPoint));
            main.post(() -> callback.onUserProgressAlongRoute(progress));
        }

        @Override
        public void onRecalculation(CppRouteResponse.CppRoute cppRoute) {
            route = new Route(cppRoute, null, route.getDestinations(), true, metadataRepository);
            Route recalculated = route;
            main.post(() -> callback.onRouteRecalculation(recalculated));
        }

        @Override
        public void onDestinationReached() {
            Waypoint destination = route.getFinalDestination();
            main.post(() -> callback.onDestinationReached(destination));
        }
    }
}
