package com.calvitia.corepositioning.cppObjects.swig;

import com.calvitia.corepositioning.cppObjects.bridge_interfaces.DatabaseCallback;
import com.calvitia.corepositioning.cppObjects.bridge_interfaces.NetworkCallback;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * The core's map data: property and building info from the property list, and the map data of
 * each, read through the DatabaseCallback and downloaded through the NetworkCallback. Map data is
 * "cached" once it is on the device; it is parsed into memory when first asked for.
 */
public class MapDataManager {
    private static MapDataManager instance;

    private final Map<Integer, CppPropertyInfo> propertyInfos = new LinkedHashMap<>();
    private final Map<Integer, CppPropertyData> propertyData = new ConcurrentHashMap<>();
    private final Map<Integer, CppBuildingData> buildingData = new ConcurrentHashMap<>();
    private ExecutorService loader;
    private DatabaseCallback database;
    private NetworkCallback network;

    public static synchronized MapDataManager getInstance() {
        if (instance == null) {
            instance = new MapDataManager();
        }
        return instance;
    }

    /** Starts a core session: map data comes through these callbacks from now on. */
    synchronized void attach(DatabaseCallback database, NetworkCallback network) {
        detach();
        this.database = database;
        this.network = network;
        loader = Executors.newSingleThreadExecutor(runnable -> {
            Thread thread = new Thread(runnable, "CalvitiaMapData");
            thread.setDaemon(true);
            return thread;
        });
    }

    /** Ends the core session and forgets what it loaded. */
    synchronized void detach() {
        if (loader != null) {
            loader.shutdownNow();
            loader = null;
        }
        database = null;
        network = null;
        propertyInfos.clear();
        propertyData.clear();
        buildingData.clear();
    }

    /** Reads the stored property list back into the property infos; returns how many there are. */
    synchronized int loadPropertyInfos() {
        propertyInfos.clear();
        if (database == null) {
            return 0;
        }
        StringVector jsons = new StringVector();
        database.populatePropertyInfoJsonList(jsons);
        for (String json : jsons) {
            CppPropertyInfo info = MapDataDocuments.parsePropertyInfo(json);
            propertyInfos.put(info.getPropertyId(), info);
        }
        return propertyInfos.size();
    }

    public synchronized CppPropertyInfo getPropertyInfo(int propertyId) {
        return propertyInfos.get(propertyId);
    }

    public synchronized PropertyInfoMap getPropertyInfos() {
        PropertyInfoMap infos = new PropertyInfoMap();
        infos.putAll(propertyInfos);
        return infos;
    }

    public synchronized CppBuildingInfo getBuildingInfo(int buildingId) {
        for (CppPropertyInfo property : propertyInfos.values()) {
            CppBuildingInfo building = property.getBuildingInfoMap().get(buildingId);
            if (building != null) {
                return building;
            }
        }
        return null;
    }

    /** -1 for a building of no listed property. */
    public int getPropertyIdByBuildingId(int buildingId) {
        CppBuildingInfo building = getBuildingInfo(buildingId);
        return building != null ? building.getPropertyId() : -1;
    }

    /** The listed properties whose map data is in memory or stored on the device. */
    public IntHashSet getCachedPropertyIds() {
        IntHashSet ids = new IntHashSet();
        for (int propertyId : getPropertyInfos().keySet()) {
            if (getCachedPropertyData(propertyId) != null) {
                ids.add(propertyId);
            }
        }
        return ids;
    }

    /** The property's map data if it is on the device, without downloading; else null. */
    public CppPropertyData getCachedPropertyData(int propertyId) {
        CppPropertyData data = propertyData.get(propertyId);
        if (data == null) {
            data = readPropertyData(propertyId);
            if (data != null) {
                propertyData.put(propertyId, data);
            }
        }
        return data;
    }

    /** Blocks while the map data is downloaded; null when it can't be had. */
    public CppPropertyData getOrDownloadPropertyData(int propertyId) {
        CppPropertyData data = getCachedPropertyData(propertyId);
        NetworkCallback network = this.network;
        if (data == null && getPropertyInfo(propertyId) != null && network != null
                && network.downloadPropertyData(propertyId)) {
            data = getCachedPropertyData(propertyId);
        }
        return data;
    }

    /** As getOrDownloadPropertyData, on the map data thread. */
    public void getOrDownloadPropertyDataAsync(int propertyId, NativePropertyDataCallback callback) {
        ExecutorService loader;
        synchronized (this) {
            loader = this.loader;
        }
        if (loader == null) {
            callback.onPropertyDataFailure(1, "The map data manager is not running");
            return;
        }
        try {
            loader.execute(() -> {
                CppPropertyData data = getOrDownloadPropertyData(propertyId);
                if (data != null) {
                    callback.onPropertyDataReady(data);
                } else {
                    callback.onPropertyDataFailure(2, "The map data of property " + propertyId + " could not be loaded");
                }
            });
        } catch (RejectedExecutionException e) {
            callback.onPropertyDataFailure(1, "The map data manager is not running");
        }
    }

    /** The building's map data if it is on the device, without downloading; else null. */
    public CppBuildingData getCachedBuildingDataUi(int buildingId) {
        CppBuildingData data = buildingData.get(buildingId);
        if (data == null) {
            data = readBuildingData(buildingId);
            if (data != null) {
                buildingData.put(buildingId, data);
            }
        }
        return data;
    }

    /** Blocks while the building's map data is downloaded; null when it can't be had. */
    public CppBuildingData getOrDownloadBuildingDataUi(int buildingId) {
        CppBuildingData data = getCachedBuildingDataUi(buildingId);
        NetworkCallback network = this.network;
        if (data == null && getBuildingInfo(buildingId) != null && network != null
                && network.downloadBuildingData(buildingId)) {
            data = getCachedBuildingDataUi(buildingId);
        }
        return data;
    }

    public void unloadPropertyData(int propertyId) {
        propertyData.remove(propertyId);
    }

    public void unloadBuildingData(int buildingId) {
        buildingData.remove(buildingId);
    }

    private CppPropertyData readPropertyData(int propertyId) {
        CppPropertyInfo info = getPropertyInfo(propertyId);
        DatabaseCallback database = this.database;
        if (info == null || database == null) {
            return null;
        }
        ObjectDataMap data = new ObjectDataMap();
        return database.getPropertyData(propertyId, data) > 0 ? MapDataDocuments.parsePropertyData(info, data) : null;
    }

    private CppBuildingData readBuildingData(int buildingId) {
        CppBuildingInfo info = getBuildingInfo(buildingId);
        DatabaseCallback database = this.database;
        if (info == null || database == null) {
            return null;
        }
        ObjectDataMap data = new ObjectDataMap();
        return database.getBuildingData(buildingId, null, data) > 0 ? MapDataDocuments.parseBuildingData(info, data) : null;
    }
}
