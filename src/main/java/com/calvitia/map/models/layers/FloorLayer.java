/*
 * Builds and owns the six map layers of one floor of one building: a CartoCSS entity layer, then
 * overlay, icon, routing, pin and plotting vector-element layers, kept in that order in mLayers.
 * The constructor looks up the floor's property id, creates the layers and then attaches click
 * listeners to them. Operations on the whole floor (style, perspective, visibility, opacity,
 * selection, highlights, removal) loop over mLayers while holding its lock. Per-layer methods go
 * through the named fields and do nothing when a layer is absent. onDestroy tears everything down,
 * after which those per-layer methods become no-ops or return null or false.
 */
package com.calvitia.map.models.layers;

import com.carto.core.MapRange;
import com.carto.layers.VectorElementEventListener;
import com.carto.vectorelements.VectorElement;
import com.calvitia.corepositioning.cppObjects.swig.Common;
import com.calvitia.corepositioning.cppObjects.swig.MapDataManager;
import com.calvitia.map.CalvitiaMapApi;
import com.calvitia.map.events.ICalvitiaVectorTileClicked;
import com.calvitia.map.views.MapViewAndBaseProjectionProvider;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.core.utils.Logger;
import com.calvitia.positioning.coreObjects.Entity;

import java.util.ArrayList;
import java.util.List;

public class FloorLayer {
    /**
     * setLayers builds its MapRange from the same 14 and 25 values written as float literals, so
     * changing these constants alone does not change the range of the layers built there.
     */
    public static final short DEFAULT_MIN_MAP_RANGE = 14;
    public static final short DEFAULT_MAX_MAP_RANGE = 25;
    /**
     * Holds the layers in creation order, so getLayer(0) is the entity layer and getLayer(5) the
     * plotting layer. The list itself is also the lock object for every loop over it.
     */
    private final List<MapLayer> mLayers;
    private final FloorVars mFloorVars;
    private final CalvitiaMapApi mapApi;
    private final CoreApi coreApi;
    private VectorElementMapLayer mOverlayLayer;
    private VectorElementMapLayer mIconLayer;
    private VectorElementMapLayer mRoutingLayer;
    private VectorElementMapLayer mPlottingLayer;
    private VectorElementMapLayer mPinLayer;
    private int mPropertyId;
    private int mBuildingId;
    /**
     * Set only by finishDrawing; nothing in this class resets it, including onDestroy.
     */
    private boolean mIsDrawn;
    private CartoCssMapLayer mEntityLayer;

    /**
     * Called with an already built floor: setLayers must run before setIndoorClickListeners,
     * because the listeners are attached by looping over mLayers, which is empty until the layers
     * exist.
     */
    FloorLayer(int buildingId, FloorVars floorVars, VectorElementEventListener vectorElementEventListener, ICalvitiaVectorTileClicked calvitiaVectorTileClickedCallback, boolean selected, MapViewAndBaseProjectionProvider mapViewAndBaseProjectionProvider, CalvitiaMapApi calvitiaMapApi, ZippedAssetPackageHelper.AssetPackageHolder zippedAssetPackage) {
        this.mPropertyId = -1;
        this.mBuildingId = -1;
        this.mLayers = new ArrayList<>();
        this.mIsDrawn = false;
        // Resolves the property from the building id, so the caller does not pass it; the -1 set
        // just above is overwritten here.
        this.mPropertyId = MapDataManager.getInstance().getPropertyIdByBuildingId(buildingId);
        this.mBuildingId = buildingId;
        this.mFloorVars = floorVars;
        floorVars.getFloorId();
        this.mapApi = calvitiaMapApi;
        this.coreApi = calvitiaMapApi.getCoreApi();
        this.setLayers(mapViewAndBaseProjectionProvider, selected, zippedAssetPackage);
        this.setIndoorClickListeners(vectorElementEventListener, calvitiaVectorTileClickedCallback);
    }

    /**
     * Forwards the style to every layer under the list lock, so it cannot interleave with
     * setLayers or onDestroy.
     */
    void applyStyle(int mapStyle) {
        synchronized( this.mLayers ) {
            for( MapLayer layer : this.mLayers ) {
                layer.applyStyle(mapStyle);
            }
        }
    }

    void applyMapPerspective(int mapPerspective) {
        synchronized( this.mLayers ) {
            for( MapLayer layer : this.mLayers ) {
                layer.applyMapPerspective(mapPerspective);
            }
        }
    }

