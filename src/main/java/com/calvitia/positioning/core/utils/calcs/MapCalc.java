package com.calvitia.positioning.core.utils.calcs;

import com.calvitia.corepositioning.cppObjects.swig.Mercator;

/** Conversions between geographic and map coordinates. */
public class MapCalc {

    /**
     * WGS84 semi-major axis in metres, the sphere radius of EPSG:3857.
     */
    private static final double EARTH_RADIUS = 6378137.0;

    /**
     * EPSG:3857 metres. For example, (0, 0) gives (0, 0) and (0, 180) gives x = 20037508.34.
     */
    public static Mercator toMercator(double latitude, double longitude) {
        final double x = EARTH_RADIUS * Math.toRadians(longitude);
        final double y = EARTH_RADIUS * Math.log(Math.tan(Math.PI / 4 + Math.toRadians(latitude) / 2));
        return new Mercator(x, y);
    }
}
