package com.calvitia.map.models.layers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.carto.layers.VectorElementEventListener;
import com.carto.styles.BillboardOrientation;
import com.carto.styles.BillboardScaling;
import com.carto.vectorelements.Marker;
import com.calvitia.corepositioning.cppObjects.swig.Common;
import com.calvitia.corepositioning.cppObjects.swig.CppBuildingData;
import com.calvitia.corepositioning.cppObjects.swig.IMercatorZone;
import com.calvitia.corepositioning.cppObjects.swig.MapDataManager;
import com.calvitia.corepositioning.cppObjects.swig.Position;
import com.calvitia.map.CalvitiaMapApi;
import com.calvitia.map.events.ICalvitiaVectorTileClicked;
import com.calvitia.map.models.plotting.SmallIcon;
import com.calvitia.map.utils.PlotHelper;
import com.calvitia.map.utils.VectorElementMapBuilder;
import com.calvitia.map.views.MapViewAndBaseProjectionProvider;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.coreObjects.Entity;
import com.calvitia.positioning.coreObjects.PropertyInfo;
import com.calvitia.positioning.coreObjects.RoutingResponse;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The layers of one property: its own entities, overlays, base icons, per-building icons, routes
 * and pins, and the layers of each of its buildings (BuildingLayers, by building id). Property
 * entities are handled on the property's layers, building entities on their floor's layers.
 * <p>
 * The property's own entities are drawn as vector elements (VectorElementMapLayer, see
 * MapPlotterForProperty), its buildings' floors as CartoCSS layers. The building layers are made
 * with the property's layers, for every building of the property info whose map data is on the
 * device or can be downloaded; they lie above the property's layers.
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
    /** The icons added through addIcons that are wanted on the map, with their marker once it is placed (else null). */
    private final Map<SmallIcon, PlacedIcon> smallIcons = new HashMap<>();

    /**
     * Puts the property's layers on the map (entities, overlays, icons, routes, pins; shown or not
     * as visible says), then its buildings' layers, each showing its default floor. Must run off
     * the main thread: a building whose map data is not on the device is downloaded first.
     */
    public PropertyLayers(Integer propertyId, VectorElementEventListener vectorElementEventListener,
                          ICalvitiaVectorTileClicked vectorTileClicked, boolean visible,
                          MapViewAndBaseProjectionProvider mapViewAndBaseProjectionProvider, CalvitiaMapApi mapApi) {
        this.propertyId = propertyId;
        this.mapApi = mapApi;
        CoreApi coreApi = mapApi.getCoreApi();
        PropertyInfo info = coreApi.propertyManager().getInfo(propertyId);
        VectorElementMapLayer.Builder builder = new VectorElementMapLayer.Builder(coreApi, mapViewAndBaseProjectionProvider)
                .setPropertyId(propertyId).setVisible(visible);
        entityLayer = builder.setLayerName(String.format("p:%s_entities", propertyId)).build();
        overlayLayer = builder.useGeometrySimplifier(true).setLayerName(String.format("p:%s_overlay", propertyId)).build();
        baseIconLayer = builder.useGeometrySimplifier(false).setLayerName(String.format("p:%s_icons", propertyId)).build();
        if (info != null) {
            for (int buildingId : info.getBuildingInfos().keySet()) {
                iconLayers.put(buildingId, builder.setBuildingId(buildingId)
                        .setLayerName(String.format("p:%s_b:%s_icons", propertyId, buildingId)).build());
            }
        }
        builder.setBuildingId(-1);
        routingLayer = builder.setLayerName(String.format("p:%s_routing", propertyId)).build();
        pinLayer = builder.setLayerName(String.format("p:%s_pins", propertyId)).build();
        for (MapLayer layer : ownLayers()) {
            layer.setClickEventListener(vectorElementEventListener, vectorTileClicked);
        }

        if (info != null) {
            ZippedAssetPackageHelper.AssetPackageHolder styles =
                    ZippedAssetPackageHelper.loadAssetPackageHolder(mapViewAndBaseProjectionProvider.getMapView().getContext());
            for (int buildingId : info.getBuildingInfos().keySet()) {
                CppBuildingData buildingData = MapDataManager.getInstance().getOrDownloadBuildingDataUi(buildingId);
                if (buildingData != null) {
                    buildingLayers.put(buildingId, new BuildingLayers(buildingData, vectorElementEventListener, vectorTileClicked,
                            mapViewAndBaseProjectionProvider, mapApi, styles));
                }
            }
        }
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

    /**
     * The icons of a building's property-level entities (the base icon layer for entities of no
     * building); null for a building that is not the property's.
     */
    public VectorElementMapLayer getIconLayer(int buildingId) {
        return buildingId > 0 ? iconLayers.get(buildingId) : baseIconLayer;
    }

    /** The pins of the property's own places (a building floor's pins are on its floor layer). */
    public VectorElementMapLayer getPinLayer() {
        return pinLayer;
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

    /**
     * Draws each icon at its entity's icon location (else its text location, else its location),
     * on the icon layer of the entity's building (property entities) or floor (building entities):
     * the image at the icon's address, or its fallback drawable when it has no address or the image
     * can't be loaded, the preferred size in pixels wide (else the image's own width). Icons with
     * no layer or location are left out; an icon added again replaces its marker. The icon's
     * relative location is not applied: the marker is centred on the location.
     */
    public void addIcons(Context context, List<SmallIcon> icons) {
        for (SmallIcon icon : icons) {
            VectorElementMapLayer layer = iconLayerOf(icon.getEntity());
            IMercatorZone where = iconLocationOf(icon.getEntity());
            if (layer == null || where == null) {
                continue;
            }
            synchronized (smallIcons) {
                removeMarker(smallIcons.put(icon, new PlacedIcon(layer, null)));
            }
            String url = icon.getSmallIconUrl();
            if (url == null || url.isEmpty()) {
                placeFallback(context, icon, where);
            } else {
                Glide.with(context).asBitmap().load(url).into(new CustomTarget<Bitmap>() {
                    @Override
                    public void onResourceReady(@NonNull Bitmap resource, @Nullable Transition<? super Bitmap> transition) {
                        place(icon, where, resource);
                    }

                    @Override
                    public void onLoadFailed(@Nullable Drawable errorDrawable) {
                        placeFallback(context, icon, where);
                    }

                    @Override
                    public void onLoadCleared(@Nullable Drawable placeholder) {
                    }
                });
            }
        }
    }

    /** Takes the icons' markers off the map; an icon still loading is not placed. */
    public void removeIcons(List<SmallIcon> icons) {
        synchronized (smallIcons) {
            for (SmallIcon icon : icons) {
                removeMarker(smallIcons.remove(icon));
            }
        }
    }

    /**
     * Follows the routes of the response on the property's layers, once RouteMapController has
     * drawn them: the routing layer of each building's shown floor is shown again (clearing a
     * building's routes hides its floors' routing layers). Null clears the routes from the
     * property's routing layer and from every floor of its buildings.
     */
    public void onRoutingResponse(RoutingResponse routingResponse) {
        if (routingResponse == null) {
            clearRoutingLayer();
        }
        for (int i = 0; i < buildingLayers.size(); i++) {
            BuildingLayers building = buildingLayers.valueAt(i);
            FloorLayer shown = building.getCurFloorLayer();
            if (routingResponse == null) {
                building.clearRoutingLayers();
            } else if (shown != null) {
                shown.setRoutingLayerVisibility(true);
            }
        }
    }

    /**
     * Follows the user's position on the property's layers: the building the user is in is shown
     * at full opacity (handleZoom may have faded it), so that the floor under the position stays
     * readable. The position itself is drawn on the map's top layer (BlueDot).
     */
    public void onPositionChanged(Position position) {
        BuildingLayers building = position.getBuildingId() > 0 ? buildingLayers.get(position.getBuildingId()) : null;
        if (building != null) {
            building.setOpacity(1f);
        }
    }

    /**
     * Fades the on-screen buildings' layers by zoom, the closest building first: the closest
     * building (the one looked at) is shown at full opacity; any other grows from transparent at
     * the zoom where floor layers begin to show (FloorLayer.DEFAULT_MIN_MAP_RANGE) to opaque at
     * the zoom where the building fills the screen (BuildingLayers.getZoomOpacityTh). A building
     * whose threshold is unknown is left as it is. The layers have no animation: animate changes
     * nothing, the opacity is set at once.
     */
    public void handleZoom(HashSet<Integer> onScreenBuildingIds, int closestBuildingId, float zoom, boolean animate) {
        BuildingLayers closest = buildingLayers.get(closestBuildingId);
        if (closest != null) {
            closest.setOpacity(1f);
        }
        for (int buildingId : onScreenBuildingIds) {
            BuildingLayers building = buildingLayers.get(buildingId);
            Float fullZoom = building != null && buildingId != closestBuildingId ? building.getZoomOpacityTh() : null;
            if (fullZoom != null) {
                float range = fullZoom - FloorLayer.DEFAULT_MIN_MAP_RANGE;
                float opacity = range <= 0 ? 1f : (zoom - FloorLayer.DEFAULT_MIN_MAP_RANGE) / range;
                building.setOpacity(Math.max(0f, Math.min(1f, opacity)));
            }
        }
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
        synchronized (smallIcons) {
            smallIcons.clear();
        }
    }

    /** A property entity's icons go on its building's icon layer, a building entity's on its floor's. */
    private VectorElementMapLayer iconLayerOf(Entity entity) {
        if (entity.getMapDataType() == Common.MapDataType.PROPERTY) {
            return getIconLayer(entity.getBuildingId());
        }
        FloorLayer floorLayer = floorLayerOf(entity);
        return floorLayer != null ? floorLayer.getIconLayer() : null;
    }

    private static IMercatorZone iconLocationOf(Entity entity) {
        if (entity.getDefaultMapIconLocation() != null) {
            return entity.getDefaultMapIconLocation();
        }
        return entity.getTextLocation() != null ? entity.getTextLocation() : entity.getLocation();
    }

    private void placeFallback(Context context, SmallIcon icon, IMercatorZone where) {
        if (icon.getFallbackDrawableRes() != 0) {
            place(icon, where, PlotHelper.getBitmapFromVectorDrawable(context, icon.getFallbackDrawableRes()));
        }
    }

    /** Places the icon's marker, unless the icon was removed (or added again) while its image loaded. */
    private void place(SmallIcon icon, IMercatorZone where, Bitmap bitmap) {
        float size = icon.getPreferredSize() > 0 ? icon.getPreferredSize() : bitmap.getWidth();
        Marker marker = new Marker(PlotHelper.convert(where), PlotHelper.getMarkerStyleFromBitmap(bitmap, size,
                BillboardScaling.BILLBOARD_SCALING_SCREEN_SIZE, BillboardOrientation.BILLBOARD_ORIENTATION_FACE_CAMERA));
        Entity entity = icon.getEntity();
        marker.setMetaData(VectorElementMapBuilder.metaDataOf(entity));
        synchronized (smallIcons) {
            PlacedIcon placed = smallIcons.get(icon);
            if (placed == null || placed.marker != null) {
                return;
            }
            placed.marker = marker;
            placed.layer.add(marker);
            placed.layer.notifyDataChanged();
        }
    }

    private static void removeMarker(PlacedIcon placed) {
        if (placed != null && placed.marker != null && placed.layer.remove(placed.marker)) {
            placed.layer.notifyDataChanged();
        }
    }

    /** An icon's layer and, once its image is loaded, its marker. */
    private static final class PlacedIcon {
        final VectorElementMapLayer layer;
        Marker marker;

        PlacedIcon(VectorElementMapLayer layer, Marker marker) {
            this.layer = layer;
            this.marker = marker;
        }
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
