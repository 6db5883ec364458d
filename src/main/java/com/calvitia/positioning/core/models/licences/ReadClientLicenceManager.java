package com.calvitia.positioning.core.models.licences;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.calvitia.positioning.core.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** Reads the client licence JSON file the app ships in its assets, and keeps updated copies in the app's files dir. */
public class ReadClientLicenceManager {

    /**
     * The name of the shipped asset, and of the updated copy, which is read in its place once
     * written.
     */
    public static final String LICENCE_FILE_NAME = "calvitia_licence.json";

    private final Context context;
    private ClientLicenceFile licence;

    public ReadClientLicenceManager(Context context) {
        this.context = context;
    }

    /**
     * Null until readJsonFileData finds a licence file, and after a read that finds none.
     */
    public ClientLicenceFile getLicence() {
        return licence;
    }

    public void readJsonFileData() {
        licence = null;

        final String json = readLicenceJson();
        if (json == null) return;

        try {
            licence = new Gson().fromJson(json, ClientLicenceFile.class);
        } catch (JsonParseException e) {
            Logger.wtf("readJsonFileData: the licence file is not valid JSON");
        }
    }

    /**
     * Replaces the key of the current licence file and keeps its other fields. Without a licence
     * file nothing is written.
     */
    public void updateJsonFileData(String newLicenceKey) {
        final String json = readLicenceJson();
        if (json == null) return;

        try {
            final JsonObject object = JsonParser.parseString(json).getAsJsonObject();
            object.addProperty("key", newLicenceKey);
            if (writeLicenceJson(object.toString())) {
                licence = new ClientLicenceFile(newLicenceKey);
            }
        } catch (RuntimeException e) {
            Logger.wtf("updateJsonFileData: the licence file is not a JSON object");
        }
    }

    /**
     * Writes a licence file holding only the given key, whatever the current file holds.
     */
    public boolean overrideJsonFileData(String newLicenceKey) {
        final JsonObject object = new JsonObject();
        object.addProperty("key", newLicenceKey);
        if (!writeLicenceJson(object.toString())) return false;

        licence = new ClientLicenceFile(newLicenceKey);
        return true;
    }

    private File getUpdatedFile() {
        return new File(context.getFilesDir(), LICENCE_FILE_NAME);
    }

    /**
     * The updated copy when there is one, else the shipped asset; null when neither exists.
     */
    private String readLicenceJson() {
        final File updated = getUpdatedFile();
        try (InputStream in = updated.exists() ? new FileInputStream(updated) : context.getAssets().open(LICENCE_FILE_NAME)) {
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    private boolean writeLicenceJson(String json) {
        try (OutputStream out = new FileOutputStream(getUpdatedFile())) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
            return true;
        } catch (IOException e) {
            Logger.wtf("writeLicenceJson: %s", e.toString());
            return false;
        }
    }
}
