package com.calvitia.corepositioning.cppObjects.swig;

/** A named place of the map data (a store, a room, a building...). */
public class CppEntity {
    private int propertyId;
    private int buildingId;
    private int floorId;
    private int entityId;
    private Common.MapDataType mapDataType;

    public CppEntity() {
    }

    public CppEntity(Common.MapDataType mapDataType, int propertyId, int buildingId, int floorId, int entityId) {
        this.mapDataType = mapDataType;
        this.propertyId = propertyId;
        this.buildingId = buildingId;
        this.floorId = floorId;
        this.entityId = entityId;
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
}
