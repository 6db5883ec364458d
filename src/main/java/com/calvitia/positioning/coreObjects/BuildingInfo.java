package com.calvitia.positioning.coreObjects;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.calvitia.corepositioning.cppObjects.swig.CppBuildingInfo;
import com.calvitia.corepositioning.cppObjects.swig.CppFloorInfo;
import com.calvitia.positioning.core.network.property_metadata.datasource.MetadataRepository;
import com.calvitia.positioning.core.network.property_metadata.response.Cms;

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

    /** Null while the property metadata is not loaded or names no such building. */
    public String getLongName() {
        Cms.Building metadata = metadata(metadataRepository, getPropertyId(), getBuildingId());
        return metadata != null ? Cms.localized(metadata.longName) : null;
    }

    /** Null while the property metadata is not loaded or names no such building. */
    public String getShortName() {
        Cms.Building metadata = metadata(metadataRepository, getPropertyId(), getBuildingId());
        return metadata != null ? Cms.localized(metadata.shortName) : null;
    }

    /** Null while the property metadata is not loaded or names no such building (as the next three). */
    public String getDescription() {
        Cms.Building metadata = metadata(metadataRepository, getPropertyId(), getBuildingId());
        return metadata != null ? Cms.localized(metadata.description) : null;
    }

    public String getFullAddress() {
        Cms.Building metadata = metadata(metadataRepository, getPropertyId(), getBuildingId());
        return metadata != null ? metadata.fullAddress : null;
    }

    public String getPhoneNumber() {
        Cms.Building metadata = metadata(metadataRepository, getPropertyId(), getBuildingId());
        return metadata != null ? metadata.phoneNumber : null;
    }

    public String getWebsite() {
        Cms.Building metadata = metadata(metadataRepository, getPropertyId(), getBuildingId());
        return metadata != null ? metadata.website : null;
    }

    /** The floor the building is shown on first; null if the property list names no such floor. */
    public FloorInfo getDefaultFloor() {
        CppFloorInfo floor = cppBuildingInfo.getFloorInfoMap().get(cppBuildingInfo.getDefaultFloorId());
        return floor != null ? new FloorInfo(floor, metadataRepository) : null;
    }

    /** The building's floors by floor id. */
    public Map<Integer, FloorInfo> getFloorInfos() {
        Map<Integer, FloorInfo> floors = new LinkedHashMap<>();
        for (CppFloorInfo floor : cppBuildingInfo.getFloorInfoMap().values()) {
            floors.put(floor.getFloorId(), new FloorInfo(floor, metadataRepository));
        }
        return floors;
    }

    /** The building's floors, lowest first. */
    public List<FloorInfo> getOrderedFloorInfos() {
        List<FloorInfo> floors = new ArrayList<>(getFloorInfos().values());
        Collections.sort(floors);
        return floors;
    }

    /** The building's floor with that id; null if the property list names no such floor in it. */
    public FloorInfo getFloorInfo(int floorId) {
        CppFloorInfo floor = cppBuildingInfo.getFloorInfoMap().get(floorId);
        return floor != null ? new FloorInfo(floor, metadataRepository) : null;
    }

    /** The building's metadata; null while the property metadata is not loaded or names no such building. */
    static Cms.Building metadata(MetadataRepository metadataRepository, int propertyId, int buildingId) {
        Cms.Property property = metadataRepository.getProperty(propertyId);
        if (property != null) {
            for (Cms.Building building : property.buildings) {
                if (building.buildingId == buildingId) {
                    return building;
                }
            }
        }
        return null;
    }
}
