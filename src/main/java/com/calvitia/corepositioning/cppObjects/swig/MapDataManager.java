package com.calvitia.corepositioning.cppObjects.swig;

/** The core's map data: property and building info from the property list, and the map data of each. */
public class MapDataManager {
    private static MapDataManager instance;

    public static synchronized MapDataManager getInstance() {
        if (instance == null) {
            instance = new MapDataManager();
        }
        return instance;
    }

    public CppPropertyInfo getPropertyInfo(int propertyId) {
        throw new UnsupportedOperationException("map data");
    }

    public PropertyInfoMap getPropertyInfos() {
        throw new UnsupportedOperationException("map data");
    }

    public CppBuildingInfo getBuildingInfo(int buildingId) {
        throw new UnsupportedOperationException("map data");
    }

    public int getPropertyIdByBuildingId(int buildingId) {
        throw new UnsupportedOperationException("map data");
    }

    public IntHashSet getCachedPropertyIds() {
        throw new UnsupportedOperationException("map data");
    }

    public CppPropertyData getCachedPropertyData(int propertyId) {
        throw new UnsupportedOperationException("map data");
    }

    public CppPropertyData getOrDownloadPropertyData(int propertyId) {
        throw new UnsupportedOperationException("map data");
    }

    public void getOrDownloadPropertyDataAsync(int propertyId, NativePropertyDataCallback callback) {
        throw new UnsupportedOperationException("map data");
    }

    public CppBuildingData getCachedBuildingDataUi(int buildingId) {
        throw new UnsupportedOperationException("map data");
    }

    public CppBuildingData getOrDownloadBuildingDataUi(int buildingId) {
        throw new UnsupportedOperationException("map data");
    }

    public void unloadPropertyData(int propertyId) {
        throw new UnsupportedOperationException("map data");
    }

    public void unloadBuildingData(int buildingId) {
        throw new UnsupportedOperationException("map data");
    }
}
