/*
 * Builds the names and SQL for one table of serialized objects. The constructor fixes the shared
 * column names, derives the index name and builds the create-table, create-index and drop-table
 * statements once. The getters only return these stored strings. setDirName gives each table its
 * own folder under a parent path and creates it if it is missing.
 */
package com.calvitia.positioning.core.models.database;

import java.io.File;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class SerializedSchema {

    private String columnObjectVersion;
    private String columnObjectStorageType;
    private String columnObjectFilePath;
    private String columnObjectData;
    private String columnJsonData;
    private String columnObjectDataSize;
    private String columnCreatedAt;

    private String indexName;
    private String dirName;
    private String tableName;
    private String columnDataType;
    private String columnPkValue;

    private String createTableSql;
    private String createTableIndexSql;
    private String deleteTableSql;

    /**
     * columnValue becomes the second key column. Names are joined into the SQL unquoted, so they
     * must be valid SQLite identifiers. For example, table "Maps" with columns "DataType" and "Id"
     * gives the index "Idx_Maps" on (DataType,Id).
     */
    public SerializedSchema(String tableName, String columnDataType, String columnValue) {

        columnObjectVersion = "ObjectVersion";
        columnObjectStorageType = "ObjectStorageType";
        columnObjectFilePath = "ObjectFilePath";
        columnObjectData = "ObjectData";
        columnJsonData = "JsonData";
        columnObjectDataSize = "ObjectDataSize";
        columnCreatedAt = "CreatedAt";
        // dirName stays empty until setDirName is called.
        dirName = "";
        this.tableName = tableName;
        this.columnDataType = columnDataType;
        this.columnPkValue = columnValue;
        this.indexName = "Idx_" + this.tableName;

        // Every column is declared without a primary key or NOT NULL, so any column may hold null
        // and duplicate key pairs are accepted.
        this.createTableSql = "CREATE TABLE " + this.tableName +
                " (" +
                this.columnDataType + " INTEGER," +
                this.columnPkValue + " INTEGER," +
                this.columnObjectVersion + " INTEGER," +
                this.columnObjectStorageType + " INTEGER," +
                this.columnObjectFilePath + " TEXT," +
                this.columnObjectData + " BLOB," +
                this.columnJsonData + " TEXT," +
                this.columnObjectDataSize + " INTEGER," +
                this.columnCreatedAt + " TEXT" +
                ")";

        // The index covers the data type and key columns in that order, which helps lookups that
        // filter on the data type alone or on both.
        this.createTableIndexSql = "CREATE INDEX " + this.indexName +
                " ON " + this.tableName +
                " (" +
                this.columnDataType + "," +
                this.columnPkValue +
                ")";

        this.deleteTableSql = "DROP TABLE IF EXISTS " + this.tableName;
    }

    /**
     * Integer codes that fit the INTEGER ObjectStorageType column. TypeDef has SOURCE retention,
     * so it is dropped at compile time and only helps tools.
     */
    public static class StorageType
    {
        public static final int Blob                           = 0;
        public static final int File                           = 1;
        public static final int Json                           = 2;

        @Retention(RetentionPolicy.SOURCE)
        public @interface TypeDef{}
    }

    /**
     * For parent "/data" and table "Maps" the path becomes "/data/Maps/". File.mkdir creates only
     * the last level, so the parent folder must already exist.
     */
    public void setDirName(String parentDirPath) {
        this.dirName = parentDirPath + "/" + this.tableName + "/";

        File dir = new File(this.dirName);
        if(!dir.exists()) {
            dir.mkdir();
        }
    }

    public String getTableName() {
        return this.tableName;
    }

    public String getColumnDataType() {
        return this.columnDataType;
    }

    public String getColumnPkValue() {
        return this.columnPkValue;
    }

    public String getColumnObjectVersion() {
        return this.columnObjectVersion;
    }

    public String getColumnObjectDataSize() {
        return this.columnObjectDataSize;
    }

    public String getColumnObjectStorageType() {
        return this.columnObjectStorageType;
    }

    public String getColumnObjectData() {
        return this.columnObjectData;
    }

    public String getColumnJsonData() {
        return this.columnJsonData;
    }

    public String getColumnObjectFilePath() {
        return this.columnObjectFilePath;
    }

    public String getColumnCreatedAt() {
        return this.columnCreatedAt;
    }

    public String getIndexName() {
        return this.indexName;
    }

    public String getDirName() {
        return this.dirName;
    }

    public String getCreateTableSql() {
        return this.createTableSql;
    }

    public String getCreateTableIndexSql() {
        return this.createTableIndexSql;
    }

    public String getDeleteTableSql() {
        return this.deleteTableSql;
    }
}
