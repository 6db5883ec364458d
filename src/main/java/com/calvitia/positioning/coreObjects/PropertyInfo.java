package com.calvitia.positioning.coreObjects;

import com.calvitia.corepositioning.cppObjects.swig.BuildingInfoMap;
import com.calvitia.corepositioning.cppObjects.swig.CppPropertyInfo;
import com.calvitia.positioning.core.network.property_metadata.datasource.MetadataRepository;

/** A property of the property list, with its names from the property metadata. */
public class PropertyInfo {
    private final MetadataRepository metadataRepository;
    private final CppPropertyInfo cppPropertyInfo;

    public PropertyInfo(MetadataRepository metadataRepository, CppPropertyInfo cppPropertyInfo) {
        this.metadataRepository = metadataRepository;
        this.cppPropertyInfo = cppPropertyInfo;
    }

    public int getPropertyId() {
        return cppPropertyInfo.getPropertyId();
    }

    public BuildingInfoMap getBuildingInfoMap() {
        return cppPropertyInfo.getBuildingInfoMap();
    }

    public String getLongName() {
        throw new UnsupportedOperationException("property metadata");
    }

    public String getShortName() {
        throw new UnsupportedOperationException("property metadata");
    }
}
