/*
 * Turns the JSON map documents the core reads into its own types, with Gson filling plain document
 * classes whose field names must match the JSON keys. Property info is parsed from one JSON
 * string; map data arrives as an ObjectDataMap keyed by type code, and read pulls out each
 * document as UTF-8 text. A geometry document is required for property or building data, while a
 * missing beacon, access point or routing graph document becomes an empty list or empty graph.
 */
package com.calvitia.corepositioning.cppObjects.swig;

import com.google.gson.Gson;
import com.calvitia.positioning.MathCalc;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The map data documents the core reads (their format is written down in stubs/server/README.md),
 * and their conversion to the core's types.
 */
final class MapDataDocuments {
    /**
     * Type codes keying each document in an ObjectDataMap; read looks documents up by exactly
     * these numbers.
     */
    static final int PROPERTY_GEOMETRY = 200;
    static final int OUTDOOR_ROUTING_GRAPH = 600;
    static final int BUILDING_GEOMETRY = 800;
    static final int BEACONS = 1400;
    static final int ACCESS_POINTS = 1600;
    static final int ROUTING_GRAPH = 1800;

    private static final Gson GSON = new Gson();

    /**
     * Field names are the JSON keys Gson fills by reflection, so renaming a field stops that key
     * being read.
     */
    static class PropertyInfo {
        int propertyId;
        int propertyDataMaxVersion;
        double latitude;
        double longitude;
        /**
         * Initialised so a document that omits buildings still parses to an empty list.
         */
        List<BuildingInfo> buildings = new ArrayList<>();
    }

    static class BuildingInfo {
        int buildingId;
        int buildingDataMaxVersion;
        int defaultFloorId;
        List<FloorInfo> floors = new ArrayList<>();
    }

    static class FloorInfo {
        int floorId;
        int floorNumber;
        double z;
    }

    static class Geometry {
        double[][] boundary = new double[0][];
        List<Floor> floors = new ArrayList<>();
        List<Entity> entities = new ArrayList<>();
    }

    static class Floor {
        int floorId;
        double[][] boundary = new double[0][];
    }

    static class Entity {
        int entityId;
        /**
         * Stays -1 when the JSON omits the key; for building geometry, entities replaces it with
         * the building's own id.
         */
        int buildingId = -1;
        int floorId = -1;
        /**
         * "POINT" makes the entity read its point; any other value, null included, makes it a
         * polygon read from polygon.
         */
        String geometry;
        double[][] polygon;
        double[] point;
    }

    static class Beacons {
        List<Beacon> beacons = new ArrayList<>();
    }

    /** A BLE beacon; txPower is the RSSI at 1 m. */
    static class Beacon {
        String uuid;
        int major;
        int minor;
        int floorId;
        double x;
        double y;
        int txPower;
    }

    static class AccessPoints {
        List<AccessPoint> accessPoints = new ArrayList<>();
    }

    /** A Wi-Fi access point; txPower is the RSSI at 1 m. */
    static class AccessPoint {
        String bssid;
        int floorId;
        double x;
        double y;
        int txPower;
    }

    static class RoutingGraph {
        List<Node> nodes = new ArrayList<>();
        List<Link> links = new ArrayList<>();
    }

    static class Node {
        int nodeId;
        int floorId;
        double x;
        double y;
        boolean entrance;
    }

    /** WALK, ELEVATOR and STAIRS run both ways, ESCALATOR from `from` to `to` only. */
    static class Link {
        int from;
        int to;
        String type;
    }

    private MapDataDocuments() {
    }

    /**
     * Builds a floor map inside each building map in document order; a repeated floor or building
     * id replaces the earlier entry, and every building takes the top-level property id.
     */
    static CppPropertyInfo parsePropertyInfo(String json) {
        PropertyInfo doc = GSON.fromJson(json, PropertyInfo.class);
        BuildingInfoMap buildings = new BuildingInfoMap();
        for (BuildingInfo building : doc.buildings) {
            FloorInfoMap floors = new FloorInfoMap();
            for (FloorInfo floor : building.floors) {
                floors.put(floor.floorId, new CppFloorInfo(floor.floorId, floor.floorNumber, floor.z));
            }
            buildings.put(building.buildingId, new CppBuildingInfo(doc.propertyId, building.buildingId,
                    building.buildingDataMaxVersion, building.defaultFloorId, floors));
        }
        return new CppPropertyInfo(doc.propertyId, doc.propertyDataMaxVersion, buildings,
                new LatLng(doc.latitude, doc.longitude));
    }

