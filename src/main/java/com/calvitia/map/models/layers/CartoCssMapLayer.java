/*
 * Keeps one vector tile layer on a map view. The layer's features come from feature collections
 * grouped by library name, and all per-entity display state is pushed into the tile decoder as
 * style parameters. Geometry arrives through addAllGeometries, which queues work on a private
 * handler thread; populateData then merges the features into a per-library binder, records their
 * entity ids and republishes the whole collection to the data source. Selection, hidden shapes,
 * hidden labels and colored highlight groups are each kept as id sets and turned into anchored
 * regex strings that the compiled style reads, each followed by notifyDecoderChanged so tiles are
 * redecoded. Most state is guarded by mMapLayerLock, while the highlight methods rely on a
 * concurrent map; onDestroy stops the worker thread before deleting the native decoder, data
 * source, layer and asset package.
 */
package com.calvitia.map.models.layers;

import android.os.Handler;
import android.os.HandlerThread;

import com.carto.core.MapRange;
import com.carto.datasources.GeoJSONVectorTileDataSource;
import com.carto.geometry.Feature;
import com.carto.geometry.FeatureCollection;
import com.carto.geometry.FeatureVector;
import com.carto.layers.VectorElementEventListener;
import com.carto.layers.VectorTileEventListener;
import com.carto.layers.VectorTileLayer;
import com.carto.layers.VectorTileRenderOrder;
import com.carto.projections.Projection;
import com.carto.styles.CompiledStyleSet;
import com.carto.ui.VectorTileClickInfo;
import com.carto.utils.ZippedAssetPackage;
import com.carto.vectortiles.MBVectorTileDecoder;
import com.calvitia.map.events.ICalvitiaVectorTileClicked;
import com.calvitia.map.utils.CartoCssMapBuilder;
import com.calvitia.map.views.MapParams;
import com.calvitia.map.views.MapViewAndBaseProjectionProvider;
import com.calvitia.map.views.CalvitiaMapView;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.core.utils.helpers.ErrorHelper;
import com.calvitia.positioning.core.utils.helpers.StringHelper;
import com.calvitia.positioning.coreObjects.Entity;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Carto CSS map layers.
 */

public class CartoCssMapLayer extends MapLayer {
    /**
     * Ids of every entity whose feature has been loaded, filled only in populateData; the
     * visibility, text and selection calls ignore ids missing from here. Being a TreeSet, it is
     * walked in ascending order by refreshAllText.
     */
    private final TreeSet<Integer> entityIds = new TreeSet<>();
    private final ZippedAssetPackage assetPackage;
    private final GeoJSONVectorTileDataSource dataSource;
        /**
         * Outer click callback, set through setClickEventListener and read on each click by the
         * tile listener that populateData installs.
         */
        private ICalvitiaVectorTileClicked clickedListener = null;
    private VectorTileLayer tileLayer;
    private final MBVectorTileDecoder decoder;
    /**
     * One binder per library name; its layer id and accumulated features are what populateData
     * republishes to the data source.
     */
    private final HashMap<String, LibraryBinder> libraryBinders = new HashMap<>();
    /**
     * Ids whose shapes are hidden, mirrored into the hidden_id_regex style parameter by
     * applyHiddenRegex.
     */
    private final HashSet<Integer> hiddenIds = new HashSet<>();
    /**
     * Ids whose labels are hidden, kept apart from hiddenIds so a label can be hidden while its
     * shape stays visible.
     */
    private final HashSet<Integer> hiddenTextIds = new HashSet<>();
    /**
     * Holds at most one id, because handleEntitySelection clears it before adding.
     */
    private final HashSet<Integer> selectedIds = new HashSet<>();
    /**
     * Worker whose looper runs the posted populate jobs one at a time, in posting order.
     */
    private final HandlerThread handlerThread;
    /**
     * Color to entity ids; a concurrent map because the highlight methods run without taking
     * mMapLayerLock.
     */
    private final ConcurrentHashMap<String, HashSet<Integer>> highlightGroups = new ConcurrentHashMap<>();

