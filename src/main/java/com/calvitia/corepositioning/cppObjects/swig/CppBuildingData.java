/*
 * Holds one building's parsed map data: its info, outline, per-floor outlines, entities, beacons,
 * access points and routing graph. All fields are final and set once by the package-private
 * constructor. The building and property ids are read through the info object rather than stored
 * separately. The point lookup scans the entity list in order. Floor outlines, beacons, access
 * points and the graph are only readable from within the package.
 */
package com.calvitia.corepositioning.cppObjects.swig;

import java.util.List;
import java.util.Map;

/** The map data of a building, as the core parsed it. */
public class CppBuildingData {
    private final CppBuildingInfo buildingInfo;
    private final IMercatorPolygon boundary;
    private final Map<Integer, IMercatorPolygon> floorBoundaries;
    private final List<CppEntity> entities;
    private final List<MapDataDocuments.Beacon> beacons;
    private final List<MapDataDocuments.AccessPoint> accessPoints;
    private final MapDataDocuments.RoutingGraph routingGraph;

    /**
     * Keeps the caller's map and lists as given, without copying them, so later changes made
     * through those references show up here.
     */
    CppBuildingData(CppBuildingInfo buildingInfo, IMercatorPolygon boundary, Map<Integer, IMercatorPolygon> floorBoundaries,
                    List<CppEntity> entities, List<MapDataDocuments.Beacon> beacons,
                    List<MapDataDocuments.AccessPoint> accessPoints, MapDataDocuments.RoutingGraph routingGraph) {
        this.buildingInfo = buildingInfo;
        this.boundary = boundary;
        this.floorBoundaries = floorBoundaries;
        this.entities = entities;
        this.beacons = beacons;
        this.accessPoints = accessPoints;
        this.routingGraph = routingGraph;
    }

    /**
     * Delegates to the info object, so a null info makes this and getPropertyId throw
     * NullPointerException.
     */
    public int getBuildingId() {
        return buildingInfo.getBuildingId();
    }

    public int getPropertyId() {
        return buildingInfo.getPropertyId();
    }

    public CppBuildingInfo getBuildingInfo() {
        return buildingInfo;
    }

    public IMercatorPolygon getBuildingBoundary() {
        return boundary;
    }

    public List<CppEntity> getEntities() {
        return entities;
    }

    /** The polygon entity of the point's floor that holds the point; null if none does. */
    public CppEntity getEntityFromMercator(MercatorZone point) {
        // Returns the first match in list order, so when polygons on one floor overlap, the
        // earlier entity wins. Entities whose polygon is null are skipped before the containment
        // test is run.
        for (CppEntity entity : entities) {
            if (entity.getFloorId() == point.getFloorId() && entity.getPolygon() != null
                    && entity.getPolygon().isPointInPolygon(point)) {
                return entity;
            }
        }
        // Also the result for an empty entity list.
        return null;
    }

    /** Null for a floor the building does not have. */
    IMercatorPolygon getFloorBoundary(int floorId) {
        // The int key is boxed to Integer for the lookup. An absent key yields null rather than an
        // exception.
        return floorBoundaries.get(floorId);
    }

    List<MapDataDocuments.Beacon> getBeacons() {
        return beacons;
    }

    List<MapDataDocuments.AccessPoint> getAccessPoints() {
        return accessPoints;
    }

    MapDataDocuments.RoutingGraph getRoutingGraph() {
        return routingGraph;
    }
}
