/*
 * Stores data waiting to be uploaded: each row keeps a property id, the target URL, a data-type
 * code, a millisecond timestamp and the path of a gzip file under dirPath. insertData picks the
 * URL from the type, compresses and writes the payload file, inserts the row, and for
 * non-analytics types records a connection-history entry. The static read and delete helpers are
 * used by the upload loop, which removes rows by type and timestamp once they are delivered. Row
 * deletes always remove the payload files first, while the row still holds their paths.
 */
package com.calvitia.positioning.core.database;

import android.content.ContentValues;
import android.database.Cursor;

import com.calvitia.corepositioning.cppObjects.swig.ByteArray;
import com.calvitia.corepositioning.cppObjects.swig.Common;
import com.calvitia.positioning.CalvitiaPrivateApi;
import com.calvitia.positioning.core.models.database.UnsentDataItem;
import com.calvitia.positioning.core.utils.common.Compression;
import com.calvitia.positioning.core.utils.common.Params;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class UnsentDataTable implements ICalvitiaTable {
    private final static String COL_PROP_ID = "PropertyId";
    private final static String COL_OBJECT_URL = "Url";
    private final static String COL_DATA_TYPE = "DataType";
    private final static String COL_TIMESTAMP = "Timestamp";
    private final static String COL_OBJECT_FILE_PATH = "ObjectFilePath";
    /**
     * Static and shared by every instance; empty until setDirName runs, and insertData writes
     * payload files into it.
     */
    private static String dirPath = "";
    private static UnsentDataTable instance = null;

    private ConnectionHistoryTable connectionHistoryTable;
    private String createTableSql;
    private String createIndexSql;
    private String deleteTableSql;


    public UnsentDataTable(CalvitiaPrivateApi calvitiaPrivateApi) {
        connectionHistoryTable = new ConnectionHistoryTable(calvitiaPrivateApi);

        this.createTableSql = "CREATE TABLE UnsentData (" +
                COL_PROP_ID + " INTEGER," +
                COL_OBJECT_URL + " TEXT," +
                COL_DATA_TYPE + " INTEGER," +
                COL_OBJECT_FILE_PATH + " TEXT," +
                COL_TIMESTAMP + " INTEGER)";

        // Covers the columns the delete and query filters match on.
        this.createIndexSql = "CREATE INDEX Idx_UnsentData ON UnsentData (PropertyId,Url,DataType,Timestamp)";

        this.deleteTableSql = "DROP TABLE IF EXISTS UnsentData";
    }

    @Override
    public String getCreateTableSql() {
        return this.createTableSql;
    }

    @Override
    public String getCreateTableIndexSql() {
        return this.createIndexSql;
    }

    @Override
    public String getDeleteTableSql() {
        return this.deleteTableSql;
    }

    /**
     * mkdir creates only the final level, so mainDir must already exist; a failed mkdir is not
     * reported.
     */
    @Override
    public void setDirName(String mainDir) {
        dirPath = mainDir + "/UnsentData/";
        File dir = new File(dirPath);
        if (!dir.exists()) {
            dir.mkdir();
        }
    }

    @Override
    public void cleanLocalFiles() {
        DatabaseFileManager.cleanDir(dirPath);
    }

    /**
     * Codes stored in the DataType column and used as the payload file-name prefix, e.g. "200_"
     * for DataCapture.
     */
    public static class DataType {
        public static final int Analytics = 100;
        public static final int DataCapture = 200;
        public static final int Calibration = 300;
        public static final int CppInternalState = 400;
        public static final int MobileAnalytics = 500;
        public static final int AnalyticsSession = 600;

        /**
         * Source-retention marker on int parameters that take these codes; nothing of it remains
         * at run time.
         */
        @Retention(RetentionPolicy.SOURCE)
        public @interface TypeDef {
        }

        public static boolean isAnalytics(@TypeDef int dataType) {
            // AnalyticsSession is not counted here.
            return dataType == Analytics || dataType == MobileAnalytics;
        }

        public static boolean updateHistory(@TypeDef int dataType) {
            // Limited to the two types whose history rows the upload loop updates after a
            // response.
            return dataType == Calibration || dataType == DataCapture;
        }
    }

    /**
     * Any failure, including an unknown type, is swallowed, so the caller gets no signal and
     * nothing is stored. The mode is only read for Calibration and for the history entry.
     */
    public void insertData(int property_id, @DataType.TypeDef int dataType, int mode, ByteArray objectData) {
        try {
            String url = null;

            switch (dataType) {
                case DataType.Analytics:
                    url = Params.analyticsUrl + "Analytics/PostAnalyticsPackage";
                    break;
                case DataType.DataCapture:
                    url = Params.calibrationUrl + "DataCapture/PostPackage";
                    break;
                case DataType.Calibration:
                    // We are posting by paths package...
                    if (mode == Common.CalibrationMode.BY_PATH.swigValue())
                        url = Params.calibrationUrl + "Calibration/PostByPathPackage";
                    break;
                case DataType.CppInternalState:
                    url = Params.analyticsUrl + "Analytics/PostCppInternalStatePackage";
                    break;
                case DataType.MobileAnalytics:
                    url = Params.analyticsUrl + "MobileAnalytics/PostMobileAnalyticsPackage";
                    break;
                case DataType.AnalyticsSession:
                    url = Params.analyticsUrl + "Analytics/PostAnalyticsSessionPackage";
                    break;

            }

            if (url == null) throw new Exception("Cannot get URL due to invalid data type");

            // Files are stored gzip-compressed and are posted in that form by the upload loop.
            byte[] data = DbHelper.CharVectorToByteArray(objectData.getCharArray());
            data = Compression.GZIPCompress(data);

            // One millisecond value goes into both the row and the history entry, and together
            // with the type it is the key deleteData and the history update use.
            long curTime = System.currentTimeMillis();

            ContentValues values = new ContentValues();
            values.put(COL_PROP_ID, property_id);
            values.put(COL_OBJECT_URL, url);
            values.put(COL_DATA_TYPE, dataType);
            values.put(COL_TIMESTAMP, curTime);
            String filePath = DatabaseFileManager.writeToUniqueFile(dirPath, data, String.valueOf(dataType) + "_");
            values.put(COL_OBJECT_FILE_PATH, filePath);
            CalvitiaDb.getDb().insert("UnsentData", null, values);

            // History is written for DataCapture, Calibration and CppInternalState.
            if (dataType != DataType.Analytics
                    && dataType != DataType.AnalyticsSession && dataType != DataType.MobileAnalytics) {
                connectionHistoryTable.addHistory(property_id, dataType, mode, curTime);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Two rows of the same type with the same millisecond timestamp are deleted together.
     */
    static void deleteData(@DataType.TypeDef int dataType, long timestamp) {
        String where = " DataType=? and Timestamp=? ";
        String[] whereArgs = new String[]{String.valueOf(dataType), String.valueOf(timestamp)};

        // Files go first because their paths are lost once the rows are deleted.
        deleteRowFiles(where, whereArgs);
        CalvitiaDb.getDb().delete("UnsentData", where, whereArgs);
    }

    /**
     * Clears every pending row, and its file, for one property and type.
     */
    public void deleteAllData(int propertyID, @DataType.TypeDef int dataType) {

        String where = " DataType=? and PropertyId=? ";
        String[] whereArgs = new String[]{String.valueOf(dataType), String.valueOf(propertyID)};

        deleteRowFiles(where, whereArgs);
        CalvitiaDb.getDb().delete("UnsentData", where, whereArgs);
    }

    private static void deleteRowFiles(String where, String[] whereArgs) {
        Cursor cursor = CalvitiaDb.getDb().query("UnsentData", new String[]{COL_OBJECT_FILE_PATH}, where, whereArgs, null, null, null, null);
        if (cursor == null) return;
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                // Rows without a path are skipped, and a file that cannot be deleted is left
                // without error.
                if (path != null && !path.isEmpty()) new File(path).delete();
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Returns every row with its payload still compressed, as the upload loop expects.
     */
    static List<UnsentDataItem> getAllUnsentDataItems() {
        String[] columns = new String[]{COL_PROP_ID, COL_OBJECT_URL, COL_DATA_TYPE, COL_OBJECT_FILE_PATH, COL_TIMESTAMP};
        return queryItems(columns, null, null, false);
    }

    public List<UnsentDataItem> getUnsentDataItems(int propertyId, @DataType.TypeDef int dataType, boolean uncompress) {
        String[] columns = new String[]{COL_PROP_ID, COL_OBJECT_URL, COL_DATA_TYPE, COL_OBJECT_FILE_PATH, COL_TIMESTAMP};
        String where = " DataType=? and PropertyId=? ";
        String[] whereArgs = new String[]{String.valueOf(dataType), String.valueOf(propertyId)};

        return queryItems(columns, where, whereArgs, uncompress);
    }

    /**
     * An item is returned only if its file path is non-empty and its file reads (and, if asked,
     * decompresses) successfully. Otherwise the row is silently dropped from the result, and a
     * null path fails into the inner catch. If the query itself fails, the items collected so far
     * are returned, possibly none.
     */
    private static List<UnsentDataItem> queryItems(String[] columns, String where, String[] whereArgs, boolean uncompress) {
        List<UnsentDataItem> ret = new ArrayList<>();

        try {
            Cursor cursor = CalvitiaDb.getDb().query("UnsentData", columns, where, whereArgs, null, null, null, null);

            if (cursor != null) {
                while (cursor.moveToNext()) {
                    UnsentDataItem item = new UnsentDataItem();
                    item.setPropertyId(cursor.getInt(cursor.getColumnIndexOrThrow(COL_PROP_ID)));
                    item.setUrl(cursor.getString(cursor.getColumnIndexOrThrow(COL_OBJECT_URL)));
                    item.setDataType(cursor.getInt(cursor.getColumnIndexOrThrow(COL_DATA_TYPE)));
                    item.setTimestamp(cursor.getLong(cursor.getColumnIndexOrThrow(COL_TIMESTAMP)));

                    try {
                        String path = cursor.getString(cursor.getColumnIndexOrThrow(COL_OBJECT_FILE_PATH));
                        // Skips the item entirely, so it never reaches the upload loop.
                        if (path.isEmpty()) continue;

                        byte[] readData = DatabaseFileManager.readFile(path);
                        byte[] unzipped = null;
                        if (readData != null) {
                            if (uncompress) unzipped = Compression.GZIPDecompress(readData);
                            else unzipped = readData;
                        }

                        if (unzipped != null) {
                            item.setObjectData(unzipped);
                            ret.add(item);
                        }
                    } catch (Exception ignored) {
                    }
                }

                cursor.close();
            }
        } catch (Exception ignored) {
        }

        return ret;
    }
}