    /**
     * Builds the decoder, data source and tile layer and adds the layer to the map, all under
     * mMapLayerLock. The data source zoom bounds are widened to whole levels: a range of 16.5 to
     * 20.2 gives 16 and 21. A placement of 3 inserts the layer at index 0 of the map's layer list;
     * any other value appends it. Exceptions are logged and rethrown, so build fails with them.
     */
    private CartoCssMapLayer(CoreApi coreApi,
                             int propertyId,
                             int buildingId,
                             int floorId,
                             ZippedAssetPackageHelper.AssetPackageHolder assetHelper,
                             CalvitiaMapView mapView,
                             Projection baseProjection,
                             MapRange range,
                             boolean visible,
                             boolean useSpatialIndex,
                             int layerPlacement) {
        super(coreApi, propertyId, buildingId, floorId);
        assetPackage = assetHelper.assetPackage;
        handlerThread = new HandlerThread("populateData");
        handlerThread.start();
        synchronized (mMapLayerLock) {
            mMapView = mapView;

            try {
                projection = baseProjection;
                // A baseMapStyle of 2 selects darkstyle and every other value defaultstyle, the
                // same choice applyStyle makes.
                CompiledStyleSet styleSet = new CompiledStyleSet(assetPackage, MapParams.baseMapStyle != 2 ? "defaultstyle" : "darkstyle");
                decoder = new MBVectorTileDecoder(styleSet);
                dataSource = new GeoJSONVectorTileDataSource((int) Math.floor(range.getMin()), (int) Math.ceil(range.getMax()));

                tileLayer = new VectorTileLayer(dataSource, decoder);
                tileLayer.setLabelRenderOrder(VectorTileRenderOrder.VECTOR_TILE_RENDER_ORDER_LAST);
                tileLayer.setBuildingRenderOrder(VectorTileRenderOrder.VECTOR_TILE_RENDER_ORDER_LAYER);


                 if (useSpatialIndex)
                    tileLayer.setUpdatePriority(5);

                if(layerPlacement!=3) {

                    mapView.getLayers().add(tileLayer);
                }else{
                mapView.getLayers().insert(0, tileLayer);
                }
                tileLayer.setVisibleZoomRange(range);
                tileLayer.setVisible(visible);

                // The overridable hooks are called again now that decoder is set; both return
                // early while decoder is null.
                applyStyle(MapParams.baseMapStyle);
                applyMapPerspective(MapParams.mapPerspective);
            } catch (Exception ex) {
                ErrorHelper.getError(ex);
                throw ex;
            }
        }
    }

    /**
     * Compiles a fresh style set from the same asset package and swaps it into the decoder;
     * notifyDecoderChanged makes the layer redecode its tiles with it.
     */
    @Override
    protected void applyStyle(int style) {
        String styleToApply = style != 2 ? "defaultstyle" : "darkstyle";

        if (decoder != null) {
            CompiledStyleSet styleSet = new CompiledStyleSet(assetPackage, styleToApply);
            decoder.setCompiledStyleSet(styleSet);
            decoder.notifyDecoderChanged();
        }
    }

    /**
     * Only a perspective of exactly 30 writes "true" to the use_3d style parameter; every other
     * value writes "false".
     */
    @Override
    protected void applyMapPerspective(int perspective) {
        if (decoder != null) {
            boolean use3d = perspective == 30;
            if (decoder != null) {
                decoder.setStyleParameter("use_3d", String.valueOf(use3d));
                decoder.notifyDecoderChanged();
            }
        }

    }

    //Safe layer moving: to the TOP
    @Override
    public void moveLayerToTop() {
        synchronized (mMapLayerLock) {
        if ((mMapView != null) && (tileLayer != null) && (dataSource != null)) {
            // Zoom range and visibility are read before removal and set again after re-adding, so
            // the move leaves both unchanged.
            MapRange visibleZoomRange = tileLayer.getVisibleZoomRange();
            boolean visibleState = tileLayer.isVisible();
            // When remove returns false nothing is added, so a layer that is not on the map stays
            // off it.
            if (mMapView.getLayers().remove(tileLayer)) {
                mMapView.getLayers().add(tileLayer);
                tileLayer.setVisibleZoomRange(visibleZoomRange);
                tileLayer.setVisible(visibleState);
            }
        }
        }
    }

