package com.calvitia.map.models.selection;

import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.coreObjects.BuildingData;
import com.calvitia.positioning.coreObjects.PropertyData;
import com.calvitia.positioning.coreObjects.PropertyInfo;

/** The property and building selected on the map (-1 for none), and their data from the core. */
public class SelectedLocation {
    private final CoreApi coreApi;
    private volatile int propertyId = -1;
    private volatile int buildingId = -1;

    public SelectedLocation(CoreApi coreApi) {
        this.coreApi = coreApi;
    }

    public int getPropertyId() {
        return propertyId;
    }

    public void setSelectedPropertyId(int propertyId) {
        this.propertyId = propertyId;
    }

    public int getBuildingId() {
        return buildingId;
    }

    public void setSelectedBuildingId(int buildingId) {
        this.buildingId = buildingId;
    }

    public boolean isPropertySelected() {
        return propertyId > 0;
    }

    public boolean isBuildingSelected() {
        return getBuildingId() > 0;
    }

    /** Null while no property is selected or the core does not list it. */
    public PropertyInfo getPropertyInfo() {
        return isPropertySelected() ? coreApi.propertyManager().getInfo(propertyId) : null;
    }

    /** Null while no property is selected or its map data is not cached. */
    public PropertyData getPropertyData() {
        return isPropertySelected() ? coreApi.propertyManager().getCached(propertyId) : null;
    }

    /** Null while no building is selected or its map data is not cached. */
    public BuildingData getBuildingData() {
        return buildingId > 0 ? coreApi.buildingManager().getCachedBuildingData(buildingId) : null;
    }
}
