package com.calvitia.corepositioning.cppObjects.swig;

/** An entity near the user and how far it is, in metres. */
public class CppEntityZoneDistance {
    private final CppEntityZone entityZone;
    private final double distance;

    public CppEntityZoneDistance(CppEntityZone entityZone, double distance) {
        this.entityZone = entityZone;
        this.distance = distance;
    }

    public CppEntityZone getEntityZone() {
        return entityZone;
    }

    public double getDistance() {
        return distance;
    }
}
