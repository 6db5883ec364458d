/*
 * Records, forgets and looks up saved entities in the local database, keyed by each entity's
 * property, building and entity ids, passed to the helper in that order.
 */
package com.calvitia.ui.data.local.db;

import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.coreObjects.Entity;

/** The user's favourite entities, kept in the local database. */
public class SavedEntitiesRepository {
    private final CoreApi coreApi;
    private final SavedEntitiesDbHelper dbHelper;

    public SavedEntitiesRepository(CoreApi coreApi, SavedEntitiesDbHelper dbHelper) {
        this.coreApi = coreApi;
        this.dbHelper = dbHelper;
    }

    public void save(Entity entity) {
        // Only the three ids reach the helper, so any Entity with the same ids counts as the same
        // saved entry.
        dbHelper.insert(entity.getPropertyId(), entity.getBuildingId(), entity.getEntityId());
    }

    public void remove(Entity entity) {
        dbHelper.delete(entity.getPropertyId(), entity.getBuildingId(), entity.getEntityId());
    }

    public boolean isSaved(Entity entity) {
        return dbHelper.contains(entity.getPropertyId(), entity.getBuildingId(), entity.getEntityId());
    }
}
