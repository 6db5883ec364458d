package com.calvitia.map.models.layers;

import com.carto.layers.VectorElementEventListener;
import com.carto.projections.Projection;
import com.calvitia.map.events.ICalvitiaVectorTileClicked;
import com.calvitia.map.views.CalvitiaMapView;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.coreObjects.Entity;

import java.util.List;

/**
 * A layer of the map for one property, building and floor (-1 where it is not for one), named
 * for logs. Subclasses guard their map objects with mMapLayerLock.
 */
public abstract class MapLayer {
    protected final Object mMapLayerLock = new Object();
    protected final CoreApi coreApi;
    protected final int propertyId;
    protected final int buildingId;
    protected final int floorId;
    protected CalvitiaMapView mMapView;
    protected Projection projection;
    private String layerName;

    protected MapLayer(CoreApi coreApi, int propertyId, int buildingId, int floorId) {
        this.coreApi = coreApi;
        this.propertyId = propertyId;
        this.buildingId = buildingId;
        this.floorId = floorId;
    }

    public String getLayerName() {
        return layerName;
    }

    void setLayerName(String layerName) {
        this.layerName = layerName;
    }

    /** The entity of this layer's property, building and floor; null if the core has none. */
    protected Entity getEntity(int entityId) {
        return coreApi.propertyManager().getEntity(propertyId, buildingId, floorId, entityId);
    }

    /** Restyles the layer for a base map style (see MapParams.baseMapStyle). */
    protected abstract void applyStyle(int style);

    /** Shows the layer in a map perspective (see MapParams.mapPerspective). */
    protected abstract void applyMapPerspective(int perspective);

    /** Puts the layer above every other layer of the map. */
    public abstract void moveLayerToTop();

    abstract void setClickEventListener(VectorElementEventListener eventListener, ICalvitiaVectorTileClicked clickedListener);

    /** Removes the layer's content. */
    public abstract void clear();

    public abstract void removeFromMap();

    /** True while the layer has no map objects to show. */
    public abstract Boolean isNull();

    public abstract void setVisible(boolean visible);

    public abstract float getOpacity();

    public abstract void setOpacity(float opacity);

    /** Shows the entity selected or not; true when the layer holds the entity. */
    public abstract boolean handleEntitySelection(Entity entity, boolean isSelected);

    /** Writes the layer's labels again in the current language. */
    public abstract void refreshAllText();

    public abstract void setEntityVisibility(List<Integer> entityIds, boolean visible);

    public abstract void setEntityVisibility(int entityId, boolean visible);

    public abstract void setEntityTextVisibility(int entityId, boolean visible);

    /** Lets go of the map view; subclasses release their map objects too. */
    public void onDestroy() {
        synchronized (mMapLayerLock) {
            mMapView = null;
        }
    }
}
