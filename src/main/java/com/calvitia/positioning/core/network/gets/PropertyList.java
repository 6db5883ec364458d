package com.calvitia.positioning.core.network.gets;

import java.util.Map;

/** The server's property list, as answered to POST MapData/PropertyList/. */
public class PropertyList {

    public static class Response {
        public Map<Integer, PropertyInfoResponse> propertyMap;
    }

    /** One property's info; stored as JSON and read by the core. */
    public static class PropertyInfoResponse {
        public int propertyId;
    }
}