    /**
     * Queues the geometries for populateData on the worker thread and returns at once. A null or
     * empty library name drops the call. The method locks the instance monitor rather than
     * mMapLayerLock, so a caller holding mMapLayerLock (as refreshAllText does) does not wait for
     * the job, which takes that lock itself when it runs.
     */
    public synchronized void addAllGeometries(final String libraryName, final FeatureVector geometries) {
        if (libraryName != null && !libraryName.isEmpty()) {
            new Handler(handlerThread.getLooper()).post(() -> populateData(libraryName, geometries));
        }
    }

    /**
     * Runs on the worker thread. The binder and its data-source layer are created the first time a
     * library name is seen; if createLayer throws, the binder keeps layerId 0. Features are
     * appended to the binder, so each call republishes every feature the library has received so
     * far, not only the new batch.
     */
    private void populateData(final String libraryName, final FeatureVector geometries) {
        synchronized (mMapLayerLock) {
            // The language code is pushed on each populate so labels decode in the current
            // language.
            decoder.setStyleParameter("lang", coreApi.config().getLanguageCode());
            decoder.notifyDecoderChanged();

            LibraryBinder binder = libraryBinders.get(libraryName);
            if (binder == null) {
                binder = new LibraryBinder();
                libraryBinders.put(libraryName, binder);
                try {
                    binder.layerId = dataSource.createLayer(libraryName);
                } catch (Exception ex) {
                    ErrorHelper.getError(ex);
                }
            }

            for (int i = 0; i < geometries.size(); i++) {
                Feature feature = geometries.get(i);
                if (feature == null) {
                    continue;
                }

                // Every non-null feature is expected to carry ENTITY_ID; its long value is
                // narrowed to int before being recorded.
                int entityId = (int) feature.getProperties().getObjectElement("ENTITY_ID").getLong();
                entityIds.add(entityId);

                binder.features.add(feature);
            }

            try {
                dataSource.setLayerFeatureCollection(binder.layerId, projection, new FeatureCollection(binder.features));
            } catch (Exception ex) {
                ErrorHelper.getError(ex);
            }

            // The listener is replaced on every populate. It calls the outer callback first, then
            // reports the click handled if the feature's IS_SELECTABLE flag is true or the
            // callback returned true. Any exception, including one from reading the flag, yields
            // false even when the callback said true.
            tileLayer.setVectorTileEventListener(new VectorTileEventListener() {
                @Override
                public boolean onVectorTileClicked(VectorTileClickInfo clickInfo) {

                    boolean baseResult = false;
                    boolean isSelectable;
                    try {
                        if (clickedListener != null) {
                            baseResult = clickedListener.onVectorTileClicked(clickInfo);
                        }
                        com.carto.core.Variant isSelectableVal = clickInfo.getFeature().getProperties().getObjectElement("IS_SELECTABLE");
                        isSelectable = isSelectableVal.getBool();
                    } catch (Exception ex) {
                        ErrorHelper.getError(ex);
                        return false;
                    }

                    return isSelectable || baseResult;
                }
            });
        }
    }

    @Override
    void setClickEventListener(VectorElementEventListener eventListener, ICalvitiaVectorTileClicked clickedListener) {
        synchronized (mMapLayerLock) {
            if (tileLayer != null) {
                this.clickedListener = clickedListener;
            }
        }
    }

    @Override
    public void clear() {
        synchronized (mMapLayerLock) {
            // The id sets are reset here and the hidden regexes rewritten to match. Selection and
            // highlight groups are left as they are.
            if (entityIds != null) {
                entityIds.clear();
                hiddenIds.clear();
                hiddenTextIds.clear();
                applyHiddenRegex();
                applyHiddenTextRegex();
            }

            // With the binders gone, the next populate creates fresh data-source layers for each
            // library name.
            libraryBinders.clear();

            if (dataSource == null) {
                return;
            }

            int i = 0;

            // Delete layers until the data source reports there are no more
            try {
                // Tries ids 0 to 99 in turn; the first id that throws ends the loop and its
                // exception is swallowed.
                for (; i < 100; i++) {
                    dataSource.deleteLayer(i);
                }
            } catch (Exception ignored) {
            }
        }
    }

