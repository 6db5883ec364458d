package com.calvitia.corepositioning.cppObjects.swig;

/** An entity's place: the zone of the entity and its id. */
public class CppEntityZone extends Zone {
    private final int entityId;

    public CppEntityZone(int propertyId, int buildingId, int floorId, int entityId) {
        super(propertyId, buildingId, floorId);
        this.entityId = entityId;
    }

    public int getEntityId() {
        return entityId;
    }
}
