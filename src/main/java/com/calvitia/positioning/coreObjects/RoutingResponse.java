package com.calvitia.positioning.coreObjects;

import com.calvitia.corepositioning.cppObjects.swig.CppRouteResponse;

import java.util.List;

/** The routes the core found for a route request, or why it found none. */
public class RoutingResponse {
    public boolean isSuccessful() {
        throw new UnsupportedOperationException("routing");
    }

    /** Null for a successful response. */
    public CppRouteResponse.SDKErrorType getError() {
        throw new UnsupportedOperationException("routing");
    }

    public List<Route> getRoutes() {
        throw new UnsupportedOperationException("routing");
    }

    /** The route currently chosen among the routes. */
    public Route getCurRoute() {
        throw new UnsupportedOperationException("routing");
    }
}
