package com.calvitia.corepositioning.cppObjects.swig;

import com.google.gson.Gson;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * The map data documents the core reads (their format is written down in stubs/server/README.md),
 * and their conversion to the core's types.
 */
final class MapDataDocuments {
    static final int PROPERTY_GEOMETRY = 200;
    static final int BUILDING_GEOMETRY = 800;

    private static final Gson GSON = new Gson();

    static class PropertyInfo {
        int propertyId;
        int propertyDataMaxVersion;
        double latitude;
        double longitude;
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
        List<Entity> entities = new ArrayList<>();
    }

    static class Entity {
        int entityId;
        int buildingId = -1;
        int floorId = -1;
    }

    private MapDataDocuments() {
    }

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
        return new CppPropertyInfo(doc.propertyId, doc.propertyDataMaxVersion, buildings);
    }

    /** Null when the map holds no geometry document. */
    static CppPropertyData parsePropertyData(CppPropertyInfo info, ObjectDataMap data) {
        Geometry geometry = geometry(data, PROPERTY_GEOMETRY);
        if (geometry == null) {
            return null;
        }
        List<CppEntity> entities = new ArrayList<>();
        for (Entity entity : geometry.entities) {
            entities.add(new CppEntity(Common.MapDataType.PROPERTY, info.getPropertyId(), entity.buildingId,
                    entity.floorId, entity.entityId));
        }
        return new CppPropertyData(info, entities);
    }

    /** Null when the map holds no geometry document. */
    static CppBuildingData parseBuildingData(CppBuildingInfo info, ObjectDataMap data) {
        Geometry geometry = geometry(data, BUILDING_GEOMETRY);
        if (geometry == null) {
            return null;
        }
        List<CppEntity> entities = new ArrayList<>();
        for (Entity entity : geometry.entities) {
            entities.add(new CppEntity(Common.MapDataType.BUILDING, info.getPropertyId(), info.getBuildingId(),
                    entity.floorId, entity.entityId));
        }
        return new CppBuildingData(info, entities);
    }

    private static Geometry geometry(ObjectDataMap data, int type) {
        ByteArray bytes = data.get(type);
        return bytes == null ? null : GSON.fromJson(new String(bytes.getBytes(), StandardCharsets.UTF_8), Geometry.class);
    }
}
