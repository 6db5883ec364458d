package com.calvitia.corepositioning.cppObjects.swig;

/** A geofence that the core watches: a polygon on a floor (or outdoors, floor -1) of a property. */
public class CppGeofenceTrigger {
    private final String key;
    private final int propertyId;
    private final int buildingId;
    private final int floorId;
    private final MercatorVector polygon;

    /** A building or floor id of -1 matches any building or floor of the property. */
    public CppGeofenceTrigger(String key, int propertyId, int buildingId, int floorId, MercatorVector polygon) {
        this.key = key;
        this.propertyId = propertyId;
        this.buildingId = buildingId;
        this.floorId = floorId;
        this.polygon = polygon;
    }

    public String getKey() {
        return key;
    }

    /** Whether the position lies in this geofence. */
    boolean contains(Position position) {
        return position.getPropertyId() == propertyId
                && (buildingId < 0 || position.getBuildingId() == buildingId)
                && (floorId < 0 || position.getFloorId() == floorId)
                && CppPolygon.contains(polygon, position.getX(), position.getY());
    }
}
