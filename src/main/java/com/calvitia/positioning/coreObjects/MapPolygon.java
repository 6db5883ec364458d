/*
 * Wraps one core entity and reads its ids and outline from it on each call rather than holding
 * copies. polygonsOf turns the core's entity list into MapPolygons, keeping only POLYGON entities
 * that have a polygon, keyed by entity id in list order; PropertyData calls it on every
 * getPropertyPolygons.
 */
package com.calvitia.positioning.coreObjects;

import com.calvitia.corepositioning.cppObjects.swig.CppEntity;
import com.calvitia.corepositioning.cppObjects.swig.Common;
import com.calvitia.corepositioning.cppObjects.swig.MercatorVector;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The outline of a POLYGON entity of the map data, on the entity's floor. */
public class MapPolygon {
    private final CppEntity cppEntity;

    public MapPolygon(CppEntity cppEntity) {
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

    public MercatorVector getBoundary() {
        // Relies on the entity having a polygon, which polygonsOf checks before wrapping it.
        return cppEntity.getPolygon().getBoundary();
    }

    /** The POLYGON entities among the given ones, by entity id. */
    static Map<Integer, MapPolygon> polygonsOf(List<CppEntity> entities) {
        Map<Integer, MapPolygon> polygons = new LinkedHashMap<>();
        for (CppEntity entity : entities) {
            if (entity.getGeometryType() == Common.GeometryType.POLYGON && entity.getPolygon() != null) {
                // A repeated entity id replaces the earlier polygon but keeps the first one's
                // place in the map's order.
                polygons.put(entity.getEntityId(), new MapPolygon(entity));
            }
        }
        return polygons;
    }
}