    /**
     * Clears the list first, so the result is always exactly six layers. Names follow
     * "b:<building>_f:<floor>_<kind>"; building 7, floor 2 gives "b:7_f:2_entities". Every layer
     * starts visible only when selected is true.
     */
    private void setLayers(MapViewAndBaseProjectionProvider mapViewAndBaseProjectionProvider, boolean selected, ZippedAssetPackageHelper.AssetPackageHolder zippedAssetPackage) {
        synchronized( this.mLayers ) {
            this.mLayers.clear();
            final MapRange mapRange = new MapRange(14.0f, 25.0f);
            final String entitiesLayerName = String.format("b:%s_f:%s_entities", this.mBuildingId, this.getFloorId());
            this.mEntityLayer = new CartoCssMapLayer.Builder(this.coreApi, mapViewAndBaseProjectionProvider, zippedAssetPackage, mapRange).setPropertyId(this.mPropertyId).setBuildingId(this.mBuildingId).setFloorId(this.mFloorVars.getFloorId()).setLayerName(entitiesLayerName).build(selected);
            this.mLayers.add(this.mEntityLayer);
            // b1 uses a spatial index and is reused for the overlay and icon layers. b2 has no
            // spatial index and is reused for routing, pins and plotting.
            final VectorElementMapLayer.Builder b1 = new VectorElementMapLayer.Builder(this.coreApi, mapViewAndBaseProjectionProvider).setPropertyId(this.mPropertyId).setBuildingId(this.mBuildingId).setFloorId(this.mFloorVars.getFloorId()).setMapRange(mapRange).useSpatialIndex(true).setVisible(selected);
            final VectorElementMapLayer.Builder b2 = new VectorElementMapLayer.Builder(this.coreApi, mapViewAndBaseProjectionProvider).setPropertyId(this.mPropertyId).setBuildingId(this.mBuildingId).setFloorId(this.mFloorVars.getFloorId()).setMapRange(mapRange).setVisible(selected);
            final String overlayLayerName = String.format("b:%s_f:%s_overlay", this.mBuildingId, this.getFloorId());
            // Because b1 is built twice, the simplifier flag is set explicitly before each build:
            // on for the overlay and off for the icons.
            this.mOverlayLayer = b1.useGeometrySimplifier(true).setLayerName(overlayLayerName).build();
            this.mLayers.add(this.mOverlayLayer);
            final String iconLayerName = String.format("b:%s_f:%s_icons", this.mBuildingId, this.getFloorId());
            this.mIconLayer = b1.useGeometrySimplifier(false).setLayerName(iconLayerName).build();
            this.mLayers.add(this.mIconLayer);
            final String routingLayerName = String.format("b:%s_f:%s_routing", this.mBuildingId, this.getFloorId());
            // The three b2 layers differ only in their names, since b2's other settings are
            // shared.
            this.mRoutingLayer = b2.setLayerName(routingLayerName).build();
            this.mLayers.add(this.mRoutingLayer);
            final String pinsLayerName = String.format("b:%s_f:%s_pins", this.mBuildingId, this.getFloorId());
            this.mPinLayer = b2.setLayerName(pinsLayerName).build();
            this.mLayers.add(this.mPinLayer);
            final String plottingLayerName = String.format("b:%s_f:%s_plotting", this.mBuildingId, this.getFloorId());
            this.mPlottingLayer = b2.setLayerName(plottingLayerName).build();
            this.mLayers.add(this.mPlottingLayer);
        }
    }

    private void setIndoorClickListeners(VectorElementEventListener vectorElementEventListener, ICalvitiaVectorTileClicked calvitiaVectorTileClickedCallback) {
        synchronized( this.mLayers ) {
            for( MapLayer layer : this.mLayers ) {
                layer.setClickEventListener(vectorElementEventListener, calvitiaVectorTileClickedCallback);
            }
        }
    }

    /**
     * Returns true as soon as any one layer reports null. It returns false for an empty list,
     * including after onDestroy.
     */
    public boolean isNull() {
        synchronized( this.mLayers ) {
            for( MapLayer layer : this.mLayers ) {
                if( layer.isNull() ) return true;
            }
        }
        return false;
    }

    /**
     * Layers that report null are skipped, so one bad layer does not stop the others from being
     * updated.
     */
    public void setVisible(boolean visible) {
        synchronized( this.mLayers ) {
            for( MapLayer layer : this.mLayers ) {
                if( !layer.isNull() ) {
                    layer.setVisible(visible);
                }
            }
        }
    }

