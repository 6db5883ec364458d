package com.calvitia.positioning.core.network.property_metadata.datasource;

import android.content.Context;

import com.calvitia.positioning.core.network.property_metadata.model.Category;
import com.calvitia.positioning.coreObjects.SearchEntity;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/** Loads and holds the property metadata (names, entities, categories) of the properties a user sees. */
public class MetadataRepository {

    private Context context;
    private String userId;
    private String licenceId;

    public MetadataRepository(Context context, String userId, String licenceId) {
        this.context = context;
        this.userId = userId;
        this.licenceId = licenceId;
    }

    public CompletableFuture<Void> loadPropertyAndItsBuildings(int propertyId) {
        throw new UnsupportedOperationException("property metadata: the server format is not defined yet");
    }

    public Map<Integer, SearchEntity> getSearchEntitiesMap(int propertyId, CompletableFuture<Void> loading) {
        throw new UnsupportedOperationException("property metadata: the server format is not defined yet");
    }

    public List<Category> getRootCategories(int propertyId) {
        throw new UnsupportedOperationException("property metadata: the server format is not defined yet");
    }

    public Future<List<Integer>> loadProperties(List<Integer> propertyIds) {
        throw new UnsupportedOperationException("property metadata: the server format is not defined yet");
    }

    public void onDestroy() {
        context = null;
        userId = null;
        licenceId = null;
    }
}
