/*
 * Stores downloaded building data through a SerializedSchema named BuildingData, reached through a
 * lazily created singleton. Data is keyed by type and building id. A building-wide version is kept
 * under type -2000: parsed-data writes set it to the response's version, and deleteBuildingData
 * sets it to -1. getDownloadStatus and isBuildingDataDownloaded compare that version with 0 and
 * with the maximum reported by MapDataManager. The storage work is done by the SerializedDataTable
 * helpers, which each method calls with the schema.
 */
package com.calvitia.positioning.core.database;

import com.calvitia.corepositioning.cppObjects.swig.ByteArray;
import com.calvitia.corepositioning.cppObjects.swig.CppBuildingInfo;
import com.calvitia.corepositioning.cppObjects.swig.MapDataManager;
import com.calvitia.corepositioning.cppObjects.swig.ObjectDataMap;
import com.calvitia.corepositioning.cppObjects.swig.ParsedBuildingDataItem;
import com.calvitia.corepositioning.cppObjects.swig.ParsedBuildingDataResponse;
import com.calvitia.positioning.core.map_download.BuildingListFilesResponse;
import com.calvitia.positioning.core.models.beans.BuildingVersions;
import com.calvitia.positioning.core.models.database.SerializedSchema;
import com.calvitia.positioning.core.models.internal.DownloadStatus;

import java.util.HashMap;
import java.util.HashSet;

public class BuildingDataTable extends SerializedDataTable implements ICalvitiaTable {
    private static BuildingDataTable instance;
    /**
     * Set once in the private constructor and passed by every forwarding method to the base-class
     * helpers.
     */
    private SerializedSchema schema = null;
    /**
     * Maps category keys "0" to "7" to sets of data type ids. Each id appears under one key only.
     * The map is passed to fillObjectData by versionFromMap.
     */
    private final static HashMap<String, HashSet<Integer>> dataTypeMap;

    static {
        // Data type ids grouped under their category key
        dataTypeMap = new HashMap<String, HashSet<Integer>>();

        // The variable is reassigned to a new set before each key, so every key owns a separate
        // set.
        HashSet<Integer> types = new HashSet<>();
        types.add(800);
        types.add(900);
        dataTypeMap.put("0", types);

        types = new HashSet<>();
        types.add(1400);
        types.add(1600);
        types.add(1700);
        dataTypeMap.put("1", types);

        types = new HashSet<>();
        types.add(1800);
        dataTypeMap.put("2", types);

        types = new HashSet<>();
        types.add(301);
        dataTypeMap.put("3", types);

        types = new HashSet<>();
        types.add(50);
        types.add(200);
        types.add(600);
        dataTypeMap.put("4", types);

        types = new HashSet<>();
        types.add(1301);
        types.add(1500);
        dataTypeMap.put("5", types);

        types = new HashSet<>();
        types.add(1900);
        dataTypeMap.put("6", types);

        types = new HashSet<>();
        types.add(2500);
        types.add(1203);
        dataTypeMap.put("7", types);

    }

    public synchronized static BuildingDataTable getInstance() {
        if (instance == null) {
            instance = new BuildingDataTable();
        }
        return instance;
    }

    private BuildingDataTable() {
        // The three names go to SerializedSchema, which produces the create, index and delete SQL
        // returned below.
        schema = new SerializedSchema("BuildingData", "BuildingDataType", "BuildingId");
    }

    @Override
    public String getCreateTableSql() {
        return schema.getCreateTableSql();
    }

    @Override
    public String getCreateTableIndexSql() {
        return schema.getCreateTableIndexSql();
    }

    @Override
    public String getDeleteTableSql() {
        return schema.getDeleteTableSql();
    }

    @Override
    public void setDirName(String dirName) {
        schema.setDirName(dirName);
    }

    @Override
    public void cleanLocalFiles() {
        // Cleans whatever directory was last given through setDirName.
        DatabaseFileManager.cleanDir(schema.getDirName());
    }

