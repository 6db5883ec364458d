package com.calvitia.positioning.coreObjects;

import com.calvitia.corepositioning.cppObjects.swig.BuildingInfoMap;
import com.calvitia.corepositioning.cppObjects.swig.CppPropertyInfo;
import com.calvitia.positioning.core.network.property_metadata.datasource.MetadataRepository;
import com.calvitia.positioning.core.network.property_metadata.response.Cms;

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

    /** Null while the property metadata is not loaded. */
    public String getLongName() {
        Cms.Property metadata = metadataRepository.getProperty(getPropertyId());
        return metadata != null ? Cms.localized(metadata.longName) : null;
    }

    /** Null while the property metadata is not loaded. */
    public String getShortName() {
        Cms.Property metadata = metadataRepository.getProperty(getPropertyId());
        return metadata != null ? Cms.localized(metadata.shortName) : null;
    }
}
