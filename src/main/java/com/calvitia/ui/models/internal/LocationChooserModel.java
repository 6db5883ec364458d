/*
 * Snapshots the property, building, floor and entity ids of a zone at construction, alongside a
 * display name and a category name that callers can change later.
 */
package com.calvitia.ui.models.internal;

import com.calvitia.positioning.coreObjects.EntityZone;

@SuppressWarnings("unused")
public class LocationChooserModel {

    private final int propertyId;
    private final int buildingId;
    private final int floorId;
    private final int entityId;
    /**
     * This field is public and non-final, so direct writes bypass getEntityName.
     */
    public String entityName;
    public String categoryName;

    /**
     * The ids are copied once and never change afterwards; categoryName stays null until
     * setCategoryName is called.
     */
    public LocationChooserModel(String propertyName, EntityZone currentZone) {
        entityName = propertyName;
        this.propertyId = currentZone.getPropertyId();
        this.buildingId = currentZone.getBuildingId();
        this.floorId = currentZone.getFloorId();
        this.entityId = currentZone.getEntityId();
    }

    public String getEntityName() {
        return entityName;
    }

    public int getBuildingId() {
        return buildingId;
    }

    public int getFloorId() {
        return floorId;
    }

    public int getPropertyId() {
        return propertyId;
    }

    public int getEntityId() {
        return entityId;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public String getCategoryName() {
        return categoryName;
    }
}
