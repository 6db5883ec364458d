package com.calvitia.positioning.coreObjects;

import com.calvitia.corepositioning.cppObjects.swig.CppEntity;
import com.calvitia.corepositioning.cppObjects.swig.CppPropertyData;
import com.calvitia.positioning.core.network.property_metadata.datasource.MetadataRepository;

import java.util.LinkedHashMap;
import java.util.Map;

/** The map data of a property that the core has loaded. */
public class PropertyData {
    private final MetadataRepository metadataRepository;
    private final CppPropertyData cppPropertyData;
    private final Map<Integer, Entity> propertyEntities = new LinkedHashMap<>();

    public PropertyData(MetadataRepository metadataRepository, CppPropertyData cppPropertyData) {
        this.metadataRepository = metadataRepository;
        this.cppPropertyData = cppPropertyData;
        for (CppEntity entity : cppPropertyData.getEntities()) {
            propertyEntities.put(entity.getEntityId(), new Entity(metadataRepository, entity));
        }
    }

    /** The property's own entities (buildings, outdoor places) by entity id. */
    public Map<Integer, Entity> getPropertyEntities() {
        return propertyEntities;
    }

    public Entity getEntity(int entityId) {
        return propertyEntities.get(entityId);
    }
}
