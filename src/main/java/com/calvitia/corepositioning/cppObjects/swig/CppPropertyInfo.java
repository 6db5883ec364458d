package com.calvitia.corepositioning.cppObjects.swig;

/** What the property list tells of a property: its buildings and the newest version of its map data. */
public class CppPropertyInfo {
    private final int propertyId;
    private final int propertyDataMaxVersion;
    private final BuildingInfoMap buildingInfoMap;
    private final LatLng location;

    CppPropertyInfo(int propertyId, int propertyDataMaxVersion, BuildingInfoMap buildingInfoMap, LatLng location) {
        this.propertyId = propertyId;
        this.propertyDataMaxVersion = propertyDataMaxVersion;
        this.buildingInfoMap = buildingInfoMap;
        this.location = location;
    }

    /** Where the property is, as the property list gives it. */
    public LatLng getLocation() {
        return location;
    }

    public int getPropertyId() {
        return propertyId;
    }

    public int getPropertyDataMaxVersion() {
        return propertyDataMaxVersion;
    }

    public BuildingInfoMap getBuildingInfoMap() {
        return buildingInfoMap;
    }
}
