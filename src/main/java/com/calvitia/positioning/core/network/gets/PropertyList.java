package com.calvitia.positioning.core.network.gets;

import java.util.List;
import java.util.Map;

/** The server's property list, as answered to POST MapData/PropertyList/. */
public class PropertyList {

    public static class Response {
        public Map<Integer, PropertyInfoResponse> propertyMap;
    }

    /** One property's info; stored as JSON and read by the core. */
    public static class PropertyInfoResponse {
        public int propertyId;
        public int propertyDataMaxVersion;
        public double latitude;
        public double longitude;
        public List<BuildingInfoResponse> buildings;
    }

    public static class BuildingInfoResponse {
        public int buildingId;
        public int buildingDataMaxVersion;
        public int defaultFloorId;
        public List<FloorInfoResponse> floors;
    }

    public static class FloorInfoResponse {
        public int floorId;
        public int floorNumber;
        public double z;
    }
}
