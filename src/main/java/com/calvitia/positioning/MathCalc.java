package com.calvitia.positioning;

import com.calvitia.corepositioning.cppObjects.swig.IMercator;
import com.calvitia.corepositioning.cppObjects.swig.Mercator;
import com.calvitia.corepositioning.cppObjects.swig.MercatorVector;
import com.calvitia.corepositioning.cppObjects.swig.MercatorZone;
import com.calvitia.corepositioning.cppObjects.swig.Position;

/** Plane geometry on Mercator points. */
public class MathCalc {

    /**
     * How far the place is from the position for a walker: the distance on the map plane plus the
     * height between their floors (their z), so that a place on another floor counts as farther.
     */
    public static double distanceWithFloorPenalty(CoreApi coreApi, Position position, MercatorZone place) {
        return distance(position, place) + Math.abs(position.getZ() - place.getZ());
    }

    /** distanceWithFloorPenalty from the user's last known position; null while it or the place is unknown. */
    public static Number distanceWithFloorPenaltyFromUser(CoreApi coreApi, MercatorZone place) {
        Position position = coreApi.locationManager().getLastKnownPosition();
        if (position == null || place == null) {
            return null;
        }
        return distanceWithFloorPenalty(coreApi, position, place);
    }

    /** Straight-line distance on the map plane, in map units. */
    public static double distance(IMercator point1, IMercator point2) {
        return Math.hypot(point1.getX() - point2.getX(), point1.getY() - point2.getY());
    }

    /**
     * The area centroid of a polygon given by its boundary points, or the mean of the points when
     * the area is zero. Null for an empty polygon.
     */
    public static Mercator centroid(MercatorVector polygon) {
        if (polygon == null || polygon.isEmpty()) {
            return null;
        }
        // Taken about the first point: map coordinates are large, and their products would lose
        // the polygon's own size to rounding.
        double ox = polygon.get(0).getX();
        double oy = polygon.get(0).getY();
        double area = 0;
        double cx = 0;
        double cy = 0;
        for (int i = 0, n = polygon.size(); i < n; i++) {
            Mercator a = polygon.get(i);
            Mercator b = polygon.get((i + 1) % n);
            double ax = a.getX() - ox, ay = a.getY() - oy, bx = b.getX() - ox, by = b.getY() - oy;
            double cross = ax * by - bx * ay;
            area += cross;
            cx += (ax + bx) * cross;
            cy += (ay + by) * cross;
        }
        if (area == 0) {
            double sx = 0;
            double sy = 0;
            for (Mercator point : polygon) {
                sx += point.getX();
                sy += point.getY();
            }
            return new Mercator(sx / polygon.size(), sy / polygon.size());
        }
        return new Mercator(ox + cx / (3 * area), oy + cy / (3 * area));
    }
}
