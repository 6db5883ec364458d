package com.calvitia.map.models.layers;

import android.util.SparseArray;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.core.MapRange;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.layers.VectorElementEventListener;
import com.carto.layers.VectorLayer;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.Marker;
import com.carto.vectorelements.VectorElement;
import com.carto.vectorelements.VectorElementVector;
import com.calvitia.map.events.ICalvitiaVectorTileClicked;
import com.calvitia.map.views.CalvitiaMapView;
import com.calvitia.map.views.MapViewAndBaseProjectionProvider;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.coreObjects.Entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A map layer of vector elements (markers, lines, polygons, labels): a Carto vector layer over an
 * in-memory data source. Elements drawn for an entity are also kept by entity id, so that the
 * entity can be shown, hidden or selected.
 */
public class VectorElementMapLayer extends MapLayer {
    private final LocalVectorDataSource dataSource;
    private VectorLayer vectorLayer;
    private final SparseArray<EntityVectorElements> entityElements = new SparseArray<>();

    private VectorElementMapLayer(Builder builder, CalvitiaMapView mapView) {
        super(builder.coreApi, builder.propertyId, builder.buildingId, builder.floorId);
        synchronized (mMapLayerLock) {
            mMapView = mapView;
            projection = builder.provider.getBaseProjection();
            dataSource = new LocalVectorDataSource(projection);
            vectorLayer = new VectorLayer(dataSource);
            vectorLayer.setVisibleZoomRange(builder.mapRange);
            vectorLayer.setVisible(builder.visible);
            // Placement 3 puts the layer beneath the others, like the CartoCSS layers; any other
            // value puts it on top.
            if (builder.layerPlacement == 3) {
                mapView.getLayers().insert(0, vectorLayer);
            } else {
                mapView.getLayers().add(vectorLayer);
            }
        }
    }

    /** Every element of the layer, entity elements included. */
    public VectorElementVector getAll() {
        return dataSource.getAll();
    }

    /**
     * False, and nothing added, when the layer holds an element that draws the same already: a
     * line or marker of the same style on the same positions (a route drawn again stays drawn once).
     */
    public boolean add(VectorElement element) {
        synchronized (mMapLayerLock) {
            VectorElementVector held = dataSource.getAll();
            for (int i = 0; i < held.size(); i++) {
                if (drawsTheSame(held.get(i), element)) {
                    return false;
                }
            }
            dataSource.add(element);
        }
        return true;
    }

    private static boolean drawsTheSame(VectorElement a, VectorElement b) {
        if (a instanceof Line && b instanceof Line && ((Line) a).getStyle() == ((Line) b).getStyle()) {
            MapPosVector posesA = ((Line) a).getPoses();
            MapPosVector posesB = ((Line) b).getPoses();
            boolean same = posesA.size() == posesB.size();
            for (int i = 0; same && i < posesA.size(); i++) {
                same = samePos(posesA.get(i), posesB.get(i));
            }
            return same;
        }
        return a instanceof Marker && b instanceof Marker && ((Marker) a).getStyle() == ((Marker) b).getStyle()
                && samePos(a.getGeometry().getCenterPos(), b.getGeometry().getCenterPos());
    }

    private static boolean samePos(MapPos a, MapPos b) {
        return a.getX() == b.getX() && a.getY() == b.getY() && a.getZ() == b.getZ();
    }

    public void addAll(VectorElementVector elements) {
        dataSource.addAll(elements);
    }

    /** False when the element was not on the layer. */
    public boolean remove(VectorElement element) {
        return dataSource.remove(element);
    }

    /** False when none of the elements was on the layer. */
    public boolean removeAll(VectorElementVector elements) {
        return dataSource.removeAll(elements);
    }

    /**
     * Adds the elements drawn for entities, by entity id; elements for an entity the layer holds
     * already fill its empty slots (EntityVectorElements.appendNoOverwrite).
     */
    public void addAllVectorElements(SparseArray<EntityVectorElements> elements) {
        synchronized (mMapLayerLock) {
            for (int i = 0; i < elements.size(); i++) {
                EntityVectorElements added = elements.valueAt(i);
                EntityVectorElements held = entityElements.get(elements.keyAt(i));
                List<VectorElement> kept = new ArrayList<>();
                if (held == null) {
                    entityElements.put(elements.keyAt(i), added);
                    kept = elementsOf(added);
                } else {
                    List<VectorElement> before = elementsOf(held);
                    held.appendNoOverwrite(added);
                    for (VectorElement element : elementsOf(held)) {
                        if (!before.contains(element)) {
                            kept.add(element);
                        }
                    }
                }
                for (VectorElement element : kept) {
                    dataSource.add(element);
                }
            }
        }
        notifyDataChanged();
    }

    public void notifyDataChanged() {
        dataSource.notifyElementsChanged();
    }

    @Override
    protected void applyStyle(int style) {
        // The elements carry their own styles; only the CartoCSS layers restyle.
    }

    @Override
    protected void applyMapPerspective(int perspective) {
        // The 3D polygons follow MapParams.mapPerspective when their entity is next shown or hidden.
    }

    @Override
    public void moveLayerToTop() {
        synchronized (mMapLayerLock) {
            if (mMapView != null && vectorLayer != null && mMapView.getLayers().remove(vectorLayer)) {
                mMapView.getLayers().add(vectorLayer);
            }
        }
    }

    @Override
    void setClickEventListener(VectorElementEventListener eventListener, ICalvitiaVectorTileClicked clickedListener) {
        synchronized (mMapLayerLock) {
            if (vectorLayer != null) {
                vectorLayer.setVectorElementEventListener(eventListener);
            }
        }
    }

