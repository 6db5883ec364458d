/*
 * Stores per-property data in one table described by a SerializedSchema, with the row work done by
 * the SerializedDataTable base class. Rows are keyed by property id and an item type. Reserved
 * negative item ids hold a property's info JSON and its data version, and other ids hold blobs or
 * JSON. A single process-wide instance from getInstance serves both the native callbacks and Java
 * callers. The stored version decides getDownloadStatus and isPropertyDataDownloaded, and
 * deletePropertyData resets it to -1.
 */
package com.calvitia.positioning.core.database;

import android.database.Cursor;

import com.google.gson.Gson;
import com.calvitia.corepositioning.cppObjects.swig.ByteArray;
import com.calvitia.corepositioning.cppObjects.swig.CppPropertyInfo;
import com.calvitia.corepositioning.cppObjects.swig.MapDataManager;
import com.calvitia.corepositioning.cppObjects.swig.ObjectDataMap;
import com.calvitia.corepositioning.cppObjects.swig.StringVector;
import com.calvitia.positioning.core.map_download.PropertyFilesResponse;
import com.calvitia.positioning.core.models.beans.PropertyVersions;
import com.calvitia.positioning.core.models.database.SerializedSchema;
import com.calvitia.positioning.core.models.internal.DownloadStatus;
import com.calvitia.positioning.core.network.gets.PropertyList;
import com.calvitia.positioning.core.utils.helpers.ErrorHelper;

import java.util.HashMap;
import java.util.HashSet;

public class PropertyDataTable extends SerializedDataTable implements ICalvitiaTable {

    /**
     * Item type codes grouped under the keys "0" and "1", filled only in the static block and
     * handed to fillObjectData when the native core asks for a property's data.
     */
    private static final HashMap<String, HashSet<Integer>> typeCodes;
    private static PropertyDataTable instance;

    private SerializedSchema schema;

    public static synchronized PropertyDataTable getInstance() {
        if (instance == null) {
            instance = new PropertyDataTable();
        }

        return instance;
    }

    private PropertyDataTable() {
        super();
        schema = new SerializedSchema("PropertyData", "PropertyDataType", "PropertyId");
    }

    static {
        typeCodes = new HashMap<>();

        final HashSet<Integer> dataTypes = new HashSet<>();
        dataTypes.add(200);
        dataTypes.add(400);
        dataTypes.add(500);
        dataTypes.add(600);

        final HashSet<Integer> discoveryGroupTypes = new HashSet<>();
        discoveryGroupTypes.add(700);
        discoveryGroupTypes.add(1050);
        discoveryGroupTypes.add(1100);

        typeCodes.put("0", dataTypes);
        typeCodes.put("1", discoveryGroupTypes);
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
        // cleanDir empties the schema's directory and recreates it. DbHelper.onUpgrade calls this
        // right after dropping the table.
        final String dataDir = schema.getDirName();
        DatabaseFileManager.cleanDir(dataDir);
    }

    /**
     * Returns status 1 when no positive version is stored, 3 when the stored version is at least
     * the native maximum, and 4 when it is lower. With no native info the maximum is -1, so any
     * stored positive version gives 3. For example, stored 5 against a maximum of 7 gives 4.
     */
    public DownloadStatus getDownloadStatus(int propertyId) {

        // -2000 is the property data version item
        final int currentVersion = getVersion(schema, -2000, propertyId);
        if (currentVersion <= 0) return new DownloadStatus((short) 1);

        // Uses the MapDataManager singleton, not an api instance.
        final CppPropertyInfo info = MapDataManager.getInstance().getPropertyInfo(propertyId);
        int maxVersion = -1;
        if (info != null) {
            maxVersion = info.getPropertyDataMaxVersion();
        }

        if (currentVersion >= maxVersion) {
            return new DownloadStatus((short) 3);
        } else {
            return new DownloadStatus((short) 4);
        }
    }

    public ByteArray getObjectData(int propertyId, int dataType) {
        return getObjectData(schema, dataType, propertyId);
    }

