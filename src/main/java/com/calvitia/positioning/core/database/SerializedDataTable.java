package com.calvitia.positioning.core.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.calvitia.corepositioning.cppObjects.swig.ByteArray;
import com.calvitia.corepositioning.cppObjects.swig.ObjectDataMap;
import com.calvitia.positioning.core.map_download.BuildingListFilesResponse;
import com.calvitia.positioning.core.map_download.PropertyFilesResponse;
import com.calvitia.positioning.core.models.beans.BuildingVersions;
import com.calvitia.positioning.core.models.beans.PropertyVersions;
import com.calvitia.positioning.core.models.database.SerializedSchema;
import com.calvitia.positioning.core.utils.helpers.ErrorHelper;
import com.calvitia.positioning.core.utils.helpers.TimeHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/** Base of the tables of serialized map data: one row per (data type, pk id), stored as a blob, a file or JSON. */
public abstract class SerializedDataTable {

    /**
     * The JSON info item of an id (the property info).
     */
    private static final int TYPE_INFO = -1000;
    /**
     * The item holding the id's downloaded data version; 0 or below means not downloaded.
     */
    private static final int TYPE_VERSION = -2000;

    protected int getVersion(SerializedSchema schema, int type, int id) {
        int version = DbHelper.NO_ROWS_FOUND;
        try (Cursor c = CalvitiaDb.getDb().query(schema.getTableName(),
                new String[]{schema.getColumnObjectVersion()},
                whereTypeAndId(schema), args(type, id), null, null, null)) {
            if (c.moveToFirst()) {
                version = c.getInt(0);
            }
        }
        return version;
    }

    /**
     * Returns null when no row is stored, or when the row's file cannot be read.
     */
    protected ByteArray getObjectData(SerializedSchema schema, int type, int id) {
        byte[] bytes = null;
        try (Cursor c = CalvitiaDb.getDb().query(schema.getTableName(), objectColumns(schema),
                whereTypeAndId(schema), args(type, id), null, null, null)) {
            if (c.moveToFirst()) {
                bytes = readObject(c, schema);
            }
        }
        return bytes != null ? new ByteArray(bytes) : null;
    }

    /**
     * The JSON of the id's info item, or null.
     */
    protected String getJson(int id, SerializedSchema schema) {
        String json = null;
        try (Cursor c = CalvitiaDb.getDb().query(schema.getTableName(),
                new String[]{schema.getColumnJsonData()},
                whereTypeAndId(schema), args(TYPE_INFO, id), null, null, null)) {
            if (c.moveToFirst()) {
                json = c.getString(0);
            }
        }
        return json;
    }

