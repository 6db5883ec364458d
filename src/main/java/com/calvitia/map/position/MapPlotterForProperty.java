/*
 * Plots a property's cached map data onto its map layers in the background, retrying until the
 * data and layers are ready. plot starts one HandlerThread per property and posts a MapPlotterTask
 * whose runnable calls plotProperty. Each attempt reports through onPlotResult, which re-posts the
 * same runnable after delayMs, gives up once maxTries is exceeded, or on success notifies the
 * task's listeners and stops the thread. plottedIds and tasks are shared between callers and the
 * plotter threads, so a property is plotted once and concurrent plot calls for it join one task.
 * Icons are fetched on a short-lived thread and added to per-building icon layers when Glide
 * returns each bitmap.
 */
package com.calvitia.map.position;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.SparseArray;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.carto.geometry.FeatureVector;
import com.carto.layers.VectorElementEventListener;
import com.carto.styles.BillboardOrientation;
import com.carto.styles.BillboardScaling;
import com.carto.styles.MarkerStyle;
import com.carto.vectorelements.Marker;
import com.carto.vectorelements.VectorElementVector;
import com.calvitia.corepositioning.cppObjects.swig.Common;
import com.calvitia.corepositioning.cppObjects.swig.Position;
import com.calvitia.map.CalvitiaMapApi;
import com.calvitia.map.events.ICalvitiaVectorTileClicked;
import com.calvitia.map.map_overlay.MapOverlayItems;
import com.calvitia.map.models.interfaces.MapDataSelection;
import com.calvitia.map.models.layers.CartoCssMapLayer;
import com.calvitia.map.models.layers.EntityVectorElements;
import com.calvitia.map.models.layers.MapLayer;
import com.calvitia.map.models.layers.PropertyLayers;
import com.calvitia.map.models.layers.VectorElementMapLayer;
import com.calvitia.map.models.plotting.IconDetails;
import com.calvitia.map.utils.CartoCssMapBuilder;
import com.calvitia.map.utils.PlotHelper;
import com.calvitia.map.utils.VectorElementMapBuilder;
import com.calvitia.map.views.MainMapFragment;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.coreObjects.Entity;
import com.calvitia.positioning.coreObjects.MapPoint;
import com.calvitia.positioning.coreObjects.MapPolygon;
import com.calvitia.positioning.coreObjects.MapPolyline;
import com.calvitia.positioning.coreObjects.PropertyData;
import com.calvitia.positioning.coreObjects.PropertyInfo;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class MapPlotterForProperty {

    /**
     * Used as a set, with the value always true. Membership means the property finished a plot,
     * and it makes plot report success at once without redoing work. Ids leave it only through
     * removePlottedProperty or onDestroy.
     */
    private final ConcurrentHashMap<Integer, Boolean> plottedIds;
    private final CoreApi coreApi;
    private final Context context;
    private final MainMapFragment fragment;
    private final CalvitiaMapApi mapApi;
    private VectorElementEventListener vectorElementListener = null;
    private ICalvitiaVectorTileClicked tileClickedListener = null;
    /**
     * Retry limit. numTries rises on every failed attempt and the task gives up once it exceeds
     * 12, so one property gets at most 13 attempts.
     */
    private final int maxTries = 12;
    /**
     * Delay in milliseconds before the first attempt, between retries, and before listeners hear
     * of a success.
     */
    private final int delayMs = 250;

    /**
     * The in-flight plot per property id. An entry lives from plot until notifyPlotted or
     * notifyFailed removes it, and it lets a second plot call attach its listener instead of
     * starting another thread.
     */
    private final ConcurrentHashMap<Integer, MapPlotterTask> tasks;

    public MapPlotterForProperty(MainMapFragment fragment, Context context, CalvitiaMapApi mapApi){
        this.plottedIds = new ConcurrentHashMap<>();
        this.tasks = new ConcurrentHashMap<>();
        this.context = context;
        this.fragment = fragment;
        this.mapApi = mapApi;
        this.coreApi = mapApi.getCoreApi();
    }

    /**
     * True only when both a context, which Glide needs in loadIcons, and a fragment were given.
     */
    public boolean hasSetup(){
        return (context != null && fragment != null);
    }

    /**
     * Read only when plotProperty first creates a property's layer, so assigning a new listener
     * later does not reach layers already created.
     */
    public final void setVectorElementListener(VectorElementEventListener listener){
        vectorElementListener = listener;
    }

    public final void setVectorTileClickedListener(ICalvitiaVectorTileClicked listener){
        tileClickedListener = listener;
    }

    /**
     * Forgets plotted and pending properties without touching layers or threads. An attempt that
     * runs afterwards finds no task, so it is not retried, and its thread's looper is quit after
     * its result.
     */
    public void onDestroy(){
        plottedIds.clear();
        tasks.clear();
    }

    public boolean isPropertyPlotted(int propertyId) {
        return plottedIds.containsKey(propertyId);
    }

    /**
     * Runs on the property's plotter thread as one attempt. Every exit goes through onDone, which
     * passes the MapPlotterTask looked up at the start (null if it was already removed) to
     * onPlotResult. It returns false while cached data or the property layer is missing, so the
     * attempt is retried, and it picks the plotting path by the entity layer's class.
     */
    private void plotProperty(int propertyId, Handler handler){

        MapPlotterTask plotterTask = tasks.get(propertyId);
        Consumer<Boolean> onDone = plotted -> onPlotResult(propertyId, plotterTask,handler, plotted);

        PropertyData propertyData = coreApi.propertyManager().getCached(propertyId);

        boolean layerInitialized = false;

        // The layer is created only once cached data with property info exists. The getter is
        // asked again afterwards rather than assuming that initPropertyLayer produced a layer.
        if (propertyData != null && propertyData.getPropertyInfo() != null) {
            if (mapApi.getPropertyLayer(propertyId) == null) {
                mapApi.initPropertyLayer(propertyId, vectorElementListener, tileClickedListener);
            }

            if (mapApi.getPropertyLayer(propertyId) != null) {
                layerInitialized = true;
            }
        }

        if(!layerInitialized) {
            onDone.accept(false);
            return;
        }

        // Another attempt may have finished this property meanwhile, so that counts as success.
        boolean plottedAlready = plottedIds.containsKey(propertyId);

        if (plottedAlready) {
            onDone.accept(true);
            return;
        }

        MapLayer entityLayer = null;
        PropertyLayers properties = mapApi.getPropertyLayer(propertyId);

        if (properties != null) {
            entityLayer = properties.getEntityLayer();
        }

        // Vector-element layers get entities, overlays and icons. CartoCSS layers get polygons,
        // polylines, points and icons. Any other layer type fails the attempt, which is then
        // retried.
        boolean isVe = entityLayer instanceof VectorElementMapLayer;

        if (isVe) {

            boolean success = true;

            PropertyLayers propertyLayer = mapApi.getPropertyLayer(propertyId);
            PropertyData property = coreApi.propertyManager().getCached(propertyId);

            Map<Integer, Entity> propertyEntities;

            // Missing layers, data or entities count as a failed attempt, so the task retries
            // until the property's entities are cached.
            if (propertyLayer != null && property != null && (propertyEntities = property.getPropertyEntities()) != null) {
                SparseArray<SparseArray<EntityVectorElements>> vectorElementsByBuilding = new SparseArray<>();
                Map<String, List<IconDetails>> iconLocations = new HashMap<>();

                for (Map.Entry<Integer, Entity> entry : propertyEntities.entrySet()) {
                    Entity entity = entry.getValue();
                    // Only entities with a floor id of zero or below are plotted here; entities on
                    // a positive floor are skipped.
                    if (entity.getFloorId() > 0) continue;
                    VectorElementMapBuilder.populateGeometry(coreApi, entity, vectorElementsByBuilding, iconLocations);
                }

                MapLayer mapLayer = propertyLayer.getEntityLayer();

                if (mapLayer instanceof VectorElementMapLayer) {
                    // Each group the builder produced is added to the entity layer in one call.
                    for (int i = 0; i < vectorElementsByBuilding.size(); i++) {
                        SparseArray<EntityVectorElements> elements = vectorElementsByBuilding.valueAt(i);
                        ((VectorElementMapLayer) mapLayer).addAllVectorElements(elements);
                        mapLayer.setVisible(true);
                    }
                }

                // Overlays arrive through a callback and replace the overlay layer's contents when
                // they come. The plot is marked done without waiting for them.
                mapApi.mapOverLayRepository().getPropertyMapOverlays(propertyId, mapOverlays -> {
                    updateOverlays(propertyId, mapOverlays);
                });

                fetchIcons(propertyId, iconLocations);

            } else {
                success = false;
            }

            // Marked before onDone so that any later attempt or plot call sees it. A failure
            // leaves the property unmarked for the retry.
            if (success) {
                plottedIds.put(propertyId, true);
            }

            onDone.accept(success);

        } else {

            boolean isCss = entityLayer instanceof CartoCssMapLayer;

            if (isCss) {

                // create the geometry

                CartoCssMapLayer layer = (CartoCssMapLayer) entityLayer;

                // finishPlot records the id in plottedIds and then reports through onDone.
                Consumer<Boolean> finish = plotted -> finishPlot(propertyId, onDone, plotted);
                PropertyLayers propertyLayers = mapApi.getPropertyLayer(propertyId);
                PropertyData data = coreApi.propertyManager().getCached(propertyId);
                PropertyInfo propertyInfo = (data != null) ? data.getPropertyInfo() : null;

                if (propertyLayers != null && data != null && propertyInfo != null) {

                    Map<Integer, MapPolygon> polygons = data.getPropertyPolygons();
                    Map<Integer, MapPolyline> polylines = data.getPropertyPolyines();
                    Map<Integer, MapPoint> mapPoints = data.getPropertyPoints();

                    Map<String, FeatureVector> geometries = new HashMap<>();
                    Map<String, List<IconDetails>> iconLocations = new HashMap<>();

                    // Polygons go first. Each add call gets its own geometries map, so it adds
                    // only its own kind of geometry to the layer. iconLocations is shared and
                    // collects icons for all three kinds before fetchIcons.
                    addPolygons(layer, polygons, geometries, iconLocations);

                    // Success is reported after polygons alone. onPlotResult posts the listener
                    // notification to this same thread's looper with a delay, so listeners are
                    // told only after the rest of this method has run.
                    finish.accept(true);

                    addPolylines(layer, polylines, new HashMap<>(), iconLocations);
                    addPoints(layer, mapPoints, new HashMap<>(), iconLocations);
                    fetchIcons(propertyId, iconLocations);

                    layer.setVisible(true);

                    // map overlays are not plotted for this layer type

                } else {
                    finish.accept(false);
                }
            } else {
                onDone.accept(false);
            }
        }
    }

    /**
     * Called on the plotter thread with the result of one attempt. On success it shows the layers
     * and, after delayMs, tells the listeners and quits the thread's looper. On failure it counts
     * a try: tries 1 to 12 re-post the same runnable after delayMs, while the 13th failure
     * (numTries 13 > 12) or a missing task ends with notifyFailed after 500 ms.
     */
    private void onPlotResult(int propertyId, MapPlotterTask plotterTask, Handler handler, Boolean aBoolean) {

        if (aBoolean) {

            PropertyLayers properties = mapApi.getPropertyLayer(propertyId);

            if (properties != null) {
                properties.setVisible(true);
            }

            // The no-argument Handler binds to the current thread's looper, which is the plotter
            // thread here. So the notification and the quit happen after this attempt has
            // returned.
            new Handler().postDelayed(() -> {
                notifyPlotted(plotterTask,propertyId);
                handler.getLooper().quitSafely();
            }, delayMs);

        } else {

            // A removed task has no counter to advance, so it is treated as out of tries.
            boolean exceeded = (plotterTask == null) ? true : false;

            if (plotterTask != null) {
                plotterTask.setNumTries(plotterTask.getNumTries() + 1);
                exceeded = plotterTask.getNumTries() > maxTries;
            }

            if (exceeded) {
                new Handler().postDelayed(() -> notifyFailed(plotterTask, propertyId, handler), 500);
            } else {
                if (plotterTask != null) {
                    handler.postDelayed(plotterTask.getTask(), delayMs);
                }
            }
        }
    }

    /**
     * Reports success to every non-null listener of the task and drops the task; the property
     * stays in plottedIds.
     */
    private void notifyPlotted(MapPlotterTask plotterTask, int propertyId) {

        if(plotterTask != null) {
            for (MapDataSelection.Listener listener : plotterTask.getListeners()) {
                if (listener != null) {
                    listener.onMapDataPlotted(Common.MapDataType.PROPERTY,propertyId, true);
                }
            }
        }

        tasks.remove(propertyId);
    }

    /**
     * Reports failure, cancels any queued retry of this task's runnable, drops the task and quits
     * the plotter thread's looper. The property stays unplotted, so a later plot call starts
     * again.
     */
    private void notifyFailed(MapPlotterTask plotterTask, int propertyId, Handler handler) {

        if(plotterTask != null) {
            for (MapDataSelection.Listener listener : plotterTask.getListeners()) {
                if (listener != null) {
                    listener.onMapDataPlotted(Common.MapDataType.PROPERTY, propertyId, false);
                }
            }

            handler.removeCallbacks(plotterTask.getTask());
        }

        tasks.remove(propertyId);
        handler.getLooper().quitSafely();
    }

    private void finishPlot(int propertyId, Consumer<Boolean> onDone, boolean plotted){

        if(plotted){
            plottedIds.put(propertyId, true);
        }

        onDone.accept(plotted);
    }

    /**
     * Collects every non-null polygon into geometries keyed by string, and its icons into
     * iconLocations. It then adds each key's feature vector to the layer in one call and skips
     * null vectors.
     */
    private void addPolygons(CartoCssMapLayer layer, Map<Integer, MapPolygon> polygons, Map<String, FeatureVector> geometries, Map<String, List<IconDetails>> iconLocations) {

        for (Map.Entry<Integer, MapPolygon> entry : polygons.entrySet()) {

            MapPolygon mapPolygon = entry.getValue();

            if (mapPolygon != null) {
                CartoCssMapBuilder.populatePolygon(coreApi, mapPolygon, geometries, iconLocations);
            }
        }

        for (String key : geometries.keySet()) {

            FeatureVector builder = geometries.get(key);

            if(builder != null) {
                layer.addAllGeometries(key, builder);
            }
        }
    }

    /**
     * Same two steps as addPolygons, for polylines.
     */
    private void addPolylines(CartoCssMapLayer layer, Map<Integer, MapPolyline> polylines, Map<String, FeatureVector> geometries, Map<String, List<IconDetails>> iconLocations) {
        for (Map.Entry<Integer, MapPolyline> entry : polylines.entrySet()) {

            MapPolyline mapPolyline = entry.getValue();

            if (mapPolyline != null) {
                CartoCssMapBuilder.populatePolyline(coreApi, mapPolyline,geometries, iconLocations);
            }
        }

        for (String key : geometries.keySet()) {
            FeatureVector builder = geometries.get(key);

            if(builder != null) {
                layer.addAllGeometries(key, builder);
            }
        }
    }

    /**
     * Same two steps as addPolygons, for points.
     */
    private void addPoints(CartoCssMapLayer layer, Map<Integer, MapPoint> mapPoints, Map<String, FeatureVector> geometries, Map<String, List<IconDetails>> iconLocations) {

        for (Map.Entry<Integer, MapPoint> entry : mapPoints.entrySet()) {

            MapPoint mapPoint = entry.getValue();

            if (mapPoint != null) {
                CartoCssMapBuilder.populatePoint(coreApi, mapPoint,geometries, iconLocations);
            }
        }

        for (String key : geometries.keySet()) {
            FeatureVector builder = geometries.get(key);

            if(builder != null) {
                layer.addAllGeometries(key, builder);
            }
        }
    }

    /**
     * Converts the overlays at the map's current zoom and replaces, rather than merges, the
     * overlay layer's contents. Nothing is done if the property has no layers.
     */
    private void updateOverlays(int propertyId , List mapOverlays){
        VectorElementVector vectors = MapOverlayItems.convert(mapOverlays, mapApi.getZoom());
        PropertyLayers pl = mapApi.getPropertyLayer(propertyId);
        if(pl != null){
            VectorElementMapLayer layer = pl.getOverlayLayer();
            layer.clear();
            layer.addAll(vectors);
            layer.notifyDataChanged();
        }
    }

    /**
     * quitSafely right after posting still lets the already-queued loadIcons message run before
     * the looper stops, so the thread ends once loading has been started.
     */
    private void fetchIcons(int propertyId, Map<String, List<IconDetails>> iconLocations){
        HandlerThread iconThread = new HandlerThread("iconFetchThread");
        iconThread.start();

        Handler iconHandler = new Handler(iconThread.getLooper());
        iconHandler.post(() -> loadIcons(iconLocations, propertyId));
        iconThread.quitSafely();
    }

    /**
     * For each icon URL, loads one bitmap with Glide and builds a marker for each of that URL's
     * locations from it.
     */
    private void loadIcons(Map<String, List<IconDetails>> iconLocations, int propertyId) {

        Set<String> keys = iconLocations.keySet();

        for(String iconUrl : keys) {
            List<IconDetails> locations = iconLocations.get(iconUrl);

            // Empty URLs and URLs without locations are skipped.
            if(iconUrl.isEmpty() || locations == null || locations.isEmpty()) continue;

            // The bitmap width is the widest requested width among the locations, falling back to
            // 100 if none is positive. For example, widths 0, 48 and 64 give 64, and widths that
            // are all 0 give 100.
            int width = -1;

            for(IconDetails details : locations){
                width = Math.max(width, details.getNumPixelsWidth());
            }

            width = width <= 0 ? 100 : width;

            final int fWidth = width;

            Glide.with(context)
                    .asBitmap()
                    .load(iconUrl)
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
                    .into(new CustomTarget<Bitmap>() {
                        @Override
                        public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {

                            // Height keeps the bitmap's aspect ratio at the chosen width. For
                            // example, width 64 for a 200x100 bitmap gives round(64 * 0.5) = 32.
                            int height = Math.round(fWidth * ((float) resource.getHeight() / resource.getWidth()));

                            SparseArray<SparseArray<EntityVectorElements>> iconVectors = new SparseArray<>();

                            // One MarkerStyle per size value. Its orientation comes from the first
                            // location of that size, so later locations of the same size reuse it
                            // whatever their rotation.
                            Map<Float, MarkerStyle> map = new HashMap<>();

                            for (IconDetails details : locations) {

                                MarkerStyle markerStyle = map.get(details.getSize());

                                if (markerStyle == null) {

                                    BillboardOrientation orientation;

                                    // Locations with a rotation lie flat on the ground and are
                                    // turned by it; others face the camera.
                                    orientation = (details.getRotation() != null) ? BillboardOrientation.BILLBOARD_ORIENTATION_GROUND : BillboardOrientation.BILLBOARD_ORIENTATION_FACE_CAMERA;

                                    markerStyle = PlotHelper.getMarkerStyleFromBitmap(
                                            resource,
                                            details.getSize(),
                                            BillboardScaling.BILLBOARD_SCALING_WORLD_SIZE,
                                            orientation, fWidth, height);

                                    map.put(details.getSize(),markerStyle);
                                }

                                int floorId = details.getLocation().getFloorId();

                                // Only locations with a floor id of zero or below get markers,
                                // matching the entity filter in plotProperty.
                                if (floorId <= 0) {

                                    int buildingId = details.getLocation().getBuildingId();

                                    SparseArray<EntityVectorElements> markers = iconVectors.get(buildingId);

                                    if (markers == null) {
                                        markers = new SparseArray<>();
                                        iconVectors.put(buildingId, markers);
                                    }

                                    Marker copyMarker = new Marker(PlotHelper.convert(details.getLocation()), markerStyle);

                                    Number rotation = details.getRotation();
                                    if (rotation != null) {
                                        copyMarker.setRotation(rotation.floatValue());
                                    }

                                    // Markers without a positive entity id are built but not
                                    // stored in any layer.
                                    if (details.getEntityId() > 0) {

                                        EntityVectorElements entityVectorElements = markers.get(details.getEntityId());

                                        if (entityVectorElements == null) {
                                            entityVectorElements = new EntityVectorElements(details.getEntityId());
                                            markers.put(details.getEntityId(), entityVectorElements);
                                        }

                                        // Map style 1 fills the light slot, 2 the dark slot, 3
                                        // none, and any other value or null the default slot.
                                        if (details.getMapStyle() != null) {
                                            if (details.getMapStyle().equals(1)) {
                                                entityVectorElements.setLightMarker(copyMarker);
                                            } else if (details.getMapStyle().equals(2)) {
                                                entityVectorElements.setDarkMarker(copyMarker);
                                            } else if (details.getMapStyle().equals(3)) {
                                                // map style 3 gets no marker
                                            } else {
                                                entityVectorElements.setDefaultMarker(copyMarker);
                                            }
                                        } else {
                                            entityVectorElements.setDefaultMarker(copyMarker);
                                        }
                                    }
                                }
                            }

                            // Layers are looked up when the bitmap arrives, and the markers are
                            // dropped if none exist by then. Each building's markers go into the
                            // icon layer for that building id.
                            PropertyLayers propLayers = mapApi.getPropertyLayer(propertyId);

                            if (propLayers != null) {
                                for (int i = 0; i < iconVectors.size(); i++) {

                                    int key = iconVectors.keyAt(i);
                                    SparseArray<EntityVectorElements> elements = iconVectors.valueAt(i);

                                    if(elements != null && elements.size() != 0) {
                                        VectorElementMapLayer layer = propLayers.getIconLayer(key);
                                        layer.addAllVectorElements(elements);
                                    }
                                }
                            }

                        }

                        @Override public void onLoadCleared(Drawable placeholder) { }
                    });
        }
    }

    /**
     * Requests a plot with no listener for every non-null id. Ids already plotted or pending
     * return at once inside plot.
     */
    public synchronized void updateMapToNewPropertySet(Set<Integer> currentVisibleProperties) {

        if(currentVisibleProperties.isEmpty()){
            return;
        }

        for(Integer propertyId : currentVisibleProperties){
            if(propertyId != null){
                plot(propertyId, null);
            }
        }
    }

    /**
     * Entry point for plotting one property. Ids already plotted, and negative ids, are reported
     * to the listener as success at once without plotting, while an id with a task in flight gets
     * the listener added to that task. Otherwise a new thread and task are created and the first
     * attempt runs after delayMs. Zero passes these checks and is attempted like any other id.
     */
    public synchronized void plot(int propertyId, MapDataSelection.Listener listener){

        if(plottedIds.containsKey(propertyId)){
            if(listener != null)
                listener.onMapDataPlotted(Common.MapDataType.PROPERTY,propertyId, true);
            return;
        }

        MapPlotterTask existing = tasks.get(propertyId);

        if(existing != null) {
            existing.addListener(listener);
            return;
        }

        if(propertyId < 0 ){
            if(listener != null)
                listener.onMapDataPlotted(Common.MapDataType.PROPERTY,propertyId, true);
            return;
        }

        HandlerThread thread = new HandlerThread("p_plotter");
        thread.start();
        Handler initHandler = new Handler(thread.getLooper());

        MapPlotterTask plotterTask = tasks.get(propertyId);

        if(plotterTask == null) {
            // The runnable holds this thread's handler, so retries re-post on the same thread.
            plotterTask = new MapPlotterTask(() -> plotProperty(propertyId,initHandler));
            plotterTask.addListener(listener);
            tasks.put(propertyId, plotterTask);
        }

        if(plotterTask != null) {
            initHandler.postDelayed(plotterTask.getTask(), delayMs);
        }
    }

    /**
     * Forgets the property so that a later plot redraws it, and clears its layers if they exist.
     * Any in-flight task is left running.
     */
    public void removePlottedProperty(int propertyId){

        plottedIds.remove(propertyId);

        PropertyLayers propertyLayers = mapApi.getPropertyLayer(propertyId);

        if(propertyLayers == null){
            return;
        }

        propertyLayers.clear();
    }

    /**
     * Ignores null positions and property ids of zero or below. For a plotted property the
     * position is passed to its layers. Otherwise the property is plotted, and when the result
     * arrives, success or failure, the camera centers on the current location if no property is
     * selected (-1) or the selected one is this position's property.
     */
    public synchronized void onPositionChanged(final Position position) {

        if(position == null) {
            return;
        }

        int propertyId = position.getPropertyId();

        if (propertyId > 0) {
            if (plottedIds.containsKey(propertyId)) {

                PropertyLayers p = mapApi.getPropertyLayer(propertyId);

                if(p != null) {
                    p.onPositionChanged(position);
                }
            } else {
                plot(position.getPropertyId(), new MapDataSelection.Listener() {
                    @Override
                    public void onMapDataPlotted(Common.MapDataType mapDataType, int id, boolean isSuccessful) {

                        int selectedPropertyId = mapApi.getSelectedLocation().getPropertyId();

                        if(selectedPropertyId == -1 || selectedPropertyId == position.getPropertyId()){
                            mapApi.centerCurrentLocation();
                        }
                    }

                    @Override
                    public void onMapDataCached(Common.MapDataType type, int id, boolean isSuccessful) { }
                });
            }
        }
    }
}
