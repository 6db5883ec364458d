/*
 * Stores tags in a single SQLite table, "tags", and turns its rows back into Tag objects. The
 * schema version follows LibraryInfo.VERSION_CODE, so opening the database under a higher version
 * code runs onUpgrade, which drops and recreates the table and loses every stored tag. Read
 * methods query the readable database and pass each cursor row through cursorToTag, which returns
 * null for rows it can't read. Inserts and deletes go through the writable database. Id-list
 * queries and deletes share toStringArray to build their bound "?" arguments. Every call does disk
 * I/O synchronously, and TagsRepository calls these methods from its single background thread.
 */
package com.calvitia.ui.data.local.db.repositories.tags;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.calvitia.positioning.LibraryInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TagsDbHelper extends SQLiteOpenHelper {

    /**
     * Tag type strings for callers; this class stores whatever Tag.getTagType returns and never
     * checks it against these values.
     */
    public static final String TAG_TYPE_1 = "type1";
    public static final String TAG_TYPE_2 = "type2";

    public static final String TAG_TYPE_3 = "type3";
    public static final String TAG_TYPE_4 = "type4";
    public static final String TAG_TYPE_DEFAULT = "default";


    private static final String TABLE_TAGS = "tags";
    /**
     * Ties the schema version to the library version code, so each higher version code wipes the
     * table on the next open.
     */
    private static final int DB_VERSION = (int) LibraryInfo.VERSION_CODE;


    /**
     * These names must match the column names written literally in onCreate and in
     * TagsRepository.upsert; a mismatch makes getColumnIndexOrThrow fail in cursorToTag, and then
     * every row reads as null.
     */
    private static final String COLUMN_ID = "ID";
    private static final String COLUMN_TITLE = "TITLE";
    private static final String COLUMN_ICON = "ICON";
    private static final String COLUMN_SIZE = "ICON_SIZE";
    private static final String COLUMN_PROPERTY_ID = "PROPERTY_ID";
    private static final String COLUMN_BUILDING_ID = "BUILDING_ID";
    private static final String COLUMN_FLOOR_ID = "FLOOR_ID";
    private static final String COLUMN_X = "X";
    private static final String COLUMN_Y = "Y";
    private static final String COLUMN_Z = "Z";
    private static final String COLUMN_TAG_TYPE = "TAG_TYPE";
    private static final String COLUMN_TIMESTAMP = "CREATION_TIMESTAMP";

    /**
     * This is the database file name given to SQLiteOpenHelper, not a table name.
     */
    private static final String TABLE_DATABASE = "tagsDb";


    /**
     * The database file is opened or created only on the first getReadableDatabase or
     * getWritableDatabase call, not here.
     */
    TagsDbHelper(Context context) {
        super(context, TABLE_DATABASE, null, DB_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // This local variable shadows the TABLE_TAGS field and holds the DDL. X, Y and Z are TEXT
        // columns, so the doubles stored by insertTag come back as strings, and cursorToTag parses
        // them. CREATION_TIMESTAMP is the only nullable column.
        final String TABLE_TAGS = "CREATE TABLE IF NOT EXISTS tags(" +
                "ID INTEGER PRIMARY KEY AUTOINCREMENT," +
                "TITLE TEXT NOT NULL," +
                "ICON INTEGER NOT NULL," +
                "ICON_SIZE REAL NOT NULL," +
                "PROPERTY_ID INTEGER NOT NULL," +
                "BUILDING_ID INTEGER NOT NULL," +
                "FLOOR_ID INTEGER NOT NULL," +
                "X TEXT NOT NULL," +
                "Y TEXT NOT NULL," +
                "Z TEXT NOT NULL," +
                "TAG_TYPE TEXT NOT NULL," +
                "CREATION_TIMESTAMP INTEGER" +
                ");";

        db.execSQL(TABLE_TAGS);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, final int oldVersion, final int newVersion) {
        // No migrations: the table is dropped and recreated
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_TAGS);
        // Recreating through onCreate keeps the upgraded schema identical to a fresh install, but
        // all existing rows are gone.
        onCreate(db);
    }


    /**
     * Query tags based on property id
     *
     * @param propertyId - property Id
     * @return - Tags in the property
     */
    final List<Tag> queryTagsByProperty(int propertyId) {
        // Returns an empty list when no row has this property id; rows that cursorToTag can't read
        // are skipped.
        final List<Tag> tags = new ArrayList<>();

        // Try-with-resources closes the cursor even if reading a row throws.
        try (final Cursor cursor = getReadableDatabase().query(
                TABLE_TAGS,
                null,
                COLUMN_PROPERTY_ID + "=?",
                new String[]{String.valueOf(propertyId)},
                null,
                null,
                null)) {
            if (cursor != null && !cursor.isClosed()) {
                while (cursor.moveToNext()) {
                    final Tag tag = cursorToTag(cursor);
                    if (tag != null) {
                        tags.add(tag);
                    }
                }
            }
        }

        return tags;
    }


    /**
     * No ID is put, so AUTOINCREMENT assigns a new one. CONFLICT_REPLACE only comes into play on a
     * constraint conflict. The result is the new row id cast to int, or -1 if the insert failed,
     * which TagsRepository.createTag checks for.
     */
    final int insertTag(Tag tag) {
        final SQLiteDatabase db = this.getWritableDatabase();
        final ContentValues values = new ContentValues();
        values.put(COLUMN_TITLE, tag.getTitle());
        values.put(COLUMN_ICON, tag.getTagIcon());
        values.put(COLUMN_SIZE, tag.getTagIconSize());

        values.put(COLUMN_PROPERTY_ID, tag.getPropertyId());
        values.put(COLUMN_BUILDING_ID, tag.getBuildingId());
        values.put(COLUMN_FLOOR_ID, tag.getFloorId());

        values.put(COLUMN_X, tag.getX());
        values.put(COLUMN_Y, tag.getY());
        values.put(COLUMN_Z, tag.getZ());
        values.put(COLUMN_TAG_TYPE, tag.getTagType());
        // The tag's own timestamp is ignored; each insert stamps the current time.
        values.put(COLUMN_TIMESTAMP, System.currentTimeMillis());

        final long insertedId = db.insertWithOnConflict(
                TABLE_TAGS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        return (int) insertedId;
    }


    /**
     * No selection, so every row in the table is read into memory.
     */
    final List<Tag> queryAllTags() {
        final List<Tag> tags = new ArrayList<>();

        try (final Cursor cursor = getReadableDatabase().query(
                TABLE_TAGS,
                null,
                null,
                null,
                null,
                null,
                null)) {
            if (cursor != null && !cursor.isClosed()) {
                while (cursor.moveToNext()) {
                    final Tag tag = cursorToTag(cursor);
                    if (tag != null) {
                        tags.add(tag);
                    }
                }
            }
        }

        return tags;
    }

    public List<Tag> searchTagsByQuery(int propertyId, String query) {
        final List<Tag> tags = new ArrayList<>();

        // A null or empty query returns an empty list without touching the database.
        if (TextUtils.isEmpty(query)) {
            return tags;
        }

        try (final Cursor cursor = getReadableDatabase().query(
                TABLE_TAGS,
                null,
                COLUMN_TITLE + " LIKE ?",
                new String[]{"%" + query + "%"},
                null,
                null,
                null)) {

            if (cursor != null && !cursor.isClosed()) {
                while (cursor.moveToNext()) {
                    final Tag tag = cursorToTag(cursor);
                    // The property filter runs in Java after the LIKE match, so title matches from
                    // other properties are read and then discarded.
                    if (tag != null && tag.getPropertyId() == propertyId) {
                        tags.add(tag);
                    }
                }
            }
        }
        return tags;
    }


    /**
     * Returns null when no row has this id or when the row can't be read.
     */
    final Tag queryTagById(int id) {
        try (Cursor data = getReadableDatabase().rawQuery(
                "select * from " + TABLE_TAGS + " where " +
                        COLUMN_ID + "='" + id + "'", null)) {

            final Tag tag;
            if (data != null && !data.isClosed() && data.moveToFirst()) {
                tag = cursorToTag(data);
            } else {
                tag = null;
            }
            return tag;
        }
    }


    final ArrayList<Tag> queryTagsByIds(final ArrayList<Integer> ids) {
        final ArrayList<Tag> tags = new ArrayList<>();

        final SQLiteDatabase db = getReadableDatabase();
        final String[] idsArray = toStringArray(ids);
        // A null or empty id list returns an empty list before any query runs.
        if (idsArray == null) return tags;


        try (final Cursor cursor = db.query(TABLE_TAGS, null,
                String.format("%s in (%s)", COLUMN_ID,
                        TextUtils.join(",", Collections.nCopies(idsArray.length, "?"))),
                idsArray, null, null, null)) {
            if (cursor == null || cursor.isClosed()) return tags;

            while (cursor.moveToNext()) {
                tags.add(cursorToTag(cursor));
            }
        }
        return tags;
    }

    /**
     * Builds a tag from the current cursor row, or returns null if the row can't be read.
     */
    private static Tag cursorToTag(final Cursor data) {
        int id = -1;
        try {
            id = data.getInt(data.getColumnIndexOrThrow(COLUMN_ID));
            final String title = data.getString(data.getColumnIndexOrThrow(COLUMN_TITLE));
            final int icon = data.getInt(data.getColumnIndexOrThrow(COLUMN_ICON));
            final float size = data.getFloat(data.getColumnIndexOrThrow(COLUMN_SIZE));

            final int propertyId = data.getInt(data.getColumnIndexOrThrow(COLUMN_PROPERTY_ID));
            final int buildingId = data.getInt(data.getColumnIndexOrThrow(COLUMN_BUILDING_ID));
            final int floorId = data.getInt(data.getColumnIndexOrThrow(COLUMN_FLOOR_ID));

            // Coordinates are stored as text. A non-numeric value throws NumberFormatException,
            // and the catch below turns that into a null tag.
            final double x = Double.parseDouble(data.getString(data.getColumnIndexOrThrow(COLUMN_X)));
            final double y = Double.parseDouble(data.getString(data.getColumnIndexOrThrow(COLUMN_Y)));
            final double z = Double.parseDouble(data.getString(data.getColumnIndexOrThrow(COLUMN_Z)));
            final String tagType = data.getString(data.getColumnIndexOrThrow(COLUMN_TAG_TYPE));
            final long timestamp = data.getLong(data.getColumnIndexOrThrow(COLUMN_TIMESTAMP));

            // The constructor takes only type, title, location ids and coordinates; id, icon, size
            // and timestamp are set afterwards.
            final Tag tag = new Tag(tagType, title, propertyId, buildingId, floorId, x, y, z);
            tag.setId(id);
            tag.setTagIconId(icon);
            tag.setTagIconSize(size);
            tag.setLastUpdatedTimeStamp(timestamp);
            return tag;
        } catch (Exception e) {
            return null;
        }
    }

    public int deleteAll() {
        return getWritableDatabase().delete(TABLE_TAGS, null, null);
    }

    /**
     * Matches only on tag.getId(), so the other fields of the tag don't matter. Returns the number
     * of rows removed, which is 0 when no row has that id.
     */
    public int delete(Tag tag) {
        return getWritableDatabase().delete(
                TABLE_TAGS,
                COLUMN_ID + "=?",
                new String[]{String.valueOf(tag.getId())});
    }

    public int delete(final ArrayList<Integer> ids) {
        final SQLiteDatabase db = getWritableDatabase();
        final String[] idsArray = toStringArray(ids);
        // A null or empty list returns 0 and deletes nothing. Otherwise the same "ID in (?,…)"
        // selection as queryTagsByIds is used.
        if (idsArray == null) return 0;

        final int deleted = db.delete(TABLE_TAGS,
                String.format("%s in (%s)", COLUMN_ID,
                        TextUtils.join(",", Collections.nCopies(idsArray.length, "?"))),
                idsArray);

        return deleted;
    }

    /**
     * Converts the ids to strings for use as selection arguments; null for a null or empty list.
     */
    private static String[] toStringArray(final List<Integer> ids) {
        final String[] idsArray;
        if (ids == null || ids.isEmpty()) {
            return null;
        } else {
            idsArray = new String[ids.size()];
        }

        if (ids.size() > 0) {
            for (int i = 0; i < ids.size(); i++) {
                idsArray[i] = ids.get(i).toString();
            }
        }
        return idsArray;
    }


    /**
     * Removes every tag of the property and returns how many rows were deleted.
     */
    public int deleteTagsForProperty(int propertyId) {
        return getWritableDatabase().delete(TABLE_TAGS,
                COLUMN_PROPERTY_ID + "=?",
                new String[]{String.valueOf(propertyId)});
    }
}
