package com.calvitia.positioning.coreObjects;

import com.calvitia.corepositioning.cppObjects.swig.CppBuildingInfo;
import com.calvitia.corepositioning.cppObjects.swig.CppFloorInfo;
import com.calvitia.corepositioning.cppObjects.swig.CppPropertyInfo;
import com.calvitia.corepositioning.cppObjects.swig.MapDataManager;
import com.calvitia.positioning.core.network.property_metadata.datasource.MetadataRepository;
import com.calvitia.positioning.core.network.property_metadata.response.Cms;

/** A floor of a building of the property list, with its names from the property metadata. */
public class FloorInfo implements Comparable<FloorInfo> {
    private final CppFloorInfo cppFloorInfo;
    private final MetadataRepository metadataRepository;

    public FloorInfo(CppFloorInfo cppFloorInfo, MetadataRepository metadataRepository) {
        this.cppFloorInfo = cppFloorInfo;
        this.metadataRepository = metadataRepository;
    }

    public int getFloorId() {
        return cppFloorInfo.getFloorId();
    }

    /** The building that holds the floor (as metadata() finds it); -1 if the property list has none. */
    public int getBuildingId() {
        CppBuildingInfo holder = null;
        for (CppPropertyInfo property : MapDataManager.getInstance().getPropertyInfos().values()) {
            for (CppBuildingInfo building : property.getBuildingInfoMap().values()) {
                CppFloorInfo floor = building.getFloorInfoMap().get(getFloorId());
                if (floor == cppFloorInfo || (floor != null && holder == null)) {
                    holder = building;
                }
            }
        }
        return holder != null ? holder.getBuildingId() : -1;
    }

    /** The floor's level in its building (0 the ground floor, negative below it). */
    public int getFloorNumber() {
        return cppFloorInfo.getFloorNumber();
    }

    /** Floors order by level, lowest first. */
    @Override
    public int compareTo(FloorInfo other) {
        return Integer.compare(getFloorNumber(), other.getFloorNumber());
    }

    /** Two infos of one floor are equal (floor ids are unique across the property list). */
    @Override
    public boolean equals(Object other) {
        return other instanceof FloorInfo && ((FloorInfo) other).getFloorId() == getFloorId();
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(getFloorId());
    }

    /** Null while the property metadata is not loaded or names no such floor. */
    public String getLongName() {
        Cms.Floor metadata = metadata();
        return metadata != null ? Cms.localized(metadata.longName) : null;
    }

    /** Null while the property metadata is not loaded or names no such floor. */
    public String getShortName() {
        Cms.Floor metadata = metadata();
        return metadata != null ? Cms.localized(metadata.shortName) : null;
    }

    /**
     * The floor's metadata, found through the listed building that holds this floor (the one
     * holding this very floor info, else the first listing its floor id).
     */
    private Cms.Floor metadata() {
        CppPropertyInfo holderProperty = null;
        CppBuildingInfo holder = null;
        for (CppPropertyInfo property : MapDataManager.getInstance().getPropertyInfos().values()) {
            for (CppBuildingInfo building : property.getBuildingInfoMap().values()) {
                CppFloorInfo floor = building.getFloorInfoMap().get(getFloorId());
                if (floor == cppFloorInfo || (floor != null && holder == null)) {
                    holderProperty = property;
                    holder = building;
                }
            }
        }
        if (holder == null) {
            return null;
        }
        Cms.Building metadata = BuildingInfo.metadata(metadataRepository, holderProperty.getPropertyId(), holder.getBuildingId());
        return metadata != null ? find(metadata) : null;
    }

    private Cms.Floor find(Cms.Building building) {
        for (Cms.Floor floor : building.floors) {
            if (floor.floorId == getFloorId()) {
                return floor;
            }
        }
        return null;
    }
}
