/*
 * Opens the app's SQLite database through SQLiteOpenHelper and builds its schema from a list of
 * table objects. The property, building, unsent-data and connection-history tables are always
 * included, plus any extra tables passed in. On create, each table's SQL runs in list order. On
 * any version change, up or down, every table is dropped, its local files are deleted and the
 * schema is rebuilt, so stored rows do not survive a change of library version code.
 */
package com.calvitia.positioning.core.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.SparseArray;

import com.calvitia.corepositioning.cppObjects.swig.CharVector;
import com.calvitia.corepositioning.cppObjects.swig.Common;
import com.calvitia.positioning.LibraryInfo;
import com.calvitia.positioning.CalvitiaPrivateApi;
import com.calvitia.positioning.core.models.database.MapDataItemDataTypeGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class DbHelper extends SQLiteOpenHelper {

    public static final String TEXT_TYPE = " TEXT";
    public static final String FLOAT_TYPE = " REAL";
    public static final String INTEGER_TYPE = " INTEGER";
    public static final String BLOB_TYPE = " BLOB";
    public static final String COMMA_SEP = ",";

    public static final int NO_ROWS_FOUND = 0;
    public static final int UNSET_SIZE = -1;
    public static final int BLOB_SIZE_LIMIT = 80000;  /* It is a conservative size */

    /**
     * A different library version code makes SQLiteOpenHelper call onUpgrade or onDowngrade, which
     * rebuilds everything.
     */
    private static final int DATABASE_VERSION = (int) LibraryInfo.VERSION_CODE;

    /**
     * Static and shared by every helper instance, keyed by map data type; initDataGroups fills it
     * on its first call.
     */
    private static final SparseArray<SparseArray<MapDataItemDataTypeGroup>> dataGroups = new SparseArray<>();
    private static final AtomicBoolean initialized = new AtomicBoolean(false);

    private final List<ICalvitiaTable> tables = new ArrayList<>();

    public DbHelper(Context context, CalvitiaPrivateApi api) {
        // Every DbHelper opens the same database file, "Calvitia".
        super(context, "Calvitia", null, DATABASE_VERSION);

        initDataGroups();

        tables.add(PropertyDataTable.getInstance());
        tables.add(BuildingDataTable.getInstance());
        tables.add(new UnsentDataTable(api));
        tables.add(new ConnectionHistoryTable(api));

        for (ICalvitiaTable t : tables) {
            t.setDirName(CalvitiaDb.getDataDir());
        }
    }

    /**
     * Chains to the main constructor first, so the built-in tables are listed, and therefore
     * created, before the extra ones.
     */
    public DbHelper(Context context, List<ICalvitiaTable> tables, CalvitiaPrivateApi api) {
        this(context, api);

        for (ICalvitiaTable t : tables) {
            t.setDirName(CalvitiaDb.getDataDir());
        }

        this.tables.addAll(tables);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        for (ICalvitiaTable t : tables) {
            db.execSQL(t.getCreateTableSql());
            final String createTableIndexSql = t.getCreateTableIndexSql();
            // A null index statement means the table has no index.
            if (createTableIndexSql != null) {
                db.execSQL(createTableIndexSql);
            }
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        for (ICalvitiaTable t : tables) {
            // Dropping first lets onCreate run CREATE TABLE again; ConnectionHistory's statement
            // has no IF NOT EXISTS and would fail on an existing table.
            db.execSQL(t.getDeleteTableSql());
            t.cleanLocalFiles();
        }

        onCreate(db);
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        onUpgrade(db, oldVersion, newVersion);
    }

    /**
     * Keeps each char's low 8 bits, so a char of 0x00E9 becomes byte -23.
     */
    public static byte[] CharVectorToByteArray(CharVector vec) {
        final byte[] res = new byte[vec.size()];
        for (int i = 0; i < res.length; ++i) {
            res[i] = (byte)vec.get(i).charValue();
        }

        return res;
    }

    /**
     * Adds an empty group per map data type only on the first call in the process.
     */
    private static void initDataGroups() {
        if (initialized.get()) return;

        initialized.set(true);

        dataGroups.put(Common.MapDataType.PROPERTY.swigValue(), new SparseArray<>());
        dataGroups.put(Common.MapDataType.BUILDING.swigValue(), new SparseArray<>());

        for (int i = 0; i < dataGroups.size(); ++i) {
            dataGroups.indexOfKey(i);
            dataGroups.valueAt(i);
        }
    }
}
