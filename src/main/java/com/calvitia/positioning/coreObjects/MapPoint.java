/*
 * Wraps one core entity and reads its ids and location from it on each call rather than holding
 * copies. pointsOf turns the core's entity list into MapPoints, keeping only POINT entities that
 * have a location, keyed by entity id in list order; PropertyData calls it on every
 * getPropertyPoints.
 */
package com.calvitia.positioning.coreObjects;

import com.calvitia.corepositioning.cppObjects.swig.CppEntity;
import com.calvitia.corepositioning.cppObjects.swig.Common;
import com.calvitia.corepositioning.cppObjects.swig.MercatorZone;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A POINT entity of the map data, on the entity's floor. */
public class MapPoint {
    private final CppEntity cppEntity;

    public MapPoint(CppEntity cppEntity) {
        this.cppEntity = cppEntity;
    }

    public int getPropertyId() {
        return cppEntity.getPropertyId();
    }

    public int getBuildingId() {
        return cppEntity.getBuildingId();
    }

    public int getFloorId() {
        return cppEntity.getFloorId();
    }

    public int getEntityId() {
        return cppEntity.getEntityId();
    }

    public MercatorZone getLocation() {
        // Builds a new zone on each call, pairing the entity's own property, building and floor
        // ids with its raw location.
        return new MercatorZone(getPropertyId(), getBuildingId(), getFloorId(), cppEntity.getLocation());
    }

    /** The POINT entities among the given ones, by entity id. */
    static Map<Integer, MapPoint> pointsOf(List<CppEntity> entities) {
        Map<Integer, MapPoint> points = new LinkedHashMap<>();
        for (CppEntity entity : entities) {
            if (entity.getGeometryType() == Common.GeometryType.POINT && entity.getLocation() != null) {
                // A repeated entity id replaces the earlier point but keeps the first one's place
                // in the map's order.
                points.put(entity.getEntityId(), new MapPoint(entity));
            }
        }
        return points;
    }
}
