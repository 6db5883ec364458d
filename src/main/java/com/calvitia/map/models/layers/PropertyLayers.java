package com.calvitia.map.models.layers;

import android.content.Context;
import android.util.SparseArray;

import com.carto.layers.VectorElementEventListener;
import com.calvitia.corepositioning.cppObjects.swig.Common;
import com.calvitia.corepositioning.cppObjects.swig.Position;
import com.calvitia.map.CalvitiaMapApi;
import com.calvitia.map.events.ICalvitiaVectorTileClicked;
import com.calvitia.map.models.plotting.SmallIcon;
import com.calvitia.map.views.MapViewAndBaseProjectionProvider;
import com.calvitia.positioning.coreObjects.Entity;
import com.calvitia.positioning.coreObjects.RoutingResponse;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.Consumer;

/**
 * The layers of one property: its own entities, overlays, base icons, per-building icons, routes
 * and pins, and the layers of each of its buildings (BuildingLayers, by building id). Property
 * entities are handled on the property's layers, building entities on their floor's layers.
 */
public class PropertyLayers {
    private final int propertyId;
    private final CalvitiaMapApi mapApi;
    private final SparseArray<BuildingLayers> buildingLayers = new SparseArray<>();
    private final SparseArray<VectorElementMapLayer> iconLayers = new SparseArray<>();
    private MapLayer entityLayer;
    private VectorElementMapLayer overlayLayer;
    private VectorElementMapLayer baseIconLayer;
    private VectorElementMapLayer routingLayer;
    private VectorElementMapLayer pinLayer;

    public PropertyLayers(Integer propertyId, VectorElementEventListener vectorElementEventListener,
                          ICalvitiaVectorTileClicked vectorTileClicked, boolean visible,
                          MapViewAndBaseProjectionProvider mapViewAndBaseProjectionProvider, CalvitiaMapApi mapApi) {
        this.propertyId = propertyId;
        this.mapApi = mapApi;
        throw new UnsupportedOperationException("drawing: property layers");
    }

    public BuildingLayers getBuildingLayers(int buildingId) {
        return buildingLayers.get(buildingId);
    }

    public SparseArray<BuildingLayers> getBuildingLayersSparseArray() {
        return buildingLayers;
    }

    public MapLayer getEntityLayer() {
        return entityLayer;
    }

    public VectorElementMapLayer getOverlayLayer() {
        return overlayLayer;
    }

    public VectorElementMapLayer getBaseIconLayer() {
        return baseIconLayer;
    }

    /** The icons of a building's property-level entities; null for a building without icons. */
    public VectorElementMapLayer getIconLayer(int buildingId) {
        return iconLayers.get(buildingId);
    }

    public VectorElementMapLayer getRoutingLayer() {
        return routingLayer;
    }

    public void clearRoutingLayer() {
        if (routingLayer != null) {
            routingLayer.clear();
        }
    }

    public void clearPinLayer() {
        if (pinLayer != null) {
            pinLayer.clear();
        }
    }

    /** Empties the property's own layers; the building layers are left as they are. */
    public void clear() {
        for (MapLayer layer : ownLayers()) {
            layer.clear();
        }
    }

    public void setVisible(boolean visible) {
        for (MapLayer layer : ownLayers()) {
            layer.setVisible(visible);
        }
    }

    public void refreshAllText() {
        for (MapLayer layer : ownLayers()) {
            layer.refreshAllText();
        }
        for (int i = 0; i < buildingLayers.size(); i++) {
            buildingLayers.valueAt(i).refreshAllText();
        }
    }

    public void applyStyle(int mapStyle) {
        for (MapLayer layer : ownLayers()) {
            layer.applyStyle(mapStyle);
        }
        for (int i = 0; i < buildingLayers.size(); i++) {
            buildingLayers.valueAt(i).applyStyle(mapStyle);
        }
    }

    public void applyMapPerspective(int mapPerspective) {
        for (MapLayer layer : ownLayers()) {
            layer.applyMapPerspective(mapPerspective);
        }
        for (int i = 0; i < buildingLayers.size(); i++) {
            buildingLayers.valueAt(i).applyMapPerspective(mapPerspective);
        }
    }