    @Override
    public void removeFromMap() {
        synchronized (mMapLayerLock) {
            try {
                clear();
            } catch (Exception ignored) {
            }

        }
    }

    @Override
    public Boolean isNull() {
        synchronized (mMapLayerLock) {
            return (dataSource == null || tileLayer == null);
        }
    }

    @Override
    public void setVisible(boolean visible) {
        synchronized (mMapLayerLock) {
            if (isNull()) {
                return;
            }

            tileLayer.setVisible(visible);
        }
    }

    @Override
    public float getOpacity() {
        synchronized (mMapLayerLock) {
            float opacity = 0f;
            opacity = (tileLayer != null) ? tileLayer.getOpacity() : opacity;
            return opacity;
        }
    }

    @Override
    public void setOpacity(float opacity) {
        synchronized (mMapLayerLock) {
                if (tileLayer == null) {
                    return;
                }

                // The native call is skipped when the opacity is unchanged.
                if (tileLayer.getOpacity() != opacity) {
                    tileLayer.setOpacity(opacity);
                }
            }
    }

    @Override
    public boolean handleEntitySelection(Entity entity, boolean isSelected) {
        synchronized (mMapLayerLock) {
            boolean updated = false;

            selectedIds.clear();

            if (entityIds.contains(entity.getEntityId())) {
                int id = isSelected ? entity.getEntityId() : -1;

                if (id > 0) {
                    selectedIds.add(id);
                }

                updated = true;
            }

            StringBuilder sb = new StringBuilder();

            Iterator<Integer> idsIterator = selectedIds.iterator();
            while (idsIterator.hasNext()) {
                Integer entityId = idsIterator.next();
                sb.append("(^").append(entityId).append("$)");
                if (idsIterator.hasNext()) {
                    sb.append("|");
                }
            }

            String regex = sb.toString();

            synchronized (mMapLayerLock) {
                decoder.setStyleParameter("selected_entity_id_regex", regex);
                decoder.notifyDecoderChanged();
            }

            return updated;
        }
    }

    @Override
    public void refreshAllText() {
        // Pushes the current language code to the decoder, then rebuilds label features per
        // library name through CartoCssMapBuilder.populateText.
        synchronized (mMapLayerLock) {
            String langCode = coreApi.config().getLanguageCode();
            decoder.setStyleParameter("lang", langCode);
            decoder.notifyDecoderChanged();

            Map<String, FeatureVector> textFeatures = new HashMap<>();
            FeatureVector geometries = null;

            // Text features are rebuilt for every known entity and re-queued through
            // addAllGeometries, after the old labels are dropped from their binders. Ids with no
            // entity are skipped.
            for (int entityId : entityIds) {
                Entity entity = getEntity(entityId);
                if (entity != null) {
                    CartoCssMapBuilder.populateText(coreApi, entity, textFeatures);
                }
            }

            for (Map.Entry<String, FeatureVector> entry : textFeatures.entrySet()) {
                String libraryName = entry.getKey();
                geometries = entry.getValue();
                if (geometries != null) {
                    LibraryBinder binder = libraryBinders.get(libraryName);
                    if (binder != null) {
                        // clear empties the binder's whole feature list now, under the lock, while
                        // the queued job adds the new features later; until that job runs, the
                        // data source still holds the library's previous collection.
                        binder.features.clear();
                    }
                    addAllGeometries(libraryName, geometries);
                }
            }
        }
    }

    @Override
    public void setEntityVisibility(List<Integer> ids, boolean visible) {
        synchronized (mMapLayerLock) {
            boolean updated = false;

            for (Integer id : ids) {
                if (!entityIds.contains(id)) {
                    continue;
                }

                if (visible) {
                    updated |= hiddenIds.remove(id) | hiddenTextIds.remove(id);
                } else {
                    updated |= hiddenIds.add(id) | hiddenTextIds.add(id);
                }
            }

            if (!updated) {
                return;
            }

            applyHiddenRegex();
            applyHiddenTextRegex();
        }
    }

