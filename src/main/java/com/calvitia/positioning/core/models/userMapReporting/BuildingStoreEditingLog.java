package com.calvitia.positioning.core.models.userMapReporting;

import java.util.HashMap;

/** The store-name edits made in one building, by store entity id; the latest edit of a store wins. */
public class BuildingStoreEditingLog {

    private Integer buildingId;
    private HashMap<Integer, StoreEditingLog> storeEditingLog = new HashMap<>();

    public BuildingStoreEditingLog(Integer buildingId) {
        this.buildingId = buildingId;
    }

    public void insert(StoreEditingLog log) {
        storeEditingLog.put(log.getStoreEntityId(), log);
    }

    public HashMap<Integer, StoreEditingLog> getStoreEditingLog() {
        return storeEditingLog;
    }

    public StoreEditingLog getNameOrNull(Integer storeEntityId) {
        return storeEditingLog.get(storeEntityId);
    }
}
