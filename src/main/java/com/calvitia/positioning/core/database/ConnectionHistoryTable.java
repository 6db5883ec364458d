/*
 * Keeps a local log of data uploads in the ConnectionHistory SQLite table. Each row records a
 * property, a readable data-type label, a status code and two timestamps. addHistory inserts a row
 * with status Queue when data is collected. The update and delete methods later find rows by
 * matching that collected timestamp, and getAllHistories reads them back newest first. DbHelper
 * runs the create, index and drop SQL held here.
 */
package com.calvitia.positioning.core.database;

import android.content.ContentValues;
import android.database.Cursor;

import androidx.annotation.IntDef;

import com.calvitia.corepositioning.cppObjects.swig.Common;
import com.calvitia.corepositioning.cppObjects.swig.CppPropertyInfo;
import com.calvitia.corepositioning.cppObjects.swig.MapDataManager;
import com.calvitia.positioning.CalvitiaPrivateApi;
import com.calvitia.positioning.core.models.database.ConnectionHistoryItem;
import com.calvitia.positioning.coreObjects.PropertyInfo;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.ArrayList;
import java.util.List;

public class ConnectionHistoryTable implements ICalvitiaTable {

    private static ConnectionHistoryTable instance;

    /**
     * Codes stored in the Status column. Because open = true, lint also accepts int values outside
     * this list.
     */
    public static class DataStatus {
        public static final int Queue = 100;
        public static final int Received = 200;
        public static final int Failed = 400;
        public static final int ServerErr = 500;

        @IntDef(value = {
                Queue,
                Received,
                Failed,
                ServerErr,
        }, open = true)
        @Retention(RetentionPolicy.SOURCE) public @interface TypeDef {}
    }

    private String createTableSql;
    private String createIndexSql;
    private String deleteTableSql;
    private CalvitiaPrivateApi api;

    /**
     * The table has no primary key, so several rows can share a CollectedTimestamp, and each
     * update or delete by timestamp then changes all of them.
     */
    public ConnectionHistoryTable(CalvitiaPrivateApi api) {
        this.api = api;
        createTableSql =
            "CREATE TABLE ConnectionHistory" +
                " (PropertyId INTEGER" +
                ",PropertyName TEXT" +
                ",DataType TEXT" +
                ",Status INTEGER" +
                ",CollectedTimestamp INTEGER" +
                ",SentTimestamp INTEGER" + ")";
        // Serves the CollectedTimestamp lookups used by the update and delete methods and the
        // descending sort in getAllHistories.
        createIndexSql = "CREATE INDEX Idx_ConnectionHistory ON ConnectionHistory (CollectedTimestamp)";
        deleteTableSql = "DROP TABLE IF EXISTS ConnectionHistory";
    }

    /**
     * Turns a data type code into the label stored in DataType. Unknown codes give null, which
     * ContentValues stores as SQL NULL. Code 300 is labelled only for the BY_PATH mode, so
     * getDataType(300, BY_PATH) gives "Calibration By Path" and code 300 with any other mode gives
     * null.
     */
    public static String getDataType(int type, int mode) {
        switch (type){
            case 100:
                return "Analytics";
            case 200:
                return "DataCapture";
            case 300:
                // Only calibration by path has a label
                if (mode == Common.CalibrationMode.BY_PATH.swigValue()) {
                    return "Calibration By Path";
                }

                return null;
            case 400:
                return "Cpp Internal State";
            case 500:
                return "MobileAnalytics";
            default:
                return null;
        }
    }

    @Override
    public String getCreateTableSql() {
        return createTableSql;
    }

    @Override
    public String getCreateTableIndexSql() {
        return createIndexSql;
    }

    @Override
    public String getDeleteTableSql() {
        return deleteTableSql;
    }

    @Override
    public void setDirName(String dirName) {

    }

    @Override
    public void cleanLocalFiles() {

    }

