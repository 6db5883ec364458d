package com.calvitia.positioning.coreObjects;

import com.calvitia.corepositioning.cppObjects.swig.CppBuildingData;
import com.calvitia.corepositioning.cppObjects.swig.CppEntity;
import com.calvitia.corepositioning.cppObjects.swig.IMercatorPolygon;
import com.calvitia.positioning.BuildingSearchEntities;
import com.calvitia.positioning.core.network.property_metadata.datasource.MetadataRepository;

import java.util.LinkedHashMap;
import java.util.Map;

/** The map data of a building that the core has loaded. */
public class BuildingData {
    private final MetadataRepository metadataRepository;
    private final CppBuildingData cppBuildingData;
    private final Map<Integer, Entity> buildingEntities = new LinkedHashMap<>();

    public BuildingData(MetadataRepository metadataRepository, CppBuildingData cppBuildingData) {
        this.metadataRepository = metadataRepository;
        this.cppBuildingData = cppBuildingData;
        for (CppEntity entity : cppBuildingData.getEntities()) {
            buildingEntities.put(entity.getEntityId(), new Entity(metadataRepository, entity));
        }
    }

    /** The building's entities on all floors by entity id. */
    public Map<Integer, Entity> getBuildingEntities() {
        return buildingEntities;
    }

    public Entity getEntity(int entityId) {
        return buildingEntities.get(entityId);
    }

    /** The building's searchable places (its searchable entities, each place once). */
    public BuildingSearchEntities getBuildingSearchEntities() {
        return new BuildingSearchEntities(buildingEntities.values());
    }

    public int getPropertyId() {
        return cppBuildingData.getPropertyId();
    }

    public BuildingInfo getBuildingInfo() {
        return new BuildingInfo(metadataRepository, cppBuildingData.getBuildingInfo());
    }

    /** The building's outline; null if the map data has none. */
    public IMercatorPolygon getBuildingBoundary() {
        return cppBuildingData.getBuildingBoundary();
    }

    /** The building's POLYGON entities on all floors, by entity id. */
    public Map<Integer, MapPolygon> getBuildingPolygons() {
        return MapPolygon.polygonsOf(cppBuildingData.getEntities());
    }

    /** Always empty: the map data format has no line geometry. */
    public Map<Integer, MapPolyline> getBuildingPolylines() {
        return new LinkedHashMap<>();
    }

    /** The building's POINT entities on all floors, by entity id. */
    public Map<Integer, MapPoint> getBuildingPoints() {
        return MapPoint.pointsOf(cppBuildingData.getEntities());
    }
}