    /** Null when the map holds no geometry document. */
    static CppPropertyData parsePropertyData(CppPropertyInfo info, ObjectDataMap data) {
        // Without the property's own geometry no data is built, even when an outdoor routing graph
        // is present.
        Geometry geometry = read(data, PROPERTY_GEOMETRY, Geometry.class);
        if (geometry == null) {
            return null;
        }
        RoutingGraph graph = read(data, OUTDOOR_ROUTING_GRAPH, RoutingGraph.class);
        // Passing -1 as the building leaves each property entity with the buildingId from its JSON
        // entry, itself -1 when absent.
        return new CppPropertyData(info, new CppPolygon(vector(geometry.boundary)),
                entities(geometry, Common.MapDataType.PROPERTY, info.getPropertyId(), -1),
                graph != null ? graph : new RoutingGraph());
    }

    /** Null when the map holds no geometry document. */
    static CppBuildingData parseBuildingData(CppBuildingInfo info, ObjectDataMap data) {
        Geometry geometry = read(data, BUILDING_GEOMETRY, Geometry.class);
        if (geometry == null) {
            return null;
        }
        // Keeps floors in document order; a floor id listed twice keeps the later boundary.
        Map<Integer, IMercatorPolygon> floors = new LinkedHashMap<>();
        for (Floor floor : geometry.floors) {
            floors.put(floor.floorId, new CppPolygon(vector(floor.boundary)));
        }
        Beacons beacons = read(data, BEACONS, Beacons.class);
        AccessPoints accessPoints = read(data, ACCESS_POINTS, AccessPoints.class);
        RoutingGraph graph = read(data, ROUTING_GRAPH, RoutingGraph.class);
        return new CppBuildingData(info, new CppPolygon(vector(geometry.boundary)), floors,
                entities(geometry, Common.MapDataType.BUILDING, info.getPropertyId(), info.getBuildingId()),
                beacons != null ? beacons.beacons : new ArrayList<>(),
                accessPoints != null ? accessPoints.accessPoints : new ArrayList<>(),
                graph != null ? graph : new RoutingGraph());
    }

    /**
     * A buildingId of 0 or more overrides every entity's own, -1 keeps it; a polygon entity is
     * located at its outline's centroid, a point entity at its point.
     */
    private static List<CppEntity> entities(Geometry geometry, Common.MapDataType type, int propertyId, int buildingId) {
        List<CppEntity> entities = new ArrayList<>();
        for (Entity entity : geometry.entities) {
            boolean point = "POINT".equals(entity.geometry);
            MercatorVector outline = point ? null : vector(entity.polygon);
            Mercator location = point ? new Mercator(entity.point[0], entity.point[1]) : MathCalc.centroid(outline);
            entities.add(new CppEntity(type, propertyId, buildingId >= 0 ? buildingId : entity.buildingId,
                    entity.floorId, entity.entityId,
                    point ? Common.GeometryType.POINT : Common.GeometryType.POLYGON,
                    point ? null : new CppPolygon(outline), location));
        }
        return entities;
    }

    /**
     * Reads only the first two numbers of each point, as x and y; each point needs at least two.
     */
    private static MercatorVector vector(double[][] points) {
        MercatorVector vector = new MercatorVector();
        for (double[] point : points) {
            vector.add(new Mercator(point[0], point[1]));
        }
        return vector;
    }

    /**
     * A missing document gives null, which callers turn into an empty default or a null result;
     * present bytes are decoded as UTF-8 before parsing.
     */
    private static <T> T read(ObjectDataMap data, int type, Class<T> documentClass) {
        ByteArray bytes = data.get(type);
        return bytes == null ? null : GSON.fromJson(new String(bytes.getBytes(), StandardCharsets.UTF_8), documentClass);
    }
}
