package com.calvitia.positioning.core.utils.helpers.storage;

import android.content.Context;

/** Process-wide handle on the app's internal storage, set up once with the app context. */
public class InternalStorageApi {

    private static InternalStorageApi instance;

    private Context context;

    public static synchronized InternalStorageApi getInstance() {
        if (instance == null) {
            instance = new InternalStorageApi();
        }
        return instance;
    }

    private InternalStorageApi() {
    }

    public void initialize(Context context) {
        this.context = context.getApplicationContext();
    }
}
