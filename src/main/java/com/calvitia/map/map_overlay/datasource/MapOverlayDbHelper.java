/*
 * Keeps a SQLite cache of overlay lists, one row per property, building and floor key, each row
 * holding the whole list as one JSON array. queryMapOverlays reads the row for an exact key and
 * turns it back into response items with Gson, and MapOverlayRepository writes rows using the same
 * column names. The schema is dropped and rebuilt on upgrade, so cached rows do not survive a
 * version change.
 */
package com.calvitia.map.map_overlay.datasource;

import android.content.Context;
import android.database.Cursor;
import android.database.CursorWindow;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.calvitia.positioning.LibraryInfo;

import java.util.ArrayList;
import java.util.List;

public class MapOverlayDbHelper extends SQLiteOpenHelper {

    /**
     * The version is tied to the library's version code, so each newer build runs onUpgrade and
     * starts with an empty cache.
     */
    private static final int DB_VERSION = (int) LibraryInfo.VERSION_CODE;

    /**
     * @param context To use to open or create the database
     */
    MapOverlayDbHelper(Context context) {
        super(context, "MapOverlaysDb", null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // The composite key lets replace overwrite the row for an exact key; property-wide entries
        // use -1 for building and floor, matching the column defaults.
        sqLiteDatabase
            .execSQL("CREATE TABLE IF NOT EXISTS MapOverlays ("
                + "PROPERTY_ID INTEGER NOT NULL, "
                + "BUILDING_ID INTEGER DEFAULT -1, "
                + "FLOOR_ID INTEGER DEFAULT -1, "
                + "MAP_OVERLAY_ITEMS_JSON TEXT NOT NULL, "
                + "LAST_UPDATED_SEC INTEGER NOT NULL, "
                + " PRIMARY KEY (PROPERTY_ID,BUILDING_ID,FLOOR_ID)"
                + " );");
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS MapOverlays");
        onCreate(sqLiteDatabase);
    }

    synchronized final List<MapOverlayResponseItem> queryMapOverlays(int propertyId, int buildingId, int floorId) {
        String selection = "PROPERTY_ID=? AND BUILDING_ID=? AND FLOOR_ID=?";
        String[] selectionArgs = {String.valueOf(propertyId), String.valueOf(buildingId), String.valueOf(floorId)};

        // The one-row limit matches the unique key, and try-with-resources closes the cursor on
        // every path.
        try (Cursor c = this.getReadableDatabase().query("MapOverlays", null, selection, selectionArgs, null, null, null, "1")) {

            // On API 28 and newer, a 10,000,000-byte cursor window is set so that a large JSON row
            // can be read in one piece.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (c instanceof SQLiteCursor) {
                    ((SQLiteCursor) c).setWindow(new CursorWindow("BigCursorWindow", 10_000_000L));
                }
            }

            if (c.moveToFirst()) {
                String json = c.getString(c.getColumnIndexOrThrow("MAP_OVERLAY_ITEMS_JSON"));
                java.lang.reflect.Type listType = new TypeToken<List<MapOverlayResponseItem>>() {}.getType();
                List<MapOverlayResponseItem> items = new Gson().fromJson(json, listType);
                return items;
            }
        }
        // No row for the key gives an empty list, which the repository treats as a cache miss.
        return new ArrayList<>();
    }
}
