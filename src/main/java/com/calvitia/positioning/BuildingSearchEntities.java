/*
 * Builds one map from name key to search entity out of a building's entities. Entities that are
 * not searchable, or that lack a search entity or name key, are skipped.
 */
package com.calvitia.positioning;

import com.calvitia.positioning.coreObjects.Entity;
import com.calvitia.positioning.coreObjects.SearchEntity;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** The searchable places of one building: each searchable entity's place once, by its name key. */
public class BuildingSearchEntities {
    private final Map<String, SearchEntity> searchEntityMap = new LinkedHashMap<>();

    public BuildingSearchEntities(Collection<Entity> buildingEntities) {
        for (Entity entity : buildingEntities) {
            if (!entity.isSearchable()) {
                continue;
            }
            SearchEntity searchEntity = entity.getSearchEntity();
            if (searchEntity != null && searchEntity.getNameKey() != null) {
                // putIfAbsent keeps the first entity met for each name key and drops later ones;
                // LinkedHashMap preserves that first-seen order.
                searchEntityMap.putIfAbsent(searchEntity.getNameKey(), searchEntity);
            }
        }
    }

    /**
     * Returns the internal map itself, so a caller's changes show up here.
     */
    public Map<String, SearchEntity> getSearchEntityMap() {
        return searchEntityMap;
    }
}
