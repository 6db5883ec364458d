/*
 * Turns a core entity-zone distance record into a Java value that keeps a rebuilt EntityZone and
 * the distance read once at construction.
 */
package com.calvitia.positioning.coreObjects;

import com.calvitia.corepositioning.cppObjects.swig.CppEntityZone;
import com.calvitia.corepositioning.cppObjects.swig.CppEntityZoneDistance;

/** An entity near the user and its distance from the user in metres. */
public class EntityZoneDistance {
    private final EntityZone entityZone;
    private final double distance;

    public EntityZoneDistance(CppEntityZoneDistance cppEntityZoneDistance) {
        CppEntityZone zone = cppEntityZoneDistance.getEntityZone();
        // The zone is rebuilt from its four ids, so the result holds a Java EntityZone rather than
        // the core's zone object.
        this.entityZone = new EntityZone(zone.getPropertyId(), zone.getBuildingId(), zone.getFloorId(), zone.getEntityId());
        this.distance = cppEntityZoneDistance.getDistance();
    }

    public EntityZone getEntityZone() {
        return entityZone;
    }

    public double getDistance() {
        return distance;
    }
}
