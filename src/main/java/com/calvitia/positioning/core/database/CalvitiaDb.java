package com.calvitia.positioning.core.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.calvitia.positioning.CalvitiaPrivateApi;

import java.io.File;

/** Process-wide access to the SDK database "Calvitia" and to the folder holding its files. */
public class CalvitiaDb {

    private static volatile DbHelper dbHelper;
    private static volatile String dataDir;

    private CalvitiaDb() {
    }

    /**
     * The data folder is set before the helper is built, because every table takes its own
     * folder under it. A second call replaces the helper and closes the earlier one.
     */
    public static synchronized void Initialize(Context context, CalvitiaPrivateApi api) {
        final File dir = new File(context.getFilesDir(), "CalvitiaData");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        dataDir = dir.getAbsolutePath();

        final DbHelper previous = dbHelper;
        dbHelper = new DbHelper(context.getApplicationContext(), api);
        if (previous != null) {
            previous.close();
        }
    }

    public static SQLiteDatabase getDb() {
        return dbHelper.getWritableDatabase();
    }

    /**
     * The path has no trailing separator, e.g. "/data/user/0/app/files/CalvitiaData".
     */
    public static String getDataDir() {
        return dataDir;
    }
}