    /**
     * Package-private logging entry point that inserts one Queue row. The name comes from the
     * native property info, preferring the long name, and stays empty when the map data manager or
     * the info is missing. Any exception, including one from the insert, is swallowed, so a
     * failure leaves no row and never reaches the caller.
     */
    final void addHistory(int propertyId, int type, int mode, long collectedTimestamp) {

        try {
            String propertyName = "";
            final MapDataManager mapDataManager = api.getMapDataManager();
            if (mapDataManager != null) {
                final CppPropertyInfo propertyInfo = mapDataManager.getPropertyInfo(propertyId);
                if (propertyInfo != null) {
                    PropertyInfo info = new PropertyInfo(api.getMetadataRepository(), propertyInfo);
                    if (info.getLongName() != null) {
                        propertyName = info.getLongName();
                    } else {
                        propertyName = info.getShortName();
                    }
                }
            }

            final ContentValues cv = new ContentValues();
            cv.put("PropertyId", propertyId);
            cv.put("PropertyName", propertyName);
            cv.put("DataType", getDataType(type, mode));
            cv.put("Status", DataStatus.Queue);
            cv.put("CollectedTimestamp", collectedTimestamp);
            // Stays 0 until one of the update methods stamps the current time.
            cv.put("SentTimestamp", 0);

            CalvitiaDb.getDb().insert("ConnectionHistory", null, cv);
        } catch (Exception e) {
            //do nothing
        }
    }

    /**
     * Sets the status and stamps SentTimestamp with the current wall-clock millis on every row
     * with this CollectedTimestamp. A timestamp with no row changes nothing. The long is bound as
     * text, and the column's INTEGER affinity makes SQLite compare it as a number.
     */
    public void updateHistoryStatus(long collectedTimestamp, @DataStatus.TypeDef  int dataStatus) {
        final String whereClause = " CollectedTimestamp=? ";
        final String[] whereArgs = new String[] { String.valueOf(collectedTimestamp) };
        final ContentValues cv = new ContentValues();
        cv.put("Status", dataStatus);
        cv.put("SentTimestamp", System.currentTimeMillis());
        CalvitiaDb.getDb().update("ConnectionHistory", cv, whereClause, whereArgs);
    }

    /**
     * Same update as updateHistoryStatus with the status fixed to Received.
     */
    public void updateHistoryStatusToSent(long collectedTimestamp) {
        final String whereClause = " CollectedTimestamp=? ";
        final String[] whereArgs = new String[] { String.valueOf(collectedTimestamp) };
        final ContentValues cv = new ContentValues();
        cv.put("Status", DataStatus.Received);
        cv.put("SentTimestamp", System.currentTimeMillis());
        CalvitiaDb.getDb().update("ConnectionHistory", cv, whereClause, whereArgs);
    }

    /**
     * Removes every row whose CollectedTimestamp equals the argument.
     */
    public void deleteHistory(long collectedTimestamp) {
        final String whereClause = " CollectedTimestamp=? ";
        final String[] whereArgs = new String[] { String.valueOf(collectedTimestamp) };
        CalvitiaDb.getDb().delete("ConnectionHistory", whereClause, whereArgs);
    }

    public void deleteAllHistories() {

    }

    /**
     * Uses the current time as the exclusive upper bound.
     */
    public void deleteAllHistoriesAfter(long earliestTimestampExclusive) {
        deleteAllHistoriesBetween(earliestTimestampExclusive, System.currentTimeMillis());
    }

    public void deleteAllHistoriesBetween(long earliestTimestampExclusive, long latestTimestampExclusive) {

    }

    /**
     * Static, so it needs no table instance. The returned list is never null: on a query or read
     * error it holds whatever rows were read before the failure, possibly none.
     */
    public static List<ConnectionHistoryItem> getAllHistories() {
        final List<ConnectionHistoryItem> connectionHistories = new ArrayList<>();

        final String[] projection = new String[] {
                "PropertyId",
                "PropertyName",
                "DataType",
                "Status",
                "CollectedTimestamp",
                "SentTimestamp"
        };

        try {
            // A null selection reads all rows, ordered newest collected first.
            final Cursor c = CalvitiaDb.getDb().query("ConnectionHistory", projection, null, null, null, null, "CollectedTimestamp desc", null);
            if (c != null) {
                while (c.moveToNext()) {
                    final ConnectionHistoryItem history = new ConnectionHistoryItem();
                    history.setPropertyId(c.getInt(c.getColumnIndexOrThrow("PropertyId")));
                    history.setPropertyName(c.getString(c.getColumnIndexOrThrow("PropertyName")));
                    history.setDataType(c.getString(c.getColumnIndexOrThrow("DataType")));
                    history.setStatus(c.getInt(c.getColumnIndexOrThrow("Status")));
                    history.setCollectedTimestamp(c.getLong(c.getColumnIndexOrThrow("CollectedTimestamp")));
                    history.setSentTimestamp(c.getLong(c.getColumnIndexOrThrow("SentTimestamp")));
                    connectionHistories.add(history);
                }
                c.close();
            }
        } catch (Exception e) {

        }

        return connectionHistories;
    }
}
