/*
 * Wraps a search entity as a route point with its property id, building id and name. Instances
 * compare by name and print as their name.
 */
package com.calvitia.ui.models.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.calvitia.positioning.coreObjects.SearchEntity;

@SuppressWarnings("unused")
public class PlanMyRouteItem {

    private Integer propertyId = null;
    private Integer buildingId = null;
    private String name = "";
    private SearchEntity searchEntity = null;

    /**
     * With a null entity every field keeps its default: both ids null, name empty, entity null.
     */
    public PlanMyRouteItem(SearchEntity searchEntity) {
        if (searchEntity != null){
            this.searchEntity = searchEntity;
            this.buildingId = searchEntity.getBuildingId();
            this.propertyId = searchEntity.getPropertyId();
            this.name = searchEntity.getName();
        }
    }

    public PlanMyRouteItem(PlanMyRouteItem item) {
        this.propertyId = item.getPropertyId();
        this.buildingId = item.getBuildingId();
        this.name = item.getName();
        // A copy never has a null entity, because an absent one becomes a new empty SearchEntity.
        this.searchEntity = item.getSearchEntity() != null ? SearchEntity.from(item.getSearchEntity()) : new SearchEntity();
    }

    /**
     * Name-only items get building id -1 and an empty entity, while the property id stays null.
     */
    public PlanMyRouteItem(String name) {
        this.name = name;
        this.searchEntity = new SearchEntity();
        this.buildingId = -1;
    }

    public Integer getPropertyId() {
        return propertyId;
    }

    public Integer getBuildingId() {
        return buildingId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public SearchEntity getSearchEntity() {
        return searchEntity;
    }

    public void setSearchEntity(SearchEntity searchEntity) {
        this.searchEntity = searchEntity;
    }

    @NonNull
    @Override
    public String toString() {
        return name;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (obj == null){
            return false;
        }

        // Two items with the same name are equal even if their ids or entities differ; otherwise
        // only the same instance matches.
        if (((PlanMyRouteItem)obj).getName().equals(this.getName())){
            return true;
        }
        return super.equals(obj);
    }
}
