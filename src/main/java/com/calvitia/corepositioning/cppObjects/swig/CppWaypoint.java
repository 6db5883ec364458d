package com.calvitia.corepositioning.cppObjects.swig;

/** A stop of a route or a point of interest: where it is and, for an entity, its id (else -1). */
public class CppWaypoint {
    private final MercatorZone zone;
    private final int entityId;

    public CppWaypoint(MercatorZone zone, int entityId) {
        this.zone = zone;
        this.entityId = entityId;
    }

    public MercatorZone getZone() {
        return zone;
    }

    public int getEntityId() {
        return entityId;
    }
}
