package com.calvitia.positioning.coreObjects;

import com.calvitia.corepositioning.cppObjects.swig.CppRoutingManager;
import com.calvitia.corepositioning.cppObjects.swig.IMercatorZone;
import com.calvitia.positioning.core.network.property_metadata.datasource.MetadataRepository;

/** Routes, estimates and navigation through the core's routing manager. */
public class RoutingManager {
    private final CppRoutingManager cppRoutingManager;
    private final MetadataRepository metadataRepository;

    public RoutingManager(CppRoutingManager cppRoutingManager, MetadataRepository metadataRepository) {
        this.cppRoutingManager = cppRoutingManager;
        this.metadataRepository = metadataRepository;
    }

    public void requestRouting(RouteRequest request, RoutingRequestCallback callback) {
        throw new UnsupportedOperationException("routing");
    }

    public void startNavigationMode(Route route, RoutingStatusCallback callback) {
        throw new UnsupportedOperationException("routing");
    }

    public void stopNavigationMode() {
        throw new UnsupportedOperationException("routing");
    }

    /** From the user's position to the zone. */
    public DistanceTime requestEstimate(IMercatorZone destination, RouteOptions options) {
        throw new UnsupportedOperationException("routing");
    }

    public DistanceTime requestEstimate(IMercatorZone source, IMercatorZone destination, RouteOptions options) {
        throw new UnsupportedOperationException("routing");
    }

    /** From the user's position to the waypoint. */
    public DistanceTime requestEstimate(Waypoint waypoint, RouteOptions options) {
        throw new UnsupportedOperationException("routing");
    }

    /** Nothing is held that needs releasing. */
    public void onDestroy() {
    }
}
