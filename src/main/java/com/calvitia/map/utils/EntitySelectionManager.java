/*
 * Tracks at most one selected map entity, passes selection changes to the layers of that entity's
 * property, and logs selected and deselected analytics events when the entity carries a search
 * entity. selectEntity may call deselectEntity first. The old highlight is cleared unless the new
 * entity is in the same building and has a different map data type; in that case the old highlight
 * stays on its layers while the field moves to the new entity.
 */
package com.calvitia.map.utils;

import com.calvitia.corepositioning.cppObjects.swig.MapAnalyticsActionType;
import com.calvitia.map.CalvitiaMapApi;
import com.calvitia.map.models.layers.PropertyLayers;
import com.calvitia.positioning.CalvitiaAnalyticsApi;
import com.calvitia.positioning.coreObjects.Entity;
import com.calvitia.positioning.coreObjects.SearchEntity;

public class EntitySelectionManager {
    private final CalvitiaMapApi mapApi;
    /**
     * Null means nothing is selected; deselectEntity puts it back to null.
     */
    private Entity selectedEntity = null;

    public EntitySelectionManager(CalvitiaMapApi mapApi) {
        this.mapApi = mapApi;
    }

    public void selectEntity(Entity entity) {
        // Selecting the same property, building, floor and entity id again does nothing, so no
        // duplicate analytics event or layer call is made.
        if (selectedEntity != null && selectedEntity.getPropertyId() == entity.getPropertyId() &&
                selectedEntity.getBuildingId() == entity.getBuildingId() &&
                selectedEntity.getFloorId() == entity.getFloorId() &&
                selectedEntity.getEntityId() == entity.getEntityId())
            return;

        SearchEntity searchEntity = entity.getSearchEntity();
        if (searchEntity != null)
            CalvitiaAnalyticsApi.getInstance().addMapAnalyticsEvent(searchEntity, MapAnalyticsActionType.SELECTED);

        // the previous selection is kept only within the same building and for a different map data type
        boolean needsDeselect = selectedEntity != null &&
                (entity.getBuildingId() != selectedEntity.getBuildingId() ||
                entity.getMapDataType() == selectedEntity.getMapDataType());

        // Example: previous in building 3 and new in building 4 means deselect; both in building 3
        // with the same data type means deselect; both in building 3 with different data types
        // keeps the old highlight.
        if (needsDeselect)
            deselectEntity();

        // When the map API has no layers for the property, only the field changes.
        PropertyLayers layers = mapApi.getPropertyLayer(entity.getPropertyId());
        if (layers != null) {
            layers.handleEntitySelection(entity, true);
        }

        selectedEntity = entity;
    }

    public void deselectEntity() {
        SearchEntity searchEntity = selectedEntity != null ? selectedEntity.getSearchEntity() : null;
        if (searchEntity != null)
            CalvitiaAnalyticsApi.getInstance().addMapAnalyticsEvent(searchEntity, MapAnalyticsActionType.DESELECTED);

        if (selectedEntity != null) {
            PropertyLayers layers = mapApi.getPropertyLayer(selectedEntity.getPropertyId());
            if (layers != null)
                layers.handleEntitySelection(selectedEntity, false);
            // Cleared inside the null check, so calling this with nothing selected does nothing.
            selectedEntity = null;
        }
    }

    public Entity getSelectedEntity() {
        return selectedEntity;
    }
}
