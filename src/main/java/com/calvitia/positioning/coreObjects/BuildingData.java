package com.calvitia.positioning.coreObjects;

import com.calvitia.corepositioning.cppObjects.swig.CppBuildingData;
import com.calvitia.corepositioning.cppObjects.swig.CppEntity;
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
}