    /** Shows the entity selected or not, on the layer that draws it. */
    public void handleEntitySelection(Entity entity, boolean selected) {
        if (entity.getMapDataType() == Common.MapDataType.PROPERTY) {
            if (entityLayer != null) {
                entityLayer.handleEntitySelection(entity, selected);
            }
        } else {
            FloorLayer floorLayer = floorLayerOf(entity);
            if (floorLayer != null) {
                floorLayer.handleEntitySelection(entity, selected);
            }
        }
    }

    /** Highlights the entity in the colour (as "#RRGGBB"); only CartoCSS layers highlight. */
    public void highlightEntity(Entity entity, String color) {
        if (entity.getMapDataType() == Common.MapDataType.PROPERTY) {
            if (entityLayer instanceof CartoCssMapLayer) {
                ((CartoCssMapLayer) entityLayer).highlightEntity(entity, color);
            }
        } else {
            FloorLayer floorLayer = floorLayerOf(entity);
            if (floorLayer != null) {
                floorLayer.highlightEntity(entity, color);
            }
        }
    }

    public void removeEntityHighlight(Entity entity) {
        if (entity.getMapDataType() == Common.MapDataType.PROPERTY) {
            if (entityLayer instanceof CartoCssMapLayer) {
                ((CartoCssMapLayer) entityLayer).removeEntityHighlight(entity);
            }
        } else {
            FloorLayer floorLayer = floorLayerOf(entity);
            if (floorLayer != null) {
                floorLayer.removeEntityHighlight(entity);
            }
        }
    }

    public void removeEntitiesHighlight(List<Entity> entities) {
        for (Entity entity : entities) {
            removeEntityHighlight(entity);
        }
    }

    public void removeEntityHighlightsByColor(String color) {
        if (entityLayer instanceof CartoCssMapLayer) {
            ((CartoCssMapLayer) entityLayer).removeEntityHighlightsByColor(color);
        }
        forEachFloorLayer(floorLayer -> floorLayer.removeEntityHighlightsByColor(color));
    }

    public void removeAllEntityHighlights() {
        if (entityLayer instanceof CartoCssMapLayer) {
            ((CartoCssMapLayer) entityLayer).removeAllEntityHighlights();
        }
        forEachFloorLayer(FloorLayer::removeAllEntityHighlights);
    }

    /** Draws the icons next to their entities. */
    public void addIcons(Context context, List<SmallIcon> icons) {
        throw new UnsupportedOperationException("drawing: entity icons");
    }

    public void removeIcons(List<SmallIcon> icons) {
        throw new UnsupportedOperationException("drawing: entity icons");
    }

    /** Shows the routes of the response on the property's layers; null clears them. */
    public void onRoutingResponse(RoutingResponse routingResponse) {
        throw new UnsupportedOperationException("routes on the map");
    }

    /** Follows the user's position on the property's layers. */
    public void onPositionChanged(Position position) {
        throw new UnsupportedOperationException("drawing: position on property layers");
    }

    /** Fades the on-screen buildings' layers by zoom, the closest building first. */
    public void handleZoom(HashSet<Integer> onScreenBuildingIds, int closestBuildingId, float zoom, boolean animate) {
        throw new UnsupportedOperationException("drawing: building layers by zoom");
    }

    public void onDestroy() {
        for (MapLayer layer : ownLayers()) {
            layer.onDestroy();
        }
        for (int i = 0; i < buildingLayers.size(); i++) {
            buildingLayers.valueAt(i).onDestroy();
        }
        buildingLayers.clear();
        iconLayers.clear();
    }

    private FloorLayer floorLayerOf(Entity entity) {
        BuildingLayers building = buildingLayers.get(entity.getBuildingId());
        return building != null ? building.getFloorLayer(entity.getFloorId()) : null;
    }

    private void forEachFloorLayer(Consumer<FloorLayer> action) {
        for (int i = 0; i < buildingLayers.size(); i++) {
            SparseArray<FloorLayer> floors = buildingLayers.valueAt(i).getFloorLayers();
            for (int j = 0; j < floors.size(); j++) {
                action.accept(floors.valueAt(j));
            }
        }
    }

    private List<MapLayer> ownLayers() {
        List<MapLayer> layers = new ArrayList<>();
        for (MapLayer layer : new MapLayer[]{entityLayer, overlayLayer, baseIconLayer, routingLayer, pinLayer}) {
            if (layer != null) {
                layers.add(layer);
            }
        }
        for (int i = 0; i < iconLayers.size(); i++) {
            layers.add(iconLayers.valueAt(i));
        }
        return layers;
    }
}
