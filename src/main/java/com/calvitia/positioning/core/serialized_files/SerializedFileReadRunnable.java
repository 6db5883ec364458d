/*
 * Reads the manager's file in full, parses it as JSON and hands the result back through the
 * one-slot array shared with SerializedFileManager.setup, which waits for this task before reading
 * the slot.
 */
package com.calvitia.positioning.core.serialized_files;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.calvitia.positioning.core.utils.Logger;

import java.io.InputStream;

final class SerializedFileReadRunnable implements Runnable {

    final SerializedFileManager manager;

    final JsonElement[] result;

    SerializedFileReadRunnable(SerializedFileManager manager, JsonElement[] elementsRef) {
        this.manager = manager;
        this.result = elementsRef;
    }

    @Override
    public final void run() {
        try {
            InputStream stream = this.manager.mContext.openFileInput(this.manager.fileName);
            // Sizes the buffer from available() and reads it in one call. The bytes are decoded
            // with the platform default charset.
            int size = stream.available();
            byte[] buffer = new byte[size];
            stream.read(buffer);
            stream.close();
            String json = new String(buffer);
            JsonElement parsed = (new JsonParser()).parse(json);
            this.result[0] = parsed;
        } catch (Exception e) {
            // On any failure the slot stays null, and setup keeps its empty array.
            Logger.wtf("run: %s", e.toString());
        }
    }
}
