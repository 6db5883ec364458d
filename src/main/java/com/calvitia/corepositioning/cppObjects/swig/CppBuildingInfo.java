package com.calvitia.corepositioning.cppObjects.swig;

/** What the property list tells of a building: its floors and the newest version of its map data. */
public class CppBuildingInfo {
    private final int propertyId;
    private final int buildingId;
    private final int buildingDataMaxVersion;
    private final int defaultFloorId;
    private final FloorInfoMap floorInfoMap;

    public CppBuildingInfo(int propertyId, int buildingId, int buildingDataMaxVersion,
                           int defaultFloorId, FloorInfoMap floorInfoMap) {
        this.propertyId = propertyId;
        this.buildingId = buildingId;
        this.buildingDataMaxVersion = buildingDataMaxVersion;
        this.defaultFloorId = defaultFloorId;
        this.floorInfoMap = floorInfoMap;
    }

    public int getPropertyId() {
        return propertyId;
    }

    public int getBuildingId() {
        return buildingId;
    }

    public int getBuildingDataMaxVersion() {
        return buildingDataMaxVersion;
    }

    public int getDefaultFloorId() {
        return defaultFloorId;
    }

    public FloorInfoMap getFloorInfoMap() {
        return floorInfoMap;
    }

    /** The floor ids in the order the floor map holds them. */
    public IntVector getFloorIds() {
        IntVector ids = new IntVector();
        ids.addAll(floorInfoMap.keySet());
        return ids;
    }
}