    /**
     * Gives status 1 when the stored building-wide version is 0 or less, 3 when it is at least
     * MapDataManager's maximum, and 4 when it is lower.
     */
    public DownloadStatus getDownloadStatus(int buildingId) {
        boolean isDataUpToDate = false;

        int databaseVersion = getBuildingDataVersion(buildingId);
        if (databaseVersion <= 0) {
            return new DownloadStatus((short) 1);
        }

        int maxBuildingDataVersion = -1;
        CppBuildingInfo buildingInfo = MapDataManager.getInstance().getBuildingInfo(buildingId);
        if (buildingInfo != null) {
            maxBuildingDataVersion = buildingInfo.getBuildingDataMaxVersion();
        }

        // With no building info the maximum stays -1, so any positive stored version counts as
        // current. For example, stored 2 against -1 gives status 3, and stored 2 against 5 gives
        // status 4.
        isDataUpToDate = databaseVersion < maxBuildingDataVersion ? false : true;

        if (isDataUpToDate) {
            return new DownloadStatus((short) 3);
        } else {
            return new DownloadStatus((short) 4);
        }
    }

    /**
     * True only for a positive building-wide version, so a building cleared by deleteBuildingData
     * (version -1) reads as not downloaded.
     */
    public boolean isBuildingDataDownloaded(int buildingId) {
        int databaseVersion = getBuildingDataVersion(buildingId);
        if (databaseVersion > 0) {
            return true;
        }
        return false;
    }

    public static class BuildingDataType {
    }

    public ByteArray getObjectData(int buildingDataType, int buildingId) {
        return getObjectData(schema, buildingDataType, buildingId);
    }

    public int getBuildingDataVersion(int buildingId) {
        // Type -2000 is the same key that deleteBuildingData and insertOrUpdateBuildingData pass
        // to updateVersion. Any value of 0 or less is treated as not downloaded.
        return getVersion(-2000, buildingId);
    }

    public int getVersion(int buildingDataType, int buildingId) {
        return getVersion(schema, buildingDataType, buildingId);
    }

    final int versionFromMap(int buildingId, ObjectDataMap dataVersionMap) {
        return fillObjectData(dataVersionMap, schema, dataTypeMap, buildingId);
    }

    public BuildingVersions getVersions(int buildingId) {
        // The record from getRecord is cast to BuildingVersions, and the requested building id is
        // set on it.
        BuildingVersions ret = (BuildingVersions) getRecord(schema, buildingId);
        ret.setBuildingId(buildingId);
        return ret;
    }

    /**
     * Data rows are removed first; then the building-wide version is set to -1, so
     * getDownloadStatus reports status 1 afterwards.
     */
    public void deleteBuildingData(int buildingId) {
        deleteObjects(schema, buildingId);
        updateVersion(schema, -2000, buildingId, -1);
    }

    public void delete(int buildingDataType, int buildingId) {
        delete(schema, buildingDataType, buildingId);
    }

    public boolean insertOrUpdate(BuildingListFilesResponse.BuildingDataItem dataItem) {
        return saveResponse(schema, dataItem);
    }

    public void insertOrUpdate(int buildingDataType, int buildingId, int dataVersion, byte[] data) {
        saveBlob(schema, buildingDataType, buildingId, dataVersion, data);
    }


    /**
     * This overload always updates the building-wide version.
     */
    public boolean insertOrUpdateBuildingData(ParsedBuildingDataResponse buildingData) {
        return insertOrUpdateBuildingData(buildingData, true);
    }

    /**
     * A null response or negative building id returns false before anything is stored.
     */
    public boolean insertOrUpdateBuildingData(ParsedBuildingDataResponse buildingData, boolean updateVersion) {
        Boolean isDownloadCompleted = false;
        int buildingId = buildingData != null ? buildingData.getBuildingId() : -1;
        if (buildingId < 0) {
            return false;
        }

        try {
            // Each item is saved under its own type, building id and version, with its compressed
            // char data converted to bytes. The item's building id is used, not the response's.
            for (int i = 0, dataLength = buildingData.getDataItems().size(); i < dataLength; i++) {
                ParsedBuildingDataItem parsedBuildingDataItem = buildingData.getDataItems().get(i);
                insertOrUpdate(parsedBuildingDataItem.getDataType(), parsedBuildingDataItem.getBuildingId(), parsedBuildingDataItem.getDataVersion(), DbHelper.CharVectorToByteArray(parsedBuildingDataItem.getCompressedData().getCharArray()));
            }

            // The building-wide version is written only after every item is saved, so an exception
            // in the loop leaves it unchanged. With updateVersion false, only the items are
            // stored.
            if (updateVersion) {
                int metaVersion = buildingData.getVersion();
                updateVersion(schema, -2000, buildingId, metaVersion);
            }
            isDownloadCompleted = true;
        } catch (Exception e) {
            isDownloadCompleted = false;
        }

        return isDownloadCompleted;
    }
}