    /**
     * Unlike setVisible, this applies to every layer without checking isNull.
     */
    public void setOpacity(float opacity) {
        synchronized( this.mLayers ) {
            for(int i = 0; i < this.mLayers.size(); ++i) {
                this.mLayers.get(i).setOpacity(opacity);
            }
        }
    }

    /**
     * Returns null after logging when no floor vars exist, so callers must still check the result.
     */
    public FloorVars getFloorVars() {
        if (this.mFloorVars == null) {
            Logger.wtf("getFloorVars: Getting floor vars, but it is null. Not possible.");
            return null;
        } else {
            return this.mFloorVars;
        }
    }

    /**
     * Returns -1 when there are no floor vars.
     */
    public int getFloorId() {
        return this.mFloorVars != null ? this.mFloorVars.getFloorId() : -1;
    }

    /**
     * Returns the internal list itself, not a copy. This class only iterates it while synchronized
     * on it.
     */
    public List<MapLayer> getLayers() {
        return this.mLayers;
    }

    /**
     * Returns null for an index outside the list instead of throwing. With six layers, -1 and 6
     * both give null, and after onDestroy every index does.
     */
    public MapLayer getLayer(int index) {
        return index >= 0 && index < this.mLayers.size() ? this.mLayers.get(index) : null;
    }

    public void removeFromMap() {
        synchronized( this.mLayers ) {
            for( MapLayer layer : this.mLayers ) {
                layer.removeFromMap();
            }
        }
    }

    public void clearAllLayers() {
        synchronized( this.mLayers ) {
            for( MapLayer layer : this.mLayers ) {
                layer.clear();
            }
        }
    }

    public void clearOverlayLayer() {
        if (this.mOverlayLayer != null) {
            this.mOverlayLayer.clear();
        }
    }

    public void finishDrawing() {
        this.mIsDrawn = true;
    }

    public boolean isDrawn() {
        return this.mIsDrawn;
    }

