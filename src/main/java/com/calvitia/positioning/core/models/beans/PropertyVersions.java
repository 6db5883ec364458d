/*
 * Pairs a property id, which is 0 until setPropertyId runs, with a map of versions keyed by data
 * type.
 */
package com.calvitia.positioning.core.models.beans;

import java.util.HashMap;

/** The data versions stored for one property, by data type. */
public class PropertyVersions {

    private int propertyId;
    private final HashMap<Integer, Integer> versions;

    /**
     * Stores the caller's map itself rather than a copy, so getVersions returns that same map and
     * changes on either side are shared.
     */
    public PropertyVersions(HashMap<Integer, Integer> versions) {
        this.versions = versions;
    }

    public void setPropertyId(int propertyId) {
        this.propertyId = propertyId;
    }

    public int getPropertyId() {
        return propertyId;
    }

    public HashMap<Integer, Integer> getVersions() {
        return versions;
    }
}
