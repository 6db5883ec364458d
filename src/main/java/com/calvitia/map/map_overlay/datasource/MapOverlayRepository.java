/*
 * Delivers overlay items for a property, building and floor through a callback, reading the local
 * cache first and downloading only on a miss. The public getters choose the key, using -1 for
 * building and floor on property-wide requests, and fetchMapOverlays queues loadMapOverlays on a
 * thread pool that is created when first needed. A miss downloads through MapOverlayRemoteApi,
 * stores the list in MapOverlayDbHelper's table and reads it back; the response items then become
 * MapOverlayItem through MapOverlayItems.from. The tooltip variant wraps the caller's callback in
 * a filter before the fetch starts.
 */
package com.calvitia.map.map_overlay.datasource;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.calvitia.map.map_overlay.MapOverlayItem;
import com.calvitia.map.map_overlay.MapOverlayItems;
import com.calvitia.map.views.MapParams;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class MapOverlayRepository {
    public MapOverlayRepository(Context context) {
        remoteApi = new MapOverlayRemoteApi();
        dbHelper = new MapOverlayDbHelper(context.getApplicationContext());
    }

    /**
     * shutdownNow drops queued loads and interrupts running ones, so their callbacks may never
     * come; a later fetch creates a new pool.
     */
    public void onDestroy() {
        if (executor != null && !executor.isShutdown()) {
            executor.shutdownNow();
        }
        executor = null;
    }


    public void getFloorMapOverlays(int propertyId, int buildingId, int floorId, MapOverlayRepositoryCallback callback) {
        fetchMapOverlays(propertyId, buildingId, floorId, callback);
    }

    public void getPropertyMapOverlays(int propertyId, MapOverlayRepositoryCallback callback) {
        fetchMapOverlays(propertyId, -1, -1, callback);
    }

    private final boolean initialized = true;
    private ExecutorService executor;
    private final MapOverlayRemoteApi remoteApi;
    private final MapOverlayDbHelper dbHelper;

    public void getPropertyMapOverlays(String tooltip, int propertyId, MapOverlayRepositoryCallback callback) {
        // Filtering runs on the converted items, after loading, on the same thread that delivers
        // the result.
        MapOverlayRepository.MapOverlayRepositoryCallback filterByTooltipFunction = items -> filterByTooltip(tooltip, callback, items);
        fetchMapOverlays(propertyId, -1, -1, filterByTooltipFunction);
    }

    /**
     * Null items and items with a null or empty tooltip are removed first, so matchesTooltip can
     * call getTooltip().toLowerCase() without a null check.
     */
    private static void filterByTooltip(String tooltip,
                                        MapOverlayRepositoryCallback callback,
                                        List<MapOverlayItem> items) {
        // case insensitive filter
        List<MapOverlayItem> list = items.stream()
                .filter(geo -> Objects.nonNull(geo))
                .filter(geo -> hasTooltip(geo))
                .filter(geo -> matchesTooltip(tooltip, geo))
                .collect(Collectors.toList());

        String names = list.stream()
                .map(MapOverlayItem::getTooltip)
                .collect(Collectors.joining(", "));

        callback.accept(list);
    }

    private static boolean hasTooltip(MapOverlayItem geo) {
        return !TextUtils.isEmpty(geo.getTooltip());
    }


    /**
     * Matches in either direction: query gate matches tooltip Gate 12, and query Gate 12 North
     * also matches Gate 12. An empty query matches every item that reaches this check.
     */
    private static boolean matchesTooltip(String tooltip, MapOverlayItem geo) {
        String tt = geo.getTooltip();
        return tt.toLowerCase()
                .contains(tooltip.toLowerCase()) // case-insensitive contains
                || tooltip.toLowerCase()
                .contains(tt.toLowerCase()); // case-insensitive reverse contains
    }

    private void fetchMapOverlays(int propertyId, int buildingId, int floorId,
                                  MapOverlayRepositoryCallback callback) {
        // With the feature off, the callback runs at once on the caller's thread with an empty
        // list; otherwise it runs on a pool thread.
        if (!MapParams.enableMapOverlayFeature.get()) {
            callback.accept(new ArrayList<>());
            return;
        }

        // A new pool is also created after onDestroy has shut the old one down.
        if (executor == null || executor.isShutdown()) {
            executor = Executors.newCachedThreadPool();
        }

        executor.execute(() -> loadMapOverlays(propertyId, buildingId, floorId, callback));
    }

    private void loadMapOverlays(int propertyId, int buildingId, int floorId, MapOverlayRepositoryCallback callback) {
        // The cache key is the exact triple, so a floor request never reuses a property-wide row.
        List<MapOverlayResponseItem> cachedData = dbHelper.queryMapOverlays(propertyId, buildingId, floorId);

        // An empty list counts as a miss, so a download that returned no items is stored as an
        // empty array and fetched again on the next call.
        if (cachedData.size() == 0) {
            try {
                List<MapOverlayResponseItem> downloadedData = remoteApi.getMapOverlays(propertyId, buildingId, floorId);

                SQLiteDatabase db = dbHelper.getWritableDatabase();

                ContentValues contentValues = new ContentValues();
                contentValues.put("PROPERTY_ID", propertyId);
                contentValues.put("BUILDING_ID", buildingId);
                contentValues.put("FLOOR_ID", floorId);
                contentValues.put("MAP_OVERLAY_ITEMS_JSON", new Gson().toJson(downloadedData));
                // The time is stored in whole seconds; for example, 12,345,678 ms becomes 12,345.
                contentValues.put("LAST_UPDATED_SEC", System.currentTimeMillis() / 1000);

                // replace overwrites any earlier row with the same key.
                db.replace("MapOverlays", null, contentValues);

            } catch (Exception e) {
            }

            // The table is read back whether or not the download and write succeeded; after a
            // failure this gives an empty list again, so the callback still runs.
            cachedData = dbHelper.queryMapOverlays(propertyId, buildingId, floorId);
        }

        // Each cached item is converted with MapOverlayItems.from, keeping list order.
        List<MapOverlayItem> finalResult = cachedData.stream()
                .map(MapOverlayItems::from)
                .collect(Collectors.toList());


        callback.accept(finalResult);
    }

    public interface MapOverlayRepositoryCallback extends Consumer<List<MapOverlayItem>> {

    }
}