    /**
     * Returns true only when an entity layer existed to clear, which stops being the case after
     * onDestroy.
     */
    public boolean clearEntityLayer() {
        if (this.mEntityLayer != null) {
            this.mEntityLayer.clear();
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true in every case, even when no entity layer exists.
     */
    public boolean setEntityLayerVisibility(boolean visible) {
        if (this.mEntityLayer != null) {
            this.mEntityLayer.setVisible(visible);
        }

        return true;
    }

    public CartoCssMapLayer getEntityLayer() {
        return this.mEntityLayer;
    }

    /**
     * Returns true only when the icon layer existed and was cleared.
     */
    public boolean clearIconLayer() {
        if (this.mIconLayer != null) {
            this.mIconLayer.clear();
            return true;
        } else {
            return false;
        }
    }

    public void setIconLayerVisibility(boolean visible) {
        if (this.mIconLayer != null) {
            this.mIconLayer.setVisible(visible);
        }
    }

    public VectorElementMapLayer getIconLayer() {
        return this.mIconLayer;
    }

    public void clearRoutingLayer() {
        if (this.mRoutingLayer != null) {
            this.mRoutingLayer.clear();
        }

    }

    public void setRoutingLayerVisibility(boolean visible) {
        if (this.mRoutingLayer != null) {
            this.mRoutingLayer.setVisible(visible);
        }

    }

    public VectorElementMapLayer getRoutingLayer() {
        return this.mRoutingLayer;
    }

    /**
     * Returns false when the plotting layer is gone; otherwise it passes on the layer's own remove
     * result.
     */
    public boolean removeFromPlottingLayer(VectorElement vectorElement) {
        return this.mPlottingLayer != null && this.mPlottingLayer.remove(vectorElement);
    }

    /**
     * The element is silently dropped when the plotting layer is gone.
     */
    public void addToPlottingLayer(VectorElement vectorElement) {
        if (this.mPlottingLayer != null) {
            this.mPlottingLayer.add(vectorElement);
        }

    }

    public VectorElementMapLayer getPlottingLayer() {
        return this.mPlottingLayer;
    }

    public void clearPlottingLayer() {
        if (this.mPlottingLayer != null) {
            this.mPlottingLayer.clear();
        }

    }

    public void setPlottingLayerVisibility(boolean visible) {
        if (this.mPlottingLayer != null) {
            this.mPlottingLayer.setVisible(visible);
        }

    }

    public VectorElementMapLayer getPinLayer() {
        return this.mPinLayer;
    }

    /**
     * Returns false when the pin layer is gone; otherwise it returns the layer's own add result.
     */
    public boolean addToPinLayer(VectorElement vectorElement) {
        return this.mPinLayer != null && this.mPinLayer.add(vectorElement);
    }

    public void clearPinLayer() {
        if (this.mPinLayer != null) {
            this.mPinLayer.clear();
        }

    }

    public VectorElementMapLayer getOverlayLayer() {
        return this.mOverlayLayer;
    }

    /**
     * Falls back to 0 when there are no floor vars.
     */
    public float getZ() {
        return this.mFloorVars != null ? this.mFloorVars.getZ() : 0.0F;
    }

    /**
     * Non-building entities are ignored silently. Building entities are forwarded to all six
     * layers, not only the entity layer.
     */
    public void handleEntitySelection(Entity entity, boolean selected) {
        if (entity.getMapDataType() != Common.MapDataType.BUILDING) return;
        synchronized( this.mLayers ) {
            for( MapLayer mapLayer : this.mLayers ) {
                mapLayer.handleEntitySelection(entity, selected);
            }
        }
    }

    /**
     * Only building entities are highlighted, and only layers that are CartoCssMapLayer instances
     * receive the call; setLayers adds the entity layer as one.
     */
    public void highlightEntity(Entity entity, String color) {
        if (entity.getMapDataType() != Common.MapDataType.BUILDING) return;
        synchronized( this.mLayers ) {
            for( MapLayer mapLayer : this.mLayers ) {
                if( mapLayer instanceof CartoCssMapLayer ) {
                    ((CartoCssMapLayer)mapLayer).highlightEntity(entity, color);
                }
            }
        }
    }

    /**
     * No entity-type filter applies here; every CartoCSS layer drops all its highlights.
     */
    public void removeAllEntityHighlights() {
        synchronized( this.mLayers ) {
            for( MapLayer mapLayer : this.mLayers ) {
                if( mapLayer instanceof CartoCssMapLayer ) {
                    ((CartoCssMapLayer)mapLayer).removeAllEntityHighlights();
                }
            }
        }
    }

    public void removeEntityHighlightsByColor(String color) {
        synchronized( this.mLayers ) {
            for( MapLayer mapLayer : this.mLayers ) {
                if( mapLayer instanceof CartoCssMapLayer ) {
                    ((CartoCssMapLayer)mapLayer).removeEntityHighlightsByColor(color);
                }
            }
        }
    }

    /**
     * The whole call is skipped if even one entity is not a building. With three entities of which
     * one is not a building, nothing is removed. An empty list passes the check and is forwarded.
     */
    public void removeEntitiesHighlight(List<Entity> entities) {
        if( entities.stream().anyMatch(entity -> entity.getMapDataType() != Common.MapDataType.BUILDING) ) return;
        synchronized( this.mLayers ) {
            for( MapLayer mapLayer : this.mLayers ) {
                if( mapLayer instanceof CartoCssMapLayer ) {
                    ((CartoCssMapLayer)mapLayer).removeEntitiesHighlight(entities);
                }
            }
        }
    }

    public void removeEntityHighlight(Entity entity) {
        if (entity.getMapDataType() != Common.MapDataType.BUILDING) return;
        synchronized( this.mLayers ) {
            for( MapLayer mapLayer : this.mLayers ) {
                if( mapLayer instanceof CartoCssMapLayer ) {
                    ((CartoCssMapLayer)mapLayer).removeEntityHighlight(entity);
                }
            }
        }
    }

    void refreshAllText() {
        synchronized( this.mLayers ) {
            for( MapLayer mapLayer : this.mLayers ) {
                mapLayer.refreshAllText();
            }
        }
    }

    /**
     * Destroys and removes each layer under the lock, then drops the named references so the
     * per-layer helpers turn into no-ops. mFloorVars is kept, so getFloorId and getZ still answer.
     */
    public void onDestroy() {
        synchronized( this.mLayers ) {
            this.mLayers.forEach(MapLayer::onDestroy);
            this.mLayers.clear();
        }
        this.mEntityLayer = null;
        this.mOverlayLayer = null;
        this.mIconLayer = null;
        this.mRoutingLayer = null;
        this.mPlottingLayer = null;
        this.mPinLayer = null;
    }
}
