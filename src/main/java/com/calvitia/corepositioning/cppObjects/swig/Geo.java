package com.calvitia.corepositioning.cppObjects.swig;

/** Web Mercator (EPSG:3857) arithmetic: map units are metres on the projection plane. */
final class Geo {
    static final double EARTH_RADIUS = 6378137.0;

    private Geo() {
    }

    /** Real metres per map unit at a map y (the projection stretches by 1 / cos(latitude)). */
    static double metresPerUnit(double y) {
        return Math.cos(latitude(y));
    }

    static double latitude(double y) {
        return 2 * Math.atan(Math.exp(y / EARTH_RADIUS)) - Math.PI / 2;
    }

    static LatLng toLatLng(IPoint point) {
        return new LatLng(Math.toDegrees(latitude(point.getY())), Math.toDegrees(point.getX() / EARTH_RADIUS));
    }

    /** Ground distance in metres between two map points. */
    static double distance(IPoint a, IPoint b) {
        return Math.hypot(a.getX() - b.getX(), a.getY() - b.getY()) * metresPerUnit((a.getY() + b.getY()) / 2);
    }

    /** Great-circle distance in metres. */
    static double distance(LatLng a, LatLng b) {
        double dLat = Math.toRadians(b.getLatitude() - a.getLatitude());
        double dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(a.getLatitude()))
                * Math.cos(Math.toRadians(b.getLatitude())) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * EARTH_RADIUS * Math.asin(Math.min(1, Math.sqrt(h)));
    }
}