    @Override
    public void setEntityVisibility(int entityId, boolean visible) {
        synchronized (mMapLayerLock) {
            if (!entityIds.contains(entityId)) {
                return;
            }

            boolean updated = false;

            if (visible) {
                updated = hiddenIds.remove(entityId);
            } else {
                updated = hiddenIds.add(entityId);
            }

            if (visible) {
                updated = hiddenTextIds.remove(entityId) || updated;
            } else {
                updated = hiddenTextIds.add(entityId) || updated;
            }

            if (!updated) {
                return;
            }

            applyHiddenRegex();
            applyHiddenTextRegex();
        }
    }

    @Override
    public void setEntityTextVisibility(int entityId, boolean visible) {
        synchronized (mMapLayerLock) {
            if (!entityIds.contains(entityId))
                return;

            boolean updated;

            if (visible) {
                updated = hiddenTextIds.remove(entityId);
            } else {
                updated = hiddenTextIds.add(entityId);
            }

            if (updated)
                applyHiddenTextRegex();
        }
    }

    /**
     * Adds the entity to the group for this color, creating the group on first use, then rewrites
     * every highlight slot. An entity can sit in several color groups at once.
     */
    public void highlightEntity(Entity entity, String color) {
        HashSet<Integer> highlightGroup = highlightGroups.get(color);
        if (highlightGroup == null) {
            highlightGroup = new HashSet<>();
            highlightGroups.put(color, highlightGroup);
        }

        highlightGroup.add(entity.getEntityId());
        applyHighlights();
    }

    public void removeAllEntityHighlights() {
        // The decoder is rewritten only if there were groups to drop.
        boolean needUpdate = !highlightGroups.isEmpty();
        highlightGroups.clear();
        if (needUpdate) {
            applyHighlights();
        }
    }

    public void removeEntityHighlightsByColor(String color) {
        // Nothing is rewritten when no group had this color.
        HashSet<Integer> highlightedIds = highlightGroups.remove(color);
        if (highlightedIds != null) {
            applyHighlights();
        }
    }

    public void removeEntitiesHighlight(List<Entity> entities) {
        boolean wasRemoved = false;

        // Removes each listed entity from every color group. applyHighlights runs before empty
        // groups are dropped, so in that pass an emptied group still takes a slot, writing its
        // color with an empty id pattern.
        for (Map.Entry<String, HashSet<Integer>> entry : highlightGroups.entrySet()) {
            HashSet<Integer> highlightedIds = entry.getValue();
            for (Entity entity : entities) {
                wasRemoved |= highlightedIds.remove(entity.getEntityId());
            }
        }

        if (wasRemoved) {
            applyHighlights();
        }

        removeEmptyHighlightGroups();
    }

    /**
     * Removing entries while iterating works because ConcurrentHashMap iterators are weakly
     * consistent and do not throw ConcurrentModificationException.
     */
    private void removeEmptyHighlightGroups() {
        for (Map.Entry<String, HashSet<Integer>> entry : highlightGroups.entrySet()) {
            HashSet<Integer> highlightedIds = entry.getValue();
            if (highlightedIds.isEmpty()) {
                String color = entry.getKey();
                highlightGroups.remove(color);
            }
        }
    }

    /**
     * Single-entity form of removeEntitiesHighlight, with the same order: apply first, then drop
     * empty groups.
     */
    public void removeEntityHighlight(Entity entity) {
        boolean wasRemoved = false;

        for (Map.Entry<String, HashSet<Integer>> entry : highlightGroups.entrySet()) {
            HashSet<Integer> highlightedIds = entry.getValue();
            wasRemoved |= highlightedIds.remove(entity.getEntityId());
        }

        if (wasRemoved) {
            applyHighlights();
        }

        removeEmptyHighlightGroups();
    }

