/*
 * Groups a building's parsed data items with the building id and their combined version. The
 * fields are final and are only read through getters.
 */
package com.calvitia.corepositioning.cppObjects.swig;

import java.util.List;

/** The data items of one building and the version they make up together. */
public class ParsedBuildingDataResponse {
    private final int buildingId;
    private final int version;
    private final List<ParsedBuildingDataItem> dataItems;

    public ParsedBuildingDataResponse(int buildingId, int version, List<ParsedBuildingDataItem> dataItems) {
        this.buildingId = buildingId;
        this.version = version;
        // The caller's list is stored by reference, so later changes to it show through
        // getDataItems.
        this.dataItems = dataItems;
    }

    public int getBuildingId() {
        return buildingId;
    }

    public int getVersion() {
        return version;
    }

    public List<ParsedBuildingDataItem> getDataItems() {
        return dataItems;
    }
}
