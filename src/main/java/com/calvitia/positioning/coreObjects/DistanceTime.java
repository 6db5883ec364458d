package com.calvitia.positioning.coreObjects;

import com.calvitia.corepositioning.cppObjects.swig.CppRoutingManager;

/** A distance along a route in metres and the walking time it takes in minutes. */
public class DistanceTime {
    private final float distanceMeters;
    private final double timeMinutes;

    public DistanceTime(float distanceMeters, double timeMinutes) {
        this.distanceMeters = distanceMeters;
        this.timeMinutes = timeMinutes;
    }

    /** The distance with the time the core counts for walking it. */
    static DistanceTime ofMetres(double metres) {
        return new DistanceTime((float) metres, CppRoutingManager.secondsToWalk(metres) / 60);
    }

    public float getDistanceMeters() {
        return distanceMeters;
    }

    public double getTimeMinutes() {
        return timeMinutes;
    }
}
