/*
 * Groups one map data type and a scope value with a set of integer item data types.
 */
package com.calvitia.positioning.core.models.database;

import java.util.HashSet;

public class MapDataItemDataTypeGroup {

    private int mapDataType;
    private int itemDataTypeScope;

    private HashSet<Integer> itemDataTypes;

    /**
     * The set starts empty, so the getter does not return null unless setItemDataTypes(null) is
     * called.
     */
    public MapDataItemDataTypeGroup() {
        itemDataTypes = new HashSet<>();
    }

    public int getMapDataType() {
        return mapDataType;
    }

    public void setMapDataType(int mapDataType) {
        this.mapDataType = mapDataType;
    }

    public int getItemDataTypeScope() {
        return itemDataTypeScope;
    }

    public void setItemDataTypeScope(int itemDataTypeScope) {
        this.itemDataTypeScope = itemDataTypeScope;
    }

    /**
     * Returns the live set, so adding to it changes this group directly.
     */
    public HashSet<Integer> getItemDataTypes() {
        return itemDataTypes;
    }

    public void setItemDataTypes(HashSet<Integer> itemDataTypes) {
        this.itemDataTypes = itemDataTypes;
    }

}
