/*
 * Saves objects as Gson JSON strings in SharedPreferences under caller-chosen keys. loadFromDisk
 * returns null when a key is missing or its JSON cannot be parsed, and it deletes an unparsable
 * entry so later loads stop failing on it.
 */
package com.calvitia.ui.utils.ui;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.calvitia.positioning.core.utils.Logger;

public class DiskUtils {
    private SharedPreferences preferences;
    private Gson gson;

    public DiskUtils(SharedPreferences preferences, Gson gson) {
        this.preferences = preferences;
        this.gson = gson;
    }

    public <T> T loadFromDisk(String key, Class<T> dataClass) {
        String data = preferences.getString(key, "");
        // A missing key returns the default, so the method returns null without calling Gson.
        if (data.equals(""))
            return null;
        try {
            return this.gson.fromJson(data, dataClass);
        } catch (Exception e) {
            Logger.wtf(e, "loadFromDisk: this could not happen!");
            // Removing the bad entry makes the next load for this key return null immediately
            // instead of failing again.
            clearDisk(key);
            return null;
        }
    }

    public void saveToDisk(String key, Object data) {
        String json = gson.toJson(data);
        // apply updates the in-memory preferences right away and writes to storage in the
        // background, so a loadFromDisk that follows already sees the new value.
        preferences.edit().putString(key, json).apply();
    }

    public void clearDisk(String key) {
        preferences.edit().remove(key).apply();
    }
}
