/*
 * Pairs a building id, which is 0 until setBuildingId runs, with a map of versions keyed by data
 * type.
 */
package com.calvitia.positioning.core.models.beans;

import java.util.HashMap;

/** The data versions stored for one building, by data type. */
public class BuildingVersions {

    private int buildingId;
    private final HashMap<Integer, Integer> versions;

    /**
     * Stores the caller's map itself rather than a copy, so getVersions returns that same map and
     * changes on either side are shared.
     */
    public BuildingVersions(HashMap<Integer, Integer> versions) {
        this.versions = versions;
    }

    public void setBuildingId(int buildingId) {
        this.buildingId = buildingId;
    }

    public int getBuildingId() {
        return buildingId;
    }

    public HashMap<Integer, Integer> getVersions() {
        return versions;
    }
}