    /**
     * Joins the hidden ids into anchored alternatives: {1, 12} becomes (^1$)|(^12$), so id 1
     * cannot match inside 12. An empty set writes an empty string.
     */
    private void applyHiddenRegex() {
        StringBuilder sb = new StringBuilder();

        Iterator<Integer> hiddenIdsIterator = hiddenIds.iterator();
        while (hiddenIdsIterator.hasNext()) {
            Integer entityId = hiddenIdsIterator.next();
            sb.append("(^").append(entityId).append("$)");
            if (hiddenIdsIterator.hasNext()) {
                sb.append("|");
            }
        }

        String regex = sb.toString();

        synchronized (mMapLayerLock) {
            decoder.setStyleParameter("hidden_id_regex", regex);
            decoder.notifyDecoderChanged();
        }
    }

    /**
     * Same encoding as applyHiddenRegex, built from hiddenTextIds and written to
     * hidden_text_id_regex.
     */
    private void applyHiddenTextRegex() {
        StringBuilder sb = new StringBuilder();

        Iterator<Integer> hiddenIdsIterator = hiddenTextIds.iterator();
        while (hiddenIdsIterator.hasNext()) {
            Integer entityId = hiddenIdsIterator.next();
            sb.append("(^").append(entityId).append("$)");
            if (hiddenIdsIterator.hasNext())
                sb.append("|");
        }

        String regex = sb.toString();

        synchronized (mMapLayerLock) {
            decoder.setStyleParameter("hidden_text_id_regex", regex);
            decoder.notifyDecoderChanged();
        }
    }

    /**
     * Each color group takes the next slot index i, writing its color to HIGHLIGHT_COLORS[i] and
     * its id pattern to HIGHLIGHT_ENTITY_IDS[i]; groups beyond the shorter array get no slot.
     * Slots follow the map's iteration order, so a group's slot can change between calls. Example:
     * a single group c1 holding {3, 7} writes c1 and (^3$)|(^7$), in set order, to slot 0.
     */
    private void applyHighlights() {
        // With no groups left, every slot in both arrays is blanked so earlier highlights stop
        // matching. The non-empty path writes the slots of its groups and blanks the others.
        if (highlightGroups.isEmpty()) {
            synchronized (mMapLayerLock) {
                for (int i = 0; i < StringHelper.MetaDataElements.HIGHLIGHT_COLORS.length; i++) {
                    String colorParameterName = StringHelper.MetaDataElements.HIGHLIGHT_COLORS[i];
                    decoder.setStyleParameter(colorParameterName, "");
                }

                for (int i = 0; i < StringHelper.MetaDataElements.HIGHLIGHT_ENTITY_IDS.length; i++) {
                    String entityIdsParameterName = StringHelper.MetaDataElements.HIGHLIGHT_ENTITY_IDS[i];
                    decoder.setStyleParameter(entityIdsParameterName, "");
                }

                decoder.notifyDecoderChanged();
            }

            return;
        }

        // Set only when at least one group was written; if every write threw, the unused slots are
        // still blanked but notifyDecoderChanged is skipped.
        boolean updated = false;

        int wrIdx = 0;

        for (Map.Entry<String, HashSet<Integer>> entry : highlightGroups.entrySet()) {
            if (wrIdx >= StringHelper.MetaDataElements.HIGHLIGHT_COLORS.length || wrIdx >= StringHelper.MetaDataElements.HIGHLIGHT_ENTITY_IDS.length) {
                break;
            }

            String color = entry.getKey();
            HashSet<Integer> highlightedEntityIds = entry.getValue();

            StringBuilder sb = new StringBuilder();

            Iterator<Integer> idsIterator = highlightedEntityIds.iterator();
            while (idsIterator.hasNext()) {
                Integer entityId = idsIterator.next();
                sb.append("(^").append(entityId).append("$)");
                if (idsIterator.hasNext()) {
                    sb.append("|");
                }
            }

            try {
                String regex = sb.toString();

                String colorPropertyName = StringHelper.MetaDataElements.HIGHLIGHT_COLORS[wrIdx];
                String idsPropertyName = StringHelper.MetaDataElements.HIGHLIGHT_ENTITY_IDS[wrIdx];

                synchronized (mMapLayerLock) {
                    decoder.setStyleParameter(colorPropertyName, color);
                    decoder.setStyleParameter(idsPropertyName, regex);
                }

                updated = true;
            } catch (Exception ex) {
                ErrorHelper.getError(ex);
            }

            wrIdx++;
        }

        // Slots no longer in use (a group removed from the last one) stop matching too.
        for (; wrIdx < StringHelper.MetaDataElements.HIGHLIGHT_COLORS.length && wrIdx < StringHelper.MetaDataElements.HIGHLIGHT_ENTITY_IDS.length; wrIdx++) {
            synchronized (mMapLayerLock) {
                decoder.setStyleParameter(StringHelper.MetaDataElements.HIGHLIGHT_COLORS[wrIdx], "");
                decoder.setStyleParameter(StringHelper.MetaDataElements.HIGHLIGHT_ENTITY_IDS[wrIdx], "");
            }
        }

        if (!updated) {
            return;
        }

        synchronized (mMapLayerLock) {
            decoder.notifyDecoderChanged();
        }
    }