    /**
     * Puts type -> bytes for each stored object of the id whose type is in one of the groups.
     * Returns how many objects were put.
     */
    protected int fillObjectData(ObjectDataMap objectDataMap, SerializedSchema schema,
                                 HashMap<String, HashSet<Integer>> groups, int id) {
        final HashSet<Integer> types = new HashSet<>();
        for (HashSet<Integer> group : groups.values()) {
            types.addAll(group);
        }

        int count = 0;
        try (Cursor c = CalvitiaDb.getDb().query(schema.getTableName(), objectColumns(schema),
                whereObjectsOfId(schema), args(id, 0), null, null, null)) {
            while (c.moveToNext()) {
                final int type = c.getInt(c.getColumnIndexOrThrow(schema.getColumnDataType()));
                if (!types.contains(type)) continue;

                final byte[] bytes = readObject(c, schema);
                if (bytes != null) {
                    objectDataMap.put(type, new ByteArray(bytes));
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * The stored versions of the id, by data type: a BuildingVersions for the building table, a
     * PropertyVersions otherwise. The caller sets the id.
     */
    @SuppressWarnings("unchecked")
    protected <T> T getRecord(SerializedSchema schema, int id) {
        final HashMap<Integer, Integer> versions = new HashMap<>();
        try (Cursor c = CalvitiaDb.getDb().query(schema.getTableName(),
                new String[]{schema.getColumnDataType(), schema.getColumnObjectVersion()},
                schema.getColumnPkValue() + "=?", args(id), null, null, null)) {
            while (c.moveToNext()) {
                versions.put(c.getInt(0), c.getInt(1));
            }
        }

        if (this instanceof BuildingDataTable) {
            return (T) new BuildingVersions(versions);
        }
        return (T) new PropertyVersions(versions);
    }

    protected void delete(SerializedSchema schema, int type, int id) {
        deleteRows(schema, whereTypeAndId(schema), args(type, id));
    }

    /**
     * Removes the id's objects (types 0 and up) and their files. The info and version items stay.
     */
    protected void deleteObjects(SerializedSchema schema, int id) {
        deleteRows(schema, whereObjectsOfId(schema), args(id, 0));
    }

    /**
     * Updates the version of the (type, id) row, or adds a row holding only the version.
     */
    protected void updateVersion(SerializedSchema schema, int type, int id, int version) {
        final SQLiteDatabase db = CalvitiaDb.getDb();
        final ContentValues cv = new ContentValues();
        cv.put(schema.getColumnObjectVersion(), version);

        db.beginTransaction();
        try {
            if (db.update(schema.getTableName(), cv, whereTypeAndId(schema), args(type, id)) == 0) {
                cv.put(schema.getColumnDataType(), type);
                cv.put(schema.getColumnPkValue(), id);
                cv.put(schema.getColumnObjectStorageType(), SerializedSchema.StorageType.Blob);
                cv.put(schema.getColumnObjectDataSize(), DbHelper.UNSET_SIZE);
                cv.put(schema.getColumnCreatedAt(), TimeHelper.getTimeDateFromTimeStamp(System.currentTimeMillis()));
                db.insert(schema.getTableName(), null, cv);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Stores the unzipped files of a property files response.
     */
    protected boolean saveResponse(SerializedSchema schema, PropertyFilesResponse response) {
        final List<String> dataIds = new ArrayList<>();
        for (PropertyFilesResponse.DataItem item : response.dataItems) {
            dataIds.add(item.dataId);
        }
        return saveFiles(schema, dataIds);
    }

    /**
     * Stores the unzipped files of one building of a building list files response.
     */
    protected boolean saveResponse(SerializedSchema schema, BuildingListFilesResponse.BuildingDataItem buildingDataItem) {
        final List<String> filerIds = new ArrayList<>();
        for (BuildingListFilesResponse.BuildingDataItem.DataItem item : buildingDataItem.dataItems) {
            filerIds.add(item.filerId);
        }
        return saveFiles(schema, filerIds);
    }

    protected void saveJson(SerializedSchema schema, int type, int id, int version, String json) {
        final ContentValues cv = new ContentValues();
        cv.put(schema.getColumnObjectStorageType(), SerializedSchema.StorageType.Json);
        cv.put(schema.getColumnJsonData(), json);
        cv.put(schema.getColumnObjectDataSize(), json != null ? json.getBytes(StandardCharsets.UTF_8).length : DbHelper.UNSET_SIZE);

        saveRow(schema, type, id, version, cv);
    }

    /**
     * Data over DbHelper.BLOB_SIZE_LIMIT goes to the file "<id>_<type>_<version>" in the table's
     * folder, which replaces the files of the id's earlier versions of that type.
     */
    protected void saveBlob(SerializedSchema schema, int type, int id, int version, byte[] data) {
        final ContentValues cv = new ContentValues();
        if (data.length > DbHelper.BLOB_SIZE_LIMIT) {
            final String prefix = id + "_" + type + "_";
            final String path = schema.getDirName() + prefix + version;
            DatabaseFileManager.writeToFileAndCleanOldVersionFiles(path, data, prefix);
            cv.put(schema.getColumnObjectStorageType(), SerializedSchema.StorageType.File);
            cv.put(schema.getColumnObjectFilePath(), path);
        } else {
            cv.put(schema.getColumnObjectStorageType(), SerializedSchema.StorageType.Blob);
            cv.put(schema.getColumnObjectData(), data);
        }
        cv.put(schema.getColumnObjectDataSize(), data.length);

        saveRow(schema, type, id, version, cv);
    }

    /**
     * The ids that have an info item.
     */
    protected Iterable<Integer> getPropertyIds(SerializedSchema schema) {
        final List<Integer> ids = new ArrayList<>();
        try (Cursor c = CalvitiaDb.getDb().query(true, schema.getTableName(),
                new String[]{schema.getColumnPkValue()},
                schema.getColumnDataType() + "=?", args(TYPE_INFO), null, null, null, null)) {
            while (c.moveToNext()) {
                ids.add(c.getInt(0));
            }
        }
        return ids;
    }

    /**
     * Each id is "<pkId>_<dataType>_<version>" and names a file already unzipped into the table's
     * folder. One File row is stored per id, then each pk id's version item is set to the highest
     * version among its ids. Nothing is stored when an id is malformed; false on that or a
     * database error.
     */
    private boolean saveFiles(SerializedSchema schema, List<String> dataIds) {
        final List<int[]> items = new ArrayList<>();
        for (String dataId : dataIds) {
            final int[] item = parseDataId(dataId);
            if (item == null) return false;
            items.add(item);
        }

        final List<String> staleFiles = new ArrayList<>();
        try {
            final SQLiteDatabase db = CalvitiaDb.getDb();
            db.beginTransaction();
            try {
                final HashMap<Integer, Integer> maxVersions = new HashMap<>();
                for (int i = 0; i < items.size(); i++) {
                    final int id = items.get(i)[0];
                    final int type = items.get(i)[1];
                    final int version = items.get(i)[2];
                    final String path = schema.getDirName() + dataIds.get(i);

                    final ContentValues cv = new ContentValues();
                    cv.put(schema.getColumnObjectStorageType(), SerializedSchema.StorageType.File);
                    cv.put(schema.getColumnObjectFilePath(), path);
                    cv.put(schema.getColumnObjectDataSize(), new File(path).length());
                    final String stale = replaceRow(db, schema, type, id, version, cv);
                    if (stale != null) staleFiles.add(stale);

                    final Integer max = maxVersions.get(id);
                    if (max == null || version > max) maxVersions.put(id, version);
                }

                for (Map.Entry<Integer, Integer> entry : maxVersions.entrySet()) {
                    updateVersion(schema, TYPE_VERSION, entry.getKey(), entry.getValue());
                }
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        } catch (Exception e) {
            ErrorHelper.getError(e);
            return false;
        }

        for (String path : staleFiles) {
            new File(path).delete();
        }
        return true;
    }

    /**
     * {pkId, dataType, version}, or null for an id not of the form "<int>_<int>_<int>".
     */
    private static int[] parseDataId(String dataId) {
        if (dataId == null) return null;

        final String[] parts = dataId.split("_");
        if (parts.length != 3) return null;

        try {
            return new int[]{Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), Integer.parseInt(parts[2])};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private void saveRow(SerializedSchema schema, int type, int id, int version, ContentValues cv) {
        final SQLiteDatabase db = CalvitiaDb.getDb();
        final String stale;
        db.beginTransaction();
        try {
            stale = replaceRow(db, schema, type, id, version, cv);
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }

        if (stale != null) {
            new File(stale).delete();
        }
    }

    /**
     * Replaces the (type, id) rows with one row of the given values. Returns the file of a
     * replaced row that the new row no longer uses, for the caller to delete once committed.
     */
    private static String replaceRow(SQLiteDatabase db, SerializedSchema schema, int type, int id,
                                     int version, ContentValues cv) {
        String stale = null;
        try (Cursor c = db.query(schema.getTableName(), new String[]{schema.getColumnObjectFilePath()},
                whereTypeAndId(schema) + " AND " + schema.getColumnObjectStorageType() + "=?",
                args(type, id, SerializedSchema.StorageType.File), null, null, null)) {
            if (c.moveToFirst()) {
                final String oldPath = c.getString(0);
                if (oldPath != null && !oldPath.equals(cv.getAsString(schema.getColumnObjectFilePath()))) {
                    stale = oldPath;
                }
            }
        }

        db.delete(schema.getTableName(), whereTypeAndId(schema), args(type, id));

        cv.put(schema.getColumnDataType(), type);
        cv.put(schema.getColumnPkValue(), id);
        cv.put(schema.getColumnObjectVersion(), version);
        cv.put(schema.getColumnCreatedAt(), TimeHelper.getTimeDateFromTimeStamp(System.currentTimeMillis()));
        db.insert(schema.getTableName(), null, cv);

        return stale;
    }

    /**
     * Deletes the matching rows, then the files of those stored as files.
     */
    private static void deleteRows(SerializedSchema schema, String where, String[] whereArgs) {
        final SQLiteDatabase db = CalvitiaDb.getDb();
        final List<String> files = new ArrayList<>();
        try (Cursor c = db.query(schema.getTableName(),
                new String[]{schema.getColumnObjectStorageType(), schema.getColumnObjectFilePath()},
                where, whereArgs, null, null, null)) {
            while (c.moveToNext()) {
                if (c.getInt(0) == SerializedSchema.StorageType.File && c.getString(1) != null) {
                    files.add(c.getString(1));
                }
            }
        }

        db.delete(schema.getTableName(), where, whereArgs);

        for (String path : files) {
            new File(path).delete();
        }
    }

    private static byte[] readObject(Cursor c, SerializedSchema schema) {
        final int storageType = c.getInt(c.getColumnIndexOrThrow(schema.getColumnObjectStorageType()));
        switch (storageType) {
            case SerializedSchema.StorageType.File:
                final String path = c.getString(c.getColumnIndexOrThrow(schema.getColumnObjectFilePath()));
                return path != null ? DatabaseFileManager.readFile(path) : null;
            case SerializedSchema.StorageType.Json:
                final String json = c.getString(c.getColumnIndexOrThrow(schema.getColumnJsonData()));
                return json != null ? json.getBytes(StandardCharsets.UTF_8) : null;
            default:
                return c.getBlob(c.getColumnIndexOrThrow(schema.getColumnObjectData()));
        }
    }

    private static String[] objectColumns(SerializedSchema schema) {
        return new String[]{
                schema.getColumnDataType(),
                schema.getColumnObjectStorageType(),
                schema.getColumnObjectFilePath(),
                schema.getColumnObjectData(),
                schema.getColumnJsonData()
        };
    }

    private static String whereTypeAndId(SerializedSchema schema) {
        return schema.getColumnDataType() + "=? AND " + schema.getColumnPkValue() + "=?";
    }

    private static String whereObjectsOfId(SerializedSchema schema) {
        return schema.getColumnPkValue() + "=? AND " + schema.getColumnDataType() + ">=?";
    }

    private static String[] args(int... values) {
        final String[] res = new String[values.length];
        for (int i = 0; i < values.length; i++) {
            res[i] = String.valueOf(values[i]);
        }
        return res;
    }
}
