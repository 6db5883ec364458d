package com.calvitia.positioning.coreObjects;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** Keeps the points of interest of some categories. */
public class PoiFilter {
    private final Set<String> categoryUids;

    public PoiFilter(Set<String> categoryUids) {
        this.categoryUids = new HashSet<>(categoryUids);
    }

    /**
     * Whether the entity passes the filter: a null filter or one without categories keeps
     * everything; else the entity's category or one of its category tags must be listed.
     */
    public static boolean includePoi(PoiFilter poiFilter, SearchEntity entity) {
        if (poiFilter == null || poiFilter.categoryUids.isEmpty()) {
            return true;
        }
        if (entity.getCategoryUid() != null && poiFilter.categoryUids.contains(entity.getCategoryUid())) {
            return true;
        }
        return !Collections.disjoint(poiFilter.categoryUids, entity.getCategoryTagUIDs());
    }
}
