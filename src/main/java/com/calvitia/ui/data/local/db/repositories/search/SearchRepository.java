package com.calvitia.ui.data.local.db.repositories.search;

import android.content.Context;

import com.calvitia.map.MapApi;
import com.calvitia.positioning.coreObjects.SearchEntity;

import java.util.concurrent.atomic.AtomicReference;

/** Finds the searchable places of the property selected on the map, through the map's core. */
public class SearchRepository {
    private final MapApi mapApi;

    public SearchRepository(Context context, MapApi mapApi) {
        this.mapApi = mapApi;
    }

    /**
     * The place of the selected property whose name key (SearchEntity.getNameKey) is the given
     * one, else the first whose name in the device's language is (itinerary stops are kept by their
     * shown name); null when no property is selected, none matches or the core is not bound. Waits
     * for the property's metadata, so call it off the main thread where it may not be loaded yet.
     */
    public SearchEntity getSearchEntityByNameKey(String nameKey) {
        Integer propertyId = mapApi.getSelectedPropertyId();
        if (nameKey == null || propertyId == null) {
            return null;
        }
        AtomicReference<SearchEntity> found = new AtomicReference<>();
        mapApi.getCoreApi().propertyManager().getSearchEntityListByPropertyId(propertyId, entities -> {
            for (SearchEntity entity : entities) {
                if (nameKey.equals(entity.getNameKey())) {
                    found.set(entity);
                    return;
                }
                if (found.get() == null && nameKey.equals(entity.getName())) {
                    found.set(entity);
                }
            }
        });
        return found.get();
    }
}