    @Override
    public void clear() {
        synchronized (mMapLayerLock) {
            dataSource.clear();
            entityElements.clear();
        }
        notifyDataChanged();
    }

    /** Takes the layer off the map, emptied. */
    @Override
    public void removeFromMap() {
        clear();
        synchronized (mMapLayerLock) {
            if (mMapView != null && vectorLayer != null) {
                mMapView.getLayers().remove(vectorLayer);
            }
        }
    }

    @Override
    public Boolean isNull() {
        synchronized (mMapLayerLock) {
            return vectorLayer == null;
        }
    }

    @Override
    public void setVisible(boolean visible) {
        synchronized (mMapLayerLock) {
            if (vectorLayer != null) {
                vectorLayer.setVisible(visible);
            }
        }
    }

    /** 0 once destroyed. */
    @Override
    public float getOpacity() {
        synchronized (mMapLayerLock) {
            return vectorLayer != null ? vectorLayer.getOpacity() : 0f;
        }
    }

    @Override
    public void setOpacity(float opacity) {
        synchronized (mMapLayerLock) {
            if (vectorLayer != null) {
                vectorLayer.setOpacity(opacity);
            }
        }
    }

    @Override
    public boolean handleEntitySelection(Entity entity, boolean isSelected) {
        synchronized (mMapLayerLock) {
            EntityVectorElements elements = entityElements.get(entity.getEntityId());
            if (elements == null) {
                return false;
            }
            elements.setSelected(isSelected);
            return true;
        }
    }

    @Override
    public void refreshAllText() {
        // The labels are Text elements built with their text; they get the new language when the
        // entities are drawn again.
    }

    @Override
    public void setEntityVisibility(List<Integer> entityIds, boolean visible) {
        for (Integer entityId : entityIds) {
            setEntityVisibility(entityId, visible);
        }
    }

    /** Does nothing for an entity the layer does not hold. */
    @Override
    public void setEntityVisibility(int entityId, boolean visible) {
        synchronized (mMapLayerLock) {
            EntityVectorElements elements = entityElements.get(entityId);
            if (elements != null) {
                elements.setVisible(visible);
            }
        }
    }

    /** Does nothing for an entity the layer does not hold or that has no label. */
    @Override
    public void setEntityTextVisibility(int entityId, boolean visible) {
        synchronized (mMapLayerLock) {
            EntityVectorElements elements = entityElements.get(entityId);
            if (elements != null && elements.getText() != null) {
                elements.getText().setVisible(visible);
            }
        }
    }

    /** Takes the layer off the map and releases it; the layer is not used afterwards. */
    @Override
    public void onDestroy() {
        removeFromMap();
        synchronized (mMapLayerLock) {
            if (vectorLayer != null) {
                vectorLayer.delete();
                vectorLayer = null;
            }
        }
        super.onDestroy();
    }

    private static List<VectorElement> elementsOf(EntityVectorElements elements) {
        List<VectorElement> list = new ArrayList<>();
        VectorElement[] all = {elements.getPolygon3D(), elements.getPolygon(), elements.getLine(), elements.getPoint(),
                elements.getText(), elements.getDefaultMarker(), elements.getLightMarker(), elements.getDarkMarker()};
        for (VectorElement element : all) {
            if (element != null) {
                list.add(element);
            }
        }
        return list;
    }

    /**
     * Sets up a layer: ids default to -1, zoom range 0 to 25, visible, placed on top. Each build
     * makes a new layer with the values set so far, so one builder can make several layers.
     */
    public static class Builder {
        private final CoreApi coreApi;
        private final MapViewAndBaseProjectionProvider provider;
        private int propertyId = -1;
        private int buildingId = -1;
        private int floorId = -1;
        private MapRange mapRange = new MapRange(0, 25);
        private boolean useSpatialIndex;
        private boolean useGeometrySimplifier;
        private boolean visible = true;
        private int layerPlacement;
        private String layerName;

        public Builder(CoreApi coreApi, MapViewAndBaseProjectionProvider provider) {
            this.coreApi = coreApi;
            this.provider = provider;
        }

        public Builder setPropertyId(int propertyId) {
            this.propertyId = propertyId;
            return this;
        }

        public Builder setBuildingId(int buildingId) {
            this.buildingId = buildingId;
            return this;
        }

        public Builder setFloorId(int floorId) {
            this.floorId = floorId;
            return this;
        }

        public Builder setMapRange(MapRange mapRange) {
            this.mapRange = mapRange;
            return this;
        }

        /** Whether a renderer should index the elements by place; the layer itself does not use it. */
        public Builder useSpatialIndex(boolean useSpatialIndex) {
            this.useSpatialIndex = useSpatialIndex;
            return this;
        }

        /** Whether a renderer may simplify far-away shapes; the layer itself does not use it. */
        public Builder useGeometrySimplifier(boolean useGeometrySimplifier) {
            this.useGeometrySimplifier = useGeometrySimplifier;
            return this;
        }

        public Builder setVisible(boolean visible) {
            this.visible = visible;
            return this;
        }

        /** 3 puts the layer beneath the map's other layers; any other value on top. */
        public Builder setLayerPlacement(int layerPlacement) {
            this.layerPlacement = layerPlacement;
            return this;
        }

        public Builder setLayerName(String layerName) {
            this.layerName = layerName;
            return this;
        }

        public VectorElementMapLayer build() {
            VectorElementMapLayer layer = new VectorElementMapLayer(this, provider.getMapView());
            layer.setLayerName(layerName);
            return layer;
        }
    }
}
