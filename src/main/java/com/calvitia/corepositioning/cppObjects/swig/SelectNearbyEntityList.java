package com.calvitia.corepositioning.cppObjects.swig;

/** The entities near the user, nearest first, for the user to choose where they are. */
public class SelectNearbyEntityList {
    private final EntityZoneDistanceVector entityZoneDistances;

    public SelectNearbyEntityList(EntityZoneDistanceVector entityZoneDistances) {
        this.entityZoneDistances = entityZoneDistances;
    }

    public EntityZoneDistanceVector getEntityZoneDistances() {
        return entityZoneDistances;
    }
}
