/*
 * RoutingManager.requestRouting calls one of these per request, from its routing thread, once the
 * core answers.
 */
package com.calvitia.positioning.coreObjects;

import com.calvitia.corepositioning.cppObjects.swig.CppRouteResponse;

import java.util.List;

/** The answer to a route request. */
public interface RoutingRequestCallback {
    void onSuccess(RoutingResponse response);

    void onError(CppRouteResponse.SDKErrorType errorType, List<String> alertIds);
}