    /**
     * Clears the vector, then appends the info JSON of each row with a positive property id. A row
     * with id 0 or less, null JSON or a read error is skipped. A query error ends the scan and
     * keeps the strings gathered so far.
     */
    final void fillPropertyInfoJsonList(StringVector propertyInfoJsonList) {

        final SerializedSchema sc = schema;

        propertyInfoJsonList.clear();

        final String[] projection = new String[] {
                sc.getColumnPkValue(),
                sc.getColumnJsonData()
        };

        // -1000 is the property info item
        final String selection = " " + sc.getColumnDataType() + "= ? ";
        final String[] selectionArgs = new String[] { "-1000" };

        try {
            final Cursor c = CalvitiaDb.getDb().query(sc.getTableName(), projection, selection, selectionArgs, null, null, null, null);
            if (c != null) {
                while (c.moveToNext()) {
                    final int propertyId = c.getInt(c.getColumnIndexOrThrow(sc.getColumnPkValue()));
                    if (propertyId > 0) {
                        try {
                            final String json = c.getString(c.getColumnIndexOrThrow(sc.getColumnJsonData()));
                            if (json != null) {
                                propertyInfoJsonList.add(json);
                            }
                        } catch (Exception e) {
                            // A row whose JSON cannot be read is skipped.
                        }
                    }
                }
                c.close();
            }
        } catch (Exception e) {
            ErrorHelper.getError(e);
        }
    }

    final String getPropertyInfoJson(int propertyId) {
        return getJson(propertyId, schema);
    }

    final int fillPropertyData(int propertyId, ObjectDataMap objectDataMap) {
        return fillObjectData(objectDataMap, schema, typeCodes, propertyId);
    }

    /**
     * The record from getRecord is stamped with the requested id before it is returned.
     */
    public PropertyVersions getVersions(int propertyId) {
        final PropertyVersions versions = getRecord(schema, propertyId);
        versions.setPropertyId(propertyId);
        return versions;
    }

    public void delete(int itemId, int propertyId) {
        delete(schema, itemId, propertyId);
    }

    /**
     * Setting the version item to -1 makes isPropertyDataDownloaded false and getDownloadStatus
     * return 1 afterwards.
     */
    public void deletePropertyData(int propertyId) {
        deleteObjects(schema, propertyId);
        updateVersion(schema, -2000, propertyId, -1);
    }

    public boolean insertOrUpdate(PropertyFilesResponse response) {
        return saveResponse(schema, response);
    }

    public void insertOrUpdateJson(int itemId, int propertyId, int objectId, String json) {
        saveJson(schema, itemId, propertyId, objectId, json);
    }

    public void insertOrUpdate(int itemId, int propertyId, int objectId, byte[] blob) {
        saveBlob(schema, itemId, propertyId, objectId, blob);
    }

    /**
     * First deletes the info item of each stored property missing from the server list. It then
     * writes fresh info JSON, with object id 0, for each non-null listed property. An exception
     * part way leaves the earlier deletions and writes in place.
     */
    public void refreshProperties(PropertyList.Response propertyList) {
        try {
            for (Integer propertyId : getPropertyIds(schema)) {
                if (!propertyList.propertyMap.containsKey(propertyId)) {
                    delete(-1000, propertyId);
                }
            }

            final Gson gson = new Gson();
            for (PropertyList.PropertyInfoResponse property : propertyList.propertyMap.values()) {
                if (property != null) {
                    final String json = gson.toJson(property);
                    insertOrUpdateJson(-1000, property.propertyId, 0, json);
                }
            }
        } catch (Exception e) {
            // The remaining removals and writes are skipped, as described above.
        }
    }

    /**
     * A version of 0 or less, including the -1 set by deletePropertyData, counts as not
     * downloaded.
     */
    public boolean isPropertyDataDownloaded(int propertyId) {
        final int version = getVersion(schema, -2000, propertyId);

        return version > 0;
    }

    public int getPropertyDataVersion(int propertyId) {
        return getVersion(schema, -2000, propertyId);
    }
}
