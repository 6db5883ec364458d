package com.calvitia.positioning.coreObjects;

import com.calvitia.corepositioning.cppObjects.swig.CppEntity;
import com.calvitia.positioning.core.network.property_metadata.datasource.MetadataRepository;

/** A place of the map data, with what the property metadata tells of it. */
public class Entity {
    private final MetadataRepository metadataRepository;
    private final CppEntity cppEntity;

    public Entity(MetadataRepository metadataRepository, CppEntity cppEntity) {
        this.metadataRepository = metadataRepository;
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
}
