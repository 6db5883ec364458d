package com.calvitia.corepositioning.cppObjects.swig;

/** A place of the map data (a store, a room, a building footprint...) and its geometry. */
public class CppEntity {
    private int propertyId;
    private int buildingId;
    private int floorId;
    private int entityId;
    private Common.MapDataType mapDataType;
    private Common.GeometryType geometryType;
    private IMercatorPolygon polygon;
    private Mercator location;

    public CppEntity() {
    }

    CppEntity(Common.MapDataType mapDataType, int propertyId, int buildingId, int floorId, int entityId,
              Common.GeometryType geometryType, IMercatorPolygon polygon, Mercator location) {
        this.mapDataType = mapDataType;
        this.propertyId = propertyId;
        this.buildingId = buildingId;
        this.floorId = floorId;
        this.entityId = entityId;
        this.geometryType = geometryType;
        this.polygon = polygon;
        this.location = location;
    }

    public int getPropertyId() {
        return propertyId;
    }

    public int getBuildingId() {
        return buildingId;
    }

    public int getFloorId() {
        return floorId;
    }

    public int getEntityId() {
        return entityId;
    }

    public Common.MapDataType getMapDataType() {
        return mapDataType;
    }

    public Common.GeometryType getGeometryType() {
        return geometryType;
    }

    /** The outline of a POLYGON entity; null for a POINT. */
    public IMercatorPolygon getPolygon() {
        return polygon;
    }

    /** The point of a POINT entity, the centroid of a POLYGON. */
    public Mercator getLocation() {
        return location;
    }
}
