package com.calvitia.positioning.core.network.property_metadata.datasource;

import android.content.Context;

import com.google.gson.Gson;
import com.calvitia.corepositioning.cppObjects.swig.Common;
import com.calvitia.positioning.core.network.WebApiClient;
import com.calvitia.positioning.core.network.property_metadata.model.Category;
import com.calvitia.positioning.core.network.property_metadata.response.Cms;
import com.calvitia.positioning.core.utils.common.Params;
import com.calvitia.positioning.coreObjects.SearchEntity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Consumer;

import okhttp3.Request;
import okhttp3.Response;

/**
 * Loads and holds the property metadata (names, entities, categories) of the properties a user
 * sees, from GET Cms/Property/&lt;id&gt;. Each property is fetched once; a failed fetch is tried
 * again on the next load.
 */
public class MetadataRepository {

    private Context context;
    private String userId;
    private String licenceId;

    private final Map<Integer, CompletableFuture<Cms.Property>> loads = new ConcurrentHashMap<>();
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public MetadataRepository(Context context, String userId, String licenceId) {
        this.context = context;
        this.userId = userId;
        this.licenceId = licenceId;
    }

    /** Completes when the property's metadata (its buildings' included) is loaded, exceptionally if it can't be. */
    public CompletableFuture<Void> loadPropertyAndItsBuildings(int propertyId) {
        return load(propertyId).thenAccept(property -> { });
    }

    /**
     * Completes when the metadata of the building's property is loaded (a property's metadata
     * holds its buildings'), exceptionally if it can't be.
     */
    public CompletableFuture<Void> loadBuilding(int propertyId, int buildingId) {
        return loadPropertyAndItsBuildings(propertyId);
    }

    /**
     * Waits for the given load, then gives the record of the entity in the building (BUILDING) or
     * in the property outside its buildings (PROPERTY, building id 0 or below); null when there is
     * none or the metadata could not be loaded.
     */
    public Cms.Entity getEntity(Common.MapDataType mapDataType, int propertyId, int buildingId, int entityId,
                                CompletableFuture<Void> loading) {
        Cms.Property property = await(propertyId, loading);
        if (property == null) {
            return null;
        }
        for (Cms.Entity entity : property.entities) {
            boolean inPlace = mapDataType == Common.MapDataType.BUILDING
                    ? entity.buildingId == buildingId : entity.buildingId <= 0;
            if (entity.entityId == entityId && inPlace) {
                return entity;
            }
        }
        return null;
    }

    /** The metadata of a loaded property, or null while it is not loaded. */
    /**
     * The property's destination messages. The property metadata format holds none, so the
     * consumer gets a completed answer without messages.
     */
    public void loadPropertyDestinationInstructions(int propertyId, boolean useCache,
                                                    Consumer<CompletableFuture<Cms.DestinationInstructionsResponse>> consumer) {
        consumer.accept(CompletableFuture.completedFuture(new Cms.DestinationInstructionsResponse()));
    }

    public Cms.Property getProperty(int propertyId) {
        CompletableFuture<Cms.Property> load = loads.get(propertyId);
        return load != null && load.isDone() && !load.isCompletedExceptionally() ? load.join() : null;
    }

    /**
     * Waits for the given load, then gives the property's searchable places by the entity id of
     * their first record: records sharing one English long name make one place. Empty when the
     * metadata could not be loaded.
     */
    public Map<Integer, SearchEntity> getSearchEntitiesMap(int propertyId, CompletableFuture<Void> loading) {
        Map<Integer, SearchEntity> searchEntities = new LinkedHashMap<>();
        Cms.Property property = await(propertyId, loading);
        if (property == null) {
            return searchEntities;
        }
        Map<String, List<Cms.Entity>> byName = new LinkedHashMap<>();
        for (Cms.Entity entity : property.entities) {
            String key = entity.longName != null ? entity.longName.get("en") : null;
            byName.computeIfAbsent(key != null ? key : "#" + entity.entityId, k -> new ArrayList<>()).add(entity);
        }
        for (List<Cms.Entity> records : byName.values()) {
            searchEntities.put(records.get(0).entityId, new SearchEntity(property, records));
        }
        return searchEntities;
    }

    /** The property's categories that have no parent; empty when the metadata can't be loaded. */
    public List<Category> getRootCategories(int propertyId) {
        List<Category> roots = new ArrayList<>();
        Cms.Property property = await(propertyId, loadPropertyAndItsBuildings(propertyId));
        if (property != null) {
            for (Category category : property.categories) {
                if (category.getParentId() == null) {
                    roots.add(category);
                }
            }
        }
        return roots;
    }

    /** Loads the given properties; the result lists those whose metadata could be loaded. */
    public Future<List<Integer>> loadProperties(List<Integer> propertyIds) {
        List<CompletableFuture<Integer>> loaded = new ArrayList<>();
        for (int propertyId : propertyIds) {
            loaded.add(load(propertyId).handle((property, error) -> error == null ? propertyId : null));
        }
        return CompletableFuture.allOf(loaded.toArray(new CompletableFuture[0])).thenApply(done -> {
            List<Integer> ids = new ArrayList<>();
            for (CompletableFuture<Integer> id : loaded) {
                if (id.join() != null) {
                    ids.add(id.join());
                }
            }
            return ids;
        });
    }

    /** Entity records found by a search of the metadata. */
    public static class SearchResult {
        public List<Cms.Entity> entities = new ArrayList<>();
    }

    public void onDestroy() {
        executor.shutdownNow();
        loads.clear();
        context = null;
        userId = null;
        licenceId = null;
    }

    private CompletableFuture<Cms.Property> load(int propertyId) {
        return loads.compute(propertyId, (id, load) ->
                load == null || load.isCompletedExceptionally()
                        ? CompletableFuture.supplyAsync(() -> fetch(id), executor)
                        : load);
    }

    private Cms.Property await(int propertyId, CompletableFuture<Void> loading) {
        try {
            loading.join();
        } catch (CompletionException e) {
            return null;
        }
        return getProperty(propertyId);
    }

    private Cms.Property fetch(int propertyId) {
        Request request = new Request.Builder().url(Params.posDataUrl + "Cms/Property/" + propertyId).build();
        try (Response response = WebApiClient.getInstance().getOkHttpClient().newCall(request).execute()) {
            if (!response.isSuccessful() || response.body() == null) {
                throw new IOException("Error " + response.code() + " loading the metadata of property " + propertyId);
            }
            return new Gson().fromJson(response.body().string(), Cms.Property.class);
        } catch (IOException | RuntimeException e) {
            throw new CompletionException(e);
        }
    }
}
