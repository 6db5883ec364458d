package com.calvitia.positioning.coreObjects;

import com.calvitia.corepositioning.cppObjects.swig.CppRouteResponse;

import java.util.List;

/** The routes the core found for a route request, or why it found none. */
public class RoutingResponse {
    private final CppRouteResponse cppResponse;
    private final List<Route> routes;

    RoutingResponse(CppRouteResponse cppResponse, List<Route> routes) {
        this.cppResponse = cppResponse;
        this.routes = routes;
    }

    public boolean isSuccessful() {
        return cppResponse.isSuccessful();
    }

    /** Null for a successful response. */
    public CppRouteResponse.SDKErrorType getError() {
        return cppResponse.getError();
    }

    public List<Route> getRoutes() {
        return routes;
    }

    /** The route currently chosen among the routes: the core computes one, the shortest. */
    public Route getCurRoute() {
        return routes.isEmpty() ? null : routes.get(0);
    }
}
