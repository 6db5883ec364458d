/*
 * Keeps favourite entities as (property, building, entity) id triples in one SQLite table, through
 * a single helper per process. getInstance builds the helper once; insert, delete and contains
 * each get the database from SQLiteOpenHelper and match all three ids. Raising the schema version
 * drops the table, so saved rows are lost.
 */
package com.calvitia.ui.data.local.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** The local database of the entities the user saved as favourites (table saved_entities, keyed by ids). */
public class SavedEntitiesDbHelper extends SQLiteOpenHelper {
    private static final String TABLE = "saved_entities";
    /**
     * Created lazily inside the class-locked getInstance, so concurrent first calls still share
     * one helper.
     */
    private static SavedEntitiesDbHelper instance;

    private SavedEntitiesDbHelper(Context context) {
        super(context, "savedEntitiesDb", null, 1);
    }

    public static synchronized SavedEntitiesDbHelper getInstance(Context context) {
        if (instance == null) {
            // The application context keeps the long-lived helper from holding a caller's
            // activity.
            instance = new SavedEntitiesDbHelper(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // The composite key makes each id triple unique.
        db.execSQL("CREATE TABLE " + TABLE + " (property_id INTEGER, building_id INTEGER, entity_id INTEGER,"
                + " PRIMARY KEY (property_id, building_id, entity_id))");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE);
        onCreate(db);
    }

    void insert(int propertyId, int buildingId, int entityId) {
        ContentValues values = new ContentValues();
        values.put("property_id", propertyId);
        values.put("building_id", buildingId);
        values.put("entity_id", entityId);
        // Inserting an already saved triple is ignored instead of failing on the primary key.
        getWritableDatabase().insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_IGNORE);
    }

    void delete(int propertyId, int buildingId, int entityId) {
        getWritableDatabase().delete(TABLE, "property_id=? AND building_id=? AND entity_id=?", args(propertyId, buildingId, entityId));
    }

    boolean contains(int propertyId, int buildingId, int entityId) {
        try (Cursor cursor = getReadableDatabase().query(TABLE, null, "property_id=? AND building_id=? AND entity_id=?",
                args(propertyId, buildingId, entityId), null, null, null)) {
            // True when any row matches; try-with-resources closes the cursor on every path.
            return cursor.moveToFirst();
        }
    }

    private static String[] args(int propertyId, int buildingId, int entityId) {
        return new String[]{String.valueOf(propertyId), String.valueOf(buildingId), String.valueOf(entityId)};
    }
}
