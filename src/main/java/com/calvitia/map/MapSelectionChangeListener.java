package com.calvitia.map;

import com.calvitia.positioning.coreObjects.Entity;

/** Hears the map's selection change: property, building, floor and entity. */
public interface MapSelectionChangeListener {
    void onPropertySelectionChange(int propertyId, int buildingId);

    /** With the building selected before, -1 for none, as the map's selection manager reports it. */
    void onBuildingSelectionChange(int propertyId, int buildingId, int prevBuildingId);

    void onFloorSelectionChange(int propertyId, int buildingId, int floorId);

    void onEntitySelectionChange(Entity entity);
}
