package com.calvitia.corepositioning.cppObjects.swig;

/** What the property list tells of a property: its buildings and the newest version of its map data. */
public class CppPropertyInfo {
    private final int propertyId;
    private final int propertyDataMaxVersion;
    private final BuildingInfoMap buildingInfoMap;

    public CppPropertyInfo(int propertyId, int propertyDataMaxVersion, BuildingInfoMap buildingInfoMap) {
        this.propertyId = propertyId;
        this.propertyDataMaxVersion = propertyDataMaxVersion;
        this.buildingInfoMap = buildingInfoMap;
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
