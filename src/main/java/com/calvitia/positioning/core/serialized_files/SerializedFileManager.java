/*
 * Keeps items of type T in memory, keyed by their id, and mirrors them as one JSON array in a
 * private app file named after the unique name given to setup. setup must run first, because it
 * sets the file name and Context that every write uses. It reads any existing file on the single
 * worker thread and waits for that read to finish. addItem queues its work on the same thread, so
 * reads and writes never overlap and run in call order. Each write serializes every in-memory item
 * with Gson and replaces the whole file.
 */
package com.calvitia.positioning.core.serialized_files;

import android.content.Context;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.calvitia.positioning.core.utils.Logger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * In memory manager for SerializedFileItem
 */
public class SerializedFileManager<T extends SerializedFileItem> {

    String fileName;
    protected SparseArray<T> itemsMap = new SparseArray<>();
    protected Context mContext;
    protected JsonArray indexJsonArray = new JsonArray();
    protected ExecutorService mExecutorService = Executors.newSingleThreadExecutor();

    public void setup(String fileUniqueName, Context context) {
        this.fileName = fileUniqueName + ".json";
        this.mContext = context;
        File file = mContext.getFileStreamPath(fileName);
        if (file != null && file.exists()) {
            final JsonElement[] jsonElement = new JsonElement[1];
            try {
                // Wait for the read so that its result is available below
                mExecutorService.submit(new SerializedFileReadRunnable(this, jsonElement)).get();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            } catch (ExecutionException e) {
                Logger.wtf("setup: %s", e.toString());
            }
            // The array read from the file fills only indexJsonArray, not itemsMap, and addItem
            // rebuilds the array from itemsMap alone. A file whose top-level value is not an array
            // makes getAsJsonArray throw.
            if (jsonElement[0] != null) {
                this.indexJsonArray = jsonElement[0].getAsJsonArray();
            }
        }
    }

    public void addItem(final T item) {
        mExecutorService.execute(new Runnable() {
            @Override
            public void run() {
                // An item whose id is already present replaces the earlier one, so each id appears
                // once in the rewritten array.
                itemsMap.put(item.getId(), item);
                try {
                    // rebuild the index array from all items
                    indexJsonArray = new JsonArray();
                    int size = SerializedFileManager.this.itemsMap.size();
                    for (int i = 0; i < size; i++) {
                        T value = SerializedFileManager.this.itemsMap.valueAt(i);
                        String json = (new Gson()).toJson(value);
                        JsonElement element = (new JsonParser()).parse(json);
                        indexJsonArray.add(element);
                    }
                    // write the index array to the file
                    FileOutputStream fos = mContext.openFileOutput(fileName, Context.MODE_PRIVATE);
                    OutputStreamWriter osw = new OutputStreamWriter(fos);
                    osw.write(indexJsonArray.toString());
                    osw.close();
                } catch (Exception e) {
                    Logger.wtf("saveJsonToDisk: %s", e.toString());
                }
            }
        });
    }
}
