package com.calvitia.ui.map.arbitrary_location;

import com.calvitia.corepositioning.cppObjects.swig.Zone;

import java.util.List;

/**
 * A place given from outside the app (a launch argument, as JSON read by Gson): the property,
 * building and floor it is on and its GeoJSON shape, e.g.
 * {"propertyId":1,"buildingId":2,"floorId":3,"shape":{"type":"Point","coordinates":[-79.38,43.65]}}.
 */
public class ArbitraryLocation {
    private int propertyId = -1;
    private int buildingId = -1;
    private int floorId = -1;
    private Shape shape;

    /** A GeoJSON geometry: its type ("Point"…) and coordinates, longitude first. */
    public static class Shape {
        public String type;
        public List<Double> coordinates;
    }

    public ArbitraryLocation() {
    }

    /** The zone the place is in. */
    public Zone getZone() {
        return new Zone(propertyId, buildingId, floorId);
    }

    public Shape getShape() {
        return shape;
    }
}
