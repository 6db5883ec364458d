/*
 * An immutable latitude and longitude pair in degrees, with no range checks.
 */
package com.calvitia.corepositioning.cppObjects.swig;

/** WGS84 latitude and longitude in degrees. */
public class LatLng {
    private final double latitude;
    private final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    @Override
    public String toString() {
        // Prints with no space and Java's default double formatting, e.g. 1.5 and -0.25 give
        // 1.5,-0.25.
        return latitude + "," + longitude;
    }
}