    /**
     * The worker is stopped first so no populate job can touch the decoder or data source after
     * they are deleted below. An interrupt while joining restores the thread's interrupt flag and
     * teardown continues.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // quit drops populate jobs that have been posted but not yet run, and join waits for
        // a job that is running.
        if (handlerThread != null && handlerThread.isAlive()) {
            handlerThread.quit();
            try {
                handlerThread.join();
            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
            }
        }

        if (entityIds != null) {
            entityIds.clear();
        }

        // Native handles are released only after the worker has stopped.
        if (decoder != null) {
            decoder.delete();
        }

        if (dataSource != null) {
            dataSource.delete();
        }

        if (tileLayer != null) {
            tileLayer.delete();
        }

        // Each binder's feature vector is emptied and nulled before the binder map itself is
        // cleared.
        for (LibraryBinder binder : libraryBinders.values()) {
            if (binder.features != null) {
                binder.features.clear();
                binder.features = null;
            }
        }

        libraryBinders.clear();

        if (assetPackage != null) {
            assetPackage.delete();
        }

        hiddenIds.clear();
        hiddenTextIds.clear();
        selectedIds.clear();
        highlightGroups.clear();
    }

    /**
     * layerId is the data-source layer returned by createLayer, or 0 if that call failed; features
     * accumulates every feature received for the library, and refreshAllText empties it before
     * re-queuing labels.
     */
    final static class LibraryBinder {
        public int layerId;
        public FeatureVector features = new FeatureVector();
    }

    /**
     * Collects ids and options for the private constructor. Ids default to -1, spatial indexing to
     * on, and placement to 0, which appends the layer. The map view and base projection are
     * fetched from the provider only when build runs.
     */
    public static class Builder {
        private final CoreApi coreApi;
        private final MapViewAndBaseProjectionProvider mapViewProvider;
        private final ZippedAssetPackageHelper.AssetPackageHolder assetHelper;
        private final MapRange range;
        private int propertyId = -1;
        private int buildingId = -1;
        private int floorId = -1;
        private boolean useSpatialIndex = true;
        private int layerPlacement;
        private String layerName;

        public Builder(final CoreApi coreApi,
                       final MapViewAndBaseProjectionProvider mapViewProvider,
                       final ZippedAssetPackageHelper.AssetPackageHolder assetHelper, final MapRange range) {
            this.coreApi = coreApi;
            this.mapViewProvider = mapViewProvider;
            this.assetHelper = assetHelper;
            this.range = range;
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

        public Builder useSpatialIndex(boolean useSpatialIndex) {
            this.useSpatialIndex = useSpatialIndex;
            return this;
        }

        public Builder setLayerPlacement(int layerPlacement) {
            this.layerPlacement = layerPlacement;
            return this;
        }

        public Builder setLayerName(String layerName) {
            this.layerName = layerName;
            return this;
        }

        /**
         * The layer name is applied after construction, so the layer is already on the map when it
         * is named.
         */
        public CartoCssMapLayer build(boolean visible) {
            CartoCssMapLayer layer =  new CartoCssMapLayer(coreApi,
                    propertyId,
                    buildingId,
                    floorId,
                    assetHelper,
                    mapViewProvider.getMapView(),
                    mapViewProvider.getBaseProjection(),
                    range,
                    visible,
                    useSpatialIndex, layerPlacement);
            layer.setLayerName(layerName);
            return layer;
        }
    }
}
