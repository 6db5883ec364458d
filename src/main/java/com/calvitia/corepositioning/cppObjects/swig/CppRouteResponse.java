package com.calvitia.corepositioning.cppObjects.swig;

/** The core's answer to a route request. */
public class CppRouteResponse {
    public enum SDKErrorType {
        UNKNOWN_USER_POSITION_WAYFINDING,
        ALERT_BLOCKING_ROUTE,
        NO_ROUTING_PERMISSIONS;

        public final int swigValue() {
            return ordinal();
        }
    }
}
