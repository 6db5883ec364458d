package com.calvitia.positioning.coreObjects;

/** A distance along a route in metres and the walking time it takes in minutes. */
public class DistanceTime {
    private final float distanceMeters;
    private final double timeMinutes;

    public DistanceTime(float distanceMeters, double timeMinutes) {
        this.distanceMeters = distanceMeters;
        this.timeMinutes = timeMinutes;
    }

    public float getDistanceMeters() {
        return distanceMeters;
    }

    public double getTimeMinutes() {
        return timeMinutes;
    }
}
