/*
 * Records store-name edits per building. It keeps each building's log in memory in a sparse array
 * and mirrors it to shared preferences: one key holds the JSON list of building ids, and one key
 * per building holds that building's serialized log. The constructor reads the id list first and
 * then each log, and drops any id whose log is missing or unreadable. storeNameChange registers a
 * building on its first edit and rewrites that building's log after every insert. sendReport is an
 * independent static call that posts a report and answers through ResultCallback.
 */
package com.calvitia.positioning.core.utils.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.calvitia.positioning.core.models.userMapReporting.BuildingStoreEditingLog;
import com.calvitia.positioning.core.models.userMapReporting.StoreEditingLog;
import com.calvitia.positioning.core.models.userMapReporting.UserMapReportEvent;
import com.calvitia.positioning.core.network.WebApiClient;
import com.calvitia.positioning.core.utils.Logger;
import com.calvitia.positioning.core.utils.common.Params;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class StoreEditingHelper {
    private SparseArray<BuildingStoreEditingLog> buildingLogs;
    private List<Integer> buildingTable;
    private SharedPreferences mSharedPreferences;

    public StoreEditingHelper(Context context) {
        buildingTable = new ArrayList<>();
        buildingLogs = new SparseArray<>();
        // Every key used by this class lives in this private preferences file.
        mSharedPreferences = context.getSharedPreferences("CALVITIA_PREFERENCES", Context.MODE_PRIVATE);
        // The disk load runs before the constructor returns, so edits see the stored table.
        loadBuildingTableFromDisk();
        // iterate over a copy, loading a log may remove its id from the table
        for (Integer buildingId : new ArrayList<>(buildingTable)) {
            loadBuildingLogFromDisk(buildingId);
        }
    }

    /**
     * With no stored key the table stays empty. If the JSON deserializes to null, the key is
     * deleted so the next start begins with an empty table.
     */
    private void loadBuildingTableFromDisk() {
        String buildingTableJson = mSharedPreferences.getString("STORE_EDITING_BUILDING_TABLE", null);
        if (buildingTableJson == null) {
            return;
        }
        List<Integer> tmpBuildingTable = new Gson().fromJson(buildingTableJson, new TypeToken<List<Integer>>(){}.getType());
        if (tmpBuildingTable == null) {
            Logger.wtf("loadBuildingTableFromDisk: Cannot deserialize building table from disk json");
            mSharedPreferences.edit().remove("STORE_EDITING_BUILDING_TABLE").apply();
            return;
        }
        buildingTable = tmpBuildingTable;
    }
    /**
     * The whole id list is rewritten on each change; apply writes asynchronously.
     */
    private void saveBuildingTableToDisk() {
        String buildingTableJson = new Gson().toJson(buildingTable);
        mSharedPreferences.edit().putString("STORE_EDITING_BUILDING_TABLE", buildingTableJson).apply();
    }
    /**
     * For example, building 12 maps to "STORE_EDITING_FOR_BUILDING_ID_12".
     */
    private String getBuildingLogKeyForSharedPreference(Integer buildingId) {
        return "STORE_EDITING_FOR_BUILDING_ID_" + Integer.toString(buildingId);
    }
    /**
     * A missing or unreadable log triggers clearBuildingLog, which removes the id from the table
     * and rewrites it. This keeps the rule that every id left in the table has a log in memory.
     */
    private void loadBuildingLogFromDisk(Integer buildingId) {
        //get buildingLog Key
        String key = getBuildingLogKeyForSharedPreference(buildingId);
        String buildingLogJson = mSharedPreferences.getString(key, null);

        if (buildingLogJson == null) {
            Logger.wtf("loadBuildingLogFromDisk: Cannot get buildingLog from disk for buildingId: " + buildingId + ". This is not possible, because buildingId should exists inside building table");
            clearBuildingLog(buildingId);
            return;
        }
        BuildingStoreEditingLog buildingStoreEditingLog = new Gson().fromJson(buildingLogJson, new TypeToken<BuildingStoreEditingLog>(){}.getType());
        if (buildingStoreEditingLog == null) {
            Logger.wtf("loadBuildingLogFromDisk: Cannot deserialize buildingStoreEditingLog from disk json");
            clearBuildingLog(buildingId);
            return;
        }
        buildingLogs.put(buildingId, buildingStoreEditingLog);
    }
    /**
     * Serializes the in-memory log. If none exists, the building is removed from the table and
     * disk instead of writing anything.
     */
    private void saveBuildingLogToDisk(Integer buildingId) {
        BuildingStoreEditingLog currentBuildingLog = buildingLogs.get(buildingId);

        if (currentBuildingLog == null) {
            Logger.wtf("saveBuildingLogToDisk: Saving building log, but no building log in " +
                    "buildingLogs (memory)");
            clearBuildingLog(buildingId);
            return;
        }

        String currentBuildingLogJson = new Gson().toJson(currentBuildingLog);
        //get buildingLog Key
        String key = getBuildingLogKeyForSharedPreference(buildingId);
        mSharedPreferences.edit().putString(key, currentBuildingLogJson).apply();
    }
    private void removeBuildingLogFromDisk(Integer buildingId) {
        String key = getBuildingLogKeyForSharedPreference(buildingId);
        mSharedPreferences.edit().remove(key).apply();
    }


    /**
     * The first edit for a building appends its id, puts a fresh empty log in memory (replacing
     * any log left under that id) and persists the table. Later edits go straight to the insert.
     */
    public void storeNameChange(Integer buildingId, Integer storeId, String storeName) {
        //check if building table has buildingId
        if (!buildingTable.contains(buildingId)) {
            buildingTable.add(buildingId);
            buildingLogs.put(buildingId, new BuildingStoreEditingLog(buildingId));
            //save buildingTable to disk

            saveBuildingTableToDisk();
        }

        // The get cannot be null here, because every id in the table has a log, either loaded by
        // the constructor or created just above. The log is saved after every insert.
        buildingLogs.get(buildingId).insert(new StoreEditingLog(storeId, storeName));
        //save buildingLog to disk
        saveBuildingLogToDisk(buildingId);
    }

    /**
     * Returns null for a building with no log in memory.
     */
    public HashMap<Integer, StoreEditingLog> getStoreEditingLogs(int buildingId) {
        BuildingStoreEditingLog log = buildingLogs.get(buildingId);
        if (log != null) return buildingLogs.get(buildingId).getStoreEditingLog();
        return null;
    }
    public StoreEditingLog getNameOrNull(Integer buildingId, Integer storeId) {
        // Checks the key first so an unknown building yields null rather than dereferencing a
        // missing log.
        if (buildingLogs.indexOfKey(buildingId) >= 0) {
            return buildingLogs.get(buildingId).getNameOrNull(storeId);
        } else {
            return null;
        }
    }

    /**
     * Invoked from OkHttp's background callback thread, not the caller's thread.
     */
    public interface ResultCallback {
        void onSuccess();
        void onFail(String message);
    }

    /**
     * Deletes the building's disk key, drops its id from the table and persists the table; the
     * in-memory sparse array entry is left as is.
     */
    public void clearBuildingLog(Integer buildingId) {
        //remove buildingLog from disk
        removeBuildingLogFromDisk(buildingId);

        //remove buildingId from building table
        buildingTable.remove(buildingId);

        //save buildingTable to disk
        saveBuildingTableToDisk();

    }


    //Services
    public static void sendReport(UserMapReportEvent userMapReportEvent, final ResultCallback callback) {
        // The event is serialized with Gson and posted as JSON to the calibration base URL plus
        // the report path.
        String userMapReportEventJosn = new Gson().toJson(userMapReportEvent);
        String url = Params.calibrationUrl + "UserMapReport/PostUserMapReportEvent";

        Request request = new Request.Builder()
                .url(url)
                .post(RequestBody.create(userMapReportEventJosn, WebApiClient.MediaTypes.JSON))
                .build();

        WebApiClient.getInstance().getOkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFail(e.getMessage());
            }
            @Override
            public void onResponse(Call call, Response response) {
                // On success the response is closed before notifying.
                if (response.isSuccessful()) {
                    response.close();
                    callback.onSuccess();
                } else {
                    // On a failed response the body is read and its "message" field is used. Any
                    // runtime error while parsing, such as a non-JSON body or a missing field,
                    // falls back to "Error code: N", for example "Error code: 500". An IOException
                    // while reading the body reports that exception's message instead.
                    try {
                        if (response.body() != null) {
                            String returnJSON = response.body().string();
                            String message;
                            try {
                                JsonObject object = new JsonParser().parse(returnJSON).getAsJsonObject();
                                message = object.get("message").getAsString();
                            } catch (RuntimeException e) {
                                message = "Error code: " + response.code();
                            }

                            callback.onFail(message);
                        } else {
                            callback.onFail("Error code: " + response.code());
                        }
                    } catch (IOException e) {
                        callback.onFail(e.getMessage());
                    }
                }
            }
        });
    }
}
