package com.calvitia.positioning.coreObjects;

import com.calvitia.corepositioning.cppObjects.swig.CppBuildingInfo;
import com.calvitia.positioning.core.network.property_metadata.datasource.MetadataRepository;

/** A building of the property list, with its names from the property metadata. */
public class BuildingInfo {
    private final MetadataRepository metadataRepository;
    private final CppBuildingInfo cppBuildingInfo;

    public BuildingInfo(MetadataRepository metadataRepository, CppBuildingInfo cppBuildingInfo) {
        this.metadataRepository = metadataRepository;
        this.cppBuildingInfo = cppBuildingInfo;
    }

    public int getBuildingId() {
        return cppBuildingInfo.getBuildingId();
    }

    public int getPropertyId() {
        return cppBuildingInfo.getPropertyId();
    }
}
