package com.calvitia.positioning.core.database;

/** A table of the SDK database: its SQL and the folder that holds its files. */
public interface ICalvitiaTable {

    String getCreateTableSql();

    /**
     * Null when the table has no index.
     */
    String getCreateTableIndexSql();

    String getDeleteTableSql();

    void setDirName(String dirName);

    void cleanLocalFiles();
}
