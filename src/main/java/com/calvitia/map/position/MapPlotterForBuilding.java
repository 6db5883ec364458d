/*
 * Draws indoor building maps and keeps track of which buildings are already drawn. A building is
 * plotted once: a delayed task on one shared background thread checks that its cached data and map
 * layers exist, and retries every 250 ms until it can load them or gives up. Loading adds
 * polygons, polylines and points to each floor's entity layer. Icons are then fetched by URL on a
 * thread used only for that, and added to each floor's icon layer as markers. Later calls for a
 * drawn building only show its floor, and position updates plot the user's building and can
 * recenter the camera.
 */
package com.calvitia.map.position;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.SparseArray;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;
import com.carto.geometry.FeatureVector;
import com.carto.layers.VectorElementEventListener;
import com.carto.styles.BillboardOrientation;
import com.carto.styles.BillboardScaling;
import com.carto.styles.MarkerStyle;
import com.carto.vectorelements.Marker;
import com.calvitia.corepositioning.cppObjects.swig.Common;
import com.calvitia.corepositioning.cppObjects.swig.Position;
import com.calvitia.map.CalvitiaMapApi;
import com.calvitia.map.events.ICalvitiaVectorTileClicked;
import com.calvitia.map.models.interfaces.MapDataSelection;
import com.calvitia.map.models.layers.BuildingLayers;
import com.calvitia.map.models.layers.CartoCssMapLayer;
import com.calvitia.map.models.layers.EntityVectorElements;
import com.calvitia.map.models.layers.FloorLayer;
import com.calvitia.map.models.layers.VectorElementMapLayer;
import com.calvitia.map.models.plotting.IconDetails;
import com.calvitia.map.utils.CartoCssMapBuilder;
import com.calvitia.map.utils.MapHelper;
import com.calvitia.map.utils.PlotHelper;
import com.calvitia.map.views.MainMapFragment;
import com.calvitia.map.views.CalvitiaMapView;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.core.utils.Logger;
import com.calvitia.positioning.coreObjects.BuildingData;
import com.calvitia.positioning.coreObjects.BuildingInfo;
import com.calvitia.positioning.coreObjects.FloorInfo;
import com.calvitia.positioning.coreObjects.MapPoint;
import com.calvitia.positioning.coreObjects.MapPolygon;
import com.calvitia.positioning.coreObjects.MapPolyline;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class MapPlotterForBuilding {
    private final Context context;
    private final MainMapFragment mainMapFragment;
    private final CalvitiaMapApi mapApi;
    private final CoreApi coreApi;
    private VectorElementEventListener vectorElementListener = null;
    private ICalvitiaVectorTileClicked vectorTileClickedListener = null;
    /**
     * Used as a set of building ids whose geometry has been loaded; the values are always true. An
     * id enters only after a successful load and leaves on delete or destroy.
     */
    private final ConcurrentHashMap<Integer, Boolean> plottedBuildings = new ConcurrentHashMap<>();
    /**
     * Holds at most one task per building id from its first request until it completes or fails.
     * Listeners from repeated requests are gathered here.
     */
    private final ConcurrentHashMap<Integer, MapPlotterTask> pendingTasks = new ConcurrentHashMap<>();
    private HandlerThread plotterThread = null;
    private Handler plotterHandler = null;
    /**
     * Failure is reported once the retry count, after being incremented, is greater than this.
     */
    private final int maxTries = 12;
    /**
     * Delay in ms before each load attempt, each retry and the success callback.
     */
    private final int plotDelayMs = 250;

    /**
     * Setup moves the camera to the last known position, if there is one, at zoom 17 with default
     * tilt and no rotation. A null fragment or map view leaves the camera alone, but the APIs are
     * still stored.
     */
    public MapPlotterForBuilding(MainMapFragment mainMapFragment, Context context, CalvitiaMapApi mapApi) {
        this.context = context;
        this.mainMapFragment = mainMapFragment;
        this.mapApi = mapApi;
        this.coreApi = mapApi.getCoreApi();

        if (mainMapFragment == null) {
            Logger.wtf("setupBuildingFocusPosition: ERROR: main map fragment is not initialized.");
            return;
        }
        Position lastKnownPosition = this.coreApi.locationManager().getLastKnownPosition();

        CalvitiaMapView mapView = mainMapFragment.getMapView();
        if (mapView == null) {
            Logger.wtf("setupBuildingFocusPosition: ERROR: map view is not initialized.");
            return;
        }

        if (lastKnownPosition != null) {
            mapView.setFocusPos(PlotHelper.convert(lastKnownPosition), 1f);
        }
        mapView.setZoom(17f, 1f);
        mapView.setTilt(MapHelper.Tilts.getDefault(), 0.f);
        mapView.setMapRotation(0.f, 1.f);
    }

    /**
     * Only checks that the context and fragment given to the constructor were not null.
     */
    public boolean hasSetup() {
        return context != null && mainMapFragment != null;
    }

    public final void setVectorElementListener(VectorElementEventListener listener) {
        vectorElementListener = listener;
    }

    public final void setVectorTileClickedListener(ICalvitiaVectorTileClicked listener) {
        vectorTileClickedListener = listener;
    }

    public boolean isBuildingPlotted(int buildingId) {
        return plottedBuildings.containsKey(buildingId);
    }

    /**
     * Queues a load for one building on the shared plotter thread. A negative id is reported to
     * the listener as plotted right away, and nothing is drawn.
     */
    private void plotBuilding(final int buildingId, final MapDataSelection.Listener listener) {
        Logger.vStacktrace("drawBuilding: Stack trace " + buildingId);

        if (buildingId < 0) {
            if (listener != null) {
                listener.onMapDataPlotted(Common.MapDataType.BUILDING, buildingId, true);
            }
            return;
        }

        // All calls share one HandlerThread, and loading and retries run on it.
        if (plotterThread == null) {
            plotterThread = new HandlerThread("b_plotter");
            plotterThread.start();
            plotterHandler = new Handler(plotterThread.getLooper());
        }
        Handler handler = plotterHandler;

        MapPlotterTask task = pendingTasks.get(buildingId);
        // A listener passed while a task for this id is already pending joins that task, which is
        // posted again.
        if (task == null) {
            task = new MapPlotterTask(() -> loadAndPlot(buildingId, handler));
            if (!pendingTasks.containsKey(buildingId)) {
                pendingTasks.put(buildingId, task);
            }
        }
        task.addListener(listener);

        // Each call posts the task's runnable again, so a second request for a pending id makes an
        // extra load attempt 250 ms later.
        handler.postDelayed(task.getTask(), plotDelayMs);
    }

    /**
     * Runs on the plotter thread. The task is looked up again here so that retries and results go
     * to the entry that now holds the listeners.
     */
    private void loadAndPlot(final int buildingId, final Handler handler) {
        MapPlotterTask task = pendingTasks.get(buildingId);
        ensureBuildingLoaded(buildingId, (loaded) -> onLoadResult(task, buildingId, handler, loaded));
    }

    /**
     * Gets the outcome of one load attempt and decides what comes next: success, another try or
     * failure.
     */
    private void onLoadResult(MapPlotterTask task, final int buildingId, final Handler handler, Boolean loaded) {
        if (loaded) {
            // Success is delivered on the main thread 250 ms later, so listeners for a success run
            // there.
            new Handler(Looper.getMainLooper()).postDelayed(() -> completeTask(task, buildingId), plotDelayMs);
        } else {
            // Retry until the task has been attempted too many times, then report failure
            boolean finished = task == null;
            if (task != null) {
                task.setNumTries(task.getNumTries() + 1);
                finished = task.getNumTries() > maxTries;
            }
            if (finished) {
                // The handler is built on the current looper, which is the plotter thread, so
                // failure listeners run there after 500 ms.
                new Handler().postDelayed(() -> failTask(task, buildingId), 500);
                return;
            }
            // The retry reuses the same runnable, so it stays on the shared handler thread.
            Runnable retry = task.getTask();
            handler.postDelayed(retry, plotDelayMs);
        }
    }

    /**
     * Tells every listener of the task that the building was plotted, then drops the pending entry
     * so a later request starts a new task.
     */
    private void completeTask(final MapPlotterTask task, final int buildingId) {
        if (task != null) {
            for(MapDataSelection.Listener listener : task.getListeners()) {
                if (listener != null) {
                    listener.onMapDataPlotted(Common.MapDataType.BUILDING, buildingId, true);
                }
            }
        }

        pendingTasks.remove(buildingId);
    }

    /**
     * Same as completeTask, but reports failure. The building is not added to plottedBuildings, so
     * a later plot call tries again.
     */
    private void failTask(final MapPlotterTask task, final int buildingId) {
        if (task != null) {
            for(MapDataSelection.Listener listener : task.getListeners()) {
                if (listener != null) {
                    listener.onMapDataPlotted(Common.MapDataType.BUILDING, buildingId, false);
                }
            }
        }

        pendingTasks.remove(buildingId);
    }

    /**
     * Passes false to the consumer unless the building's cached data, its info, its property layer
     * and its building layers all exist. If the property layer exists but the building layers
     * don't, this starts creating them and reports false; the retry that follows can then find
     * them. An already plotted building reports true without loading again.
     */
    private synchronized void ensureBuildingLoaded(final int buildingId, final Consumer<Boolean> consumer) {
        BuildingData buildingData = coreApi.buildingManager().getCachedBuildingData(buildingId);
        BuildingInfo buildingInfo = buildingData != null ? buildingData.getBuildingInfo() : null;
        boolean layersReady = false;

        if (buildingData != null && buildingInfo != null) {
            if (mapApi.getPropertyLayer(buildingData.getPropertyId()) != null) {
                BuildingLayers buildingLayers = mapApi.getBuildingLayers(buildingId);
                if (buildingLayers == null) {
                    mapApi.initPropertyLayer(buildingData.getPropertyId(), vectorElementListener, vectorTileClickedListener);
                } else {
                    layersReady = true;
                }
            }
        }

        if (!layersReady) {
            consumer.accept(false);
        } else if (plottedBuildings.containsKey(buildingId)) {
            consumer.accept(true);
        } else {
            loadBuilding(buildingId, (loaded) -> onBuildingLoaded(buildingId, consumer, loaded));
        }
    }

    /**
     * Only a successful load marks the building as plotted. After that, plot() just shows a floor.
     */
    private void onBuildingLoaded(final int buildingId, final Consumer consumer, final Boolean loaded) {
        if (loaded)
            plottedBuildings.put(buildingId, true);
        consumer.accept(loaded);
    }

    /**
     * Checks the layers and cached data again, because they are read fresh on each call.
     */
    private synchronized void loadBuilding(final int buildingId, final Consumer<Boolean> consumer) {
        BuildingLayers buildingLayers = mapApi.getBuildingLayers(buildingId);
        BuildingData buildingData = coreApi.buildingManager().getCachedBuildingData(buildingId);
        BuildingInfo buildingInfo = buildingData != null ? buildingData.getBuildingInfo() : null;
        if (buildingLayers == null || buildingData == null || buildingInfo == null) {
            consumer.accept(false);
            return;
        }

        Map<Integer, MapPolygon> buildingPolygons = buildingData.getBuildingPolygons();
        Map<Integer, MapPolyline> buildingPolylines = buildingData.getBuildingPolylines();
        Map<Integer, MapPoint> buildingPoints = buildingData.getBuildingPoints();
        // Each pass below fills its own map, keyed by floor id and then by geometry key, so each
        // hands the floor layers only what it added.
        SparseArray<Map<String, FeatureVector>> floorGeometries = new SparseArray<>();
        Map<String, List<IconDetails>> icons = new HashMap<>();

        // Polygons are added first, and success is reported once they reach the floor layers.
        // Polylines, points and icons are added after the consumer has already run.
        addPolygons(buildingLayers, buildingPolygons, floorGeometries, icons);
        consumer.accept(true);

        addPolylines(buildingLayers, buildingPolylines, new SparseArray<>(), icons);
        addPoints(buildingLayers, buildingPoints, new SparseArray<>(), icons);

        // Each load gets its own uniquely named thread for icons. The thread quits once addIcons
        // returns, while Glide finishes the downloads on its own.
        String threadId = UUID.randomUUID().toString();
        HandlerThread iconThread = new HandlerThread("icons_" + threadId);
        iconThread.start();
        Handler iconHandler = new Handler(iconThread.getLooper());
        iconHandler.post(() -> {
            addIcons(icons, buildingId);
            iconThread.quitSafely();
        });

        buildingInfo.getLongName();
    }

    /**
     * Groups each polygon's geometry by floor id; polygons that are null or have a negative floor
     * are skipped. Then each floor's geometries go into that floor's entity layer by key, and the
     * floor finishes drawing. Floors with no layer are skipped.
     */
    private void addPolygons(final BuildingLayers layers, Map<Integer, MapPolygon> polygons, SparseArray<Map<String, FeatureVector>> floorGeometries, Map<String, List<IconDetails>> icons) {
        for (Map.Entry<Integer, MapPolygon> entry : polygons.entrySet()) {
            MapPolygon polygon = entry.getValue();
            int floorId = polygon != null ? polygon.getFloorId() : -1;
            if (floorId >= 0) {
                Map<String, FeatureVector> geometries = floorGeometries.get(floorId);
                if (geometries == null) {
                    geometries = new HashMap<String, FeatureVector>();
                    floorGeometries.put(floorId, geometries);
                }

                CartoCssMapBuilder.populatePolygon(coreApi, polygon, geometries, icons);
            }
        }

        for(int idx = 0; idx < floorGeometries.size(); ++idx) {
            int floorId = floorGeometries.keyAt(idx);
            Map<String, FeatureVector> geometries = floorGeometries.valueAt(idx);
            FloorLayer floorLayer = layers.getFloorLayer(floorId);
            if (floorLayer != null) {
                CartoCssMapLayer entityLayer = floorLayer.getEntityLayer();
                for(String key : geometries.keySet()) {
                    FeatureVector vector = geometries.get(key);
                    if (vector != null) {
                        entityLayer.addAllGeometries(key, vector);
                    }
                }
                // Called once per floor, after all of that floor's geometries have been added.
                floorLayer.finishDrawing();
            }
        }
    }

    /**
     * Works like addPolygons, but for polylines, and fills in icon details from each polyline.
     */
    private void addPolylines(final BuildingLayers layers, Map<Integer, MapPolyline> polylines, SparseArray<Map<String, FeatureVector>> floorGeometries, Map<String, List<IconDetails>> icons) {
        for(Map.Entry<Integer, MapPolyline> entry : polylines.entrySet()) {
            MapPolyline polyline = entry.getValue();
            int floorId = polyline != null ? polyline.getFloorId() : -1;
            if (floorId >= 0) {
                Map<String, FeatureVector> geometries = floorGeometries.get(floorId);
                if (geometries == null) {
                    geometries = new HashMap<>();
                    floorGeometries.put(floorId, geometries);
                }

                CartoCssMapBuilder.populatePolyline(this.coreApi, polyline, geometries, icons);
            }
        }

        for(int idx = 0; idx < floorGeometries.size(); ++idx) {
            int floorId = floorGeometries.keyAt(idx);
            Map<String, FeatureVector> geometries = floorGeometries.valueAt(idx);
            FloorLayer floorLayer = layers.getFloorLayer(floorId);
            if (floorLayer != null) {
                CartoCssMapLayer entityLayer = floorLayer.getEntityLayer();

                for(String key : geometries.keySet()) {
                    FeatureVector vector = geometries.get(key);
                    if (vector != null) {
                        entityLayer.addAllGeometries(key, vector);
                    }
                }

                floorLayer.finishDrawing();
            }
        }

    }

    /**
     * Works like addPolygons, but for points, and fills in icon details from each point.
     */
    private void addPoints(final BuildingLayers layers, Map<Integer, MapPoint> points, SparseArray<Map<String, FeatureVector>> floorGeometries, Map<String, List<IconDetails>> icons) {
        for(Map.Entry<Integer, MapPoint> entry : points.entrySet()) {
            MapPoint point = entry.getValue();
            int floorId = point != null ? point.getFloorId() : -1;
            if (floorId >= 0) {
                Map<String, FeatureVector> geometries = floorGeometries.get(floorId);
                if (geometries == null) {
                    geometries = new HashMap<>();
                    floorGeometries.put(floorId, geometries);
                }

                CartoCssMapBuilder.populatePoint(this.coreApi, point, geometries, icons);
            }
        }

        for(int idx = 0; idx < floorGeometries.size(); ++idx) {
            int floorId = floorGeometries.keyAt(idx);
            Map<String, FeatureVector> geometries = floorGeometries.valueAt(idx);
            FloorLayer floorLayer = layers.getFloorLayer(floorId);
            if (floorLayer != null) {
                CartoCssMapLayer entityLayer = floorLayer.getEntityLayer();

                for(String key : geometries.keySet()) {
                    FeatureVector vector = geometries.get(key);
                    if (vector != null) {
                        entityLayer.addAllGeometries(key, vector);
                    }
                }

                floorLayer.finishDrawing();
            }
        }

    }

    /**
     * For a building already drawn, this shows its current floor at full opacity. If no floor is
     * current, it shows the building's default floor. The listener is then told of success at once
     * on the caller's thread. Any other building is queued through plotBuilding.
     */
    public synchronized void plot(final int buildingId, final MapDataSelection.Listener listener) {
        boolean alreadyPlotted = plottedBuildings.containsKey(buildingId);
        if (alreadyPlotted) {
            BuildingLayers buildingLayers = mapApi.getBuildingLayers(buildingId);
            if (buildingLayers != null) {
                FloorLayer curFloorLayer = buildingLayers.getCurFloorLayer();
                if (curFloorLayer == null) {
                    BuildingData buildingData = coreApi.buildingManager().getCachedBuildingData(buildingId);
                    BuildingInfo buildingInfo = buildingData != null ? buildingData.getBuildingInfo() : null;
                    if (buildingInfo != null) {
                        FloorInfo defaultFloor = buildingInfo.getDefaultFloor();
                        if (defaultFloor != null) {
                            buildingLayers.setVisible(defaultFloor.getFloorId());
                        }
                    }
                } else {
                    curFloorLayer.setVisible(true);
                    curFloorLayer.setOpacity(1.0F);
                }
            }

            if (listener != null) {
                listener.onMapDataPlotted(Common.MapDataType.BUILDING, buildingId, true);
            }
        } else {
            plotBuilding(buildingId, listener);
        }

    }

    /**
     * The id is always removed from the plotted set, so a later plot loads it again. The return
     * value tells whether layers existed to remove from the map.
     */
    public boolean deletePlottedBuilding(int buildingId) {
        BuildingLayers buildingLayers = mapApi.getBuildingLayers(buildingId);
        plottedBuildings.remove(buildingId);
        if (buildingLayers == null) {
            return false;
        } else {
            buildingLayers.deleteFromMap();
            return true;
        }
    }

    /**
     * Clearing the maps lets no completed task be found, and quitting the thread lets it finish
     * messages already due and drops the rest. A later plot call creates a new thread.
     */
    public void onDestroy() {
        plottedBuildings.clear();
        pendingTasks.clear();
        synchronized (this) {
            if (plotterThread != null) {
                plotterThread.quitSafely();
                plotterThread = null;
                plotterHandler = null;
            }
        }
    }

    /**
     * Loads each icon URL once and draws one marker for each detail that uses it. Empty URLs and
     * URLs with no details are skipped.
     */
    private void addIcons(final Map<String, List<IconDetails>> icons, final int buildingId) {
        for(final String url : icons.keySet()) {
            final List<IconDetails> details = icons.get(url);
            if (!url.isEmpty() && details != null && !details.isEmpty()) {
                int maxWidth = -1;

                for(final IconDetails detail : details) {
                    // The bitmap is scaled to the widest requested width. For example, widths 40
                    // and 64 give 64, and if none is above 0 the width is 100.
                    maxWidth = Math.max(maxWidth, detail.getNumPixelsWidth());
                }

                if (maxWidth <= 0) {
                    maxWidth = 100;
                }

                final int iconWidth = maxWidth;
                ((RequestBuilder)Glide.with(context).asBitmap().load(url).diskCacheStrategy(DiskCacheStrategy.NONE)).into(new CustomTarget() {
                    @Override
                    public final void onResourceReady(Object resource, Transition transition) {
                        Bitmap bitmap = (Bitmap)resource;
                        // The height keeps the bitmap's aspect ratio: a 200x100 bitmap at width 64
                        // gives a height of 32.
                        int iconHeight = Math.round((float)iconWidth * ((float)bitmap.getHeight() / (float)bitmap.getWidth()));
                        new SparseArray<>();
                        SparseArray floorElements = new SparseArray();
                        Map styles = new HashMap();

                        for(IconDetails detail : details) {
                            // One marker style is made for each icon size and then reused. A
                            // rotated icon lies flat on the ground, and an icon without rotation
                            // faces the camera.
                            MarkerStyle style = (MarkerStyle)styles.get(detail.getSize());
                            if (style == null) {
                                BillboardOrientation orientation = detail.getRotation() != null ? BillboardOrientation.BILLBOARD_ORIENTATION_GROUND : BillboardOrientation.BILLBOARD_ORIENTATION_FACE_CAMERA;
                                style = PlotHelper.getMarkerStyleFromBitmap(bitmap, detail.getSize(), BillboardScaling.BILLBOARD_SCALING_WORLD_SIZE, orientation, iconWidth, iconHeight);
                                styles.put(detail.getSize(), style);
                            }

                            int floorId = detail.getLocation().getFloorId();
                            if (floorId < 0) {
                                return;
                            }

                            SparseArray entityElements = (SparseArray)floorElements.get(floorId);
                            if (entityElements == null) {
                                entityElements = new SparseArray();
                                floorElements.put(floorId, entityElements);
                            }

                            Marker marker = new Marker(PlotHelper.convert(detail.getLocation()), style);
                            Number rotation = detail.getRotation();
                            if (rotation != null) {
                                marker.setRotation(rotation.floatValue());
                            }

                            // Markers are grouped by floor and then by entity id. Details whose
                            // entity id is not above 0 get no marker.
                            if (detail.getEntityId() > 0) {
                                EntityVectorElements elements = (EntityVectorElements)entityElements.get(detail.getEntityId());
                                if (elements == null) {
                                    elements = new EntityVectorElements(detail.getEntityId());
                                    entityElements.put(detail.getEntityId(), elements);
                                }

                                // Map style 1 sets the entity's light marker and 2 its dark
                                // marker, 3 adds no marker, and any other value or none sets the
                                // default marker.
                                if (detail.getMapStyle() != null) {
                                    if (detail.getMapStyle().equals(1)) {
                                        elements.setLightMarker(marker);
                                        continue;
                                    }

                                    if (detail.getMapStyle().equals(2)) {
                                        elements.setDarkMarker(marker);
                                        continue;
                                    }

                                    if (detail.getMapStyle().equals(3)) {
                                        continue;
                                    }
                                }

                                elements.setDefaultMarker(marker);
                            }
                        }

                        // The building's layers are read when the bitmap arrives, so floors that
                        // have no layer or icon layer by then are skipped.
                        BuildingLayers buildingLayers = mapApi.getBuildingLayers(buildingId);
                        if (buildingLayers != null) {
                            for(int idx = 0; idx < floorElements.size(); ++idx) {
                                int floorId = floorElements.keyAt(idx);
                                SparseArray entityElements = (SparseArray)floorElements.valueAt(idx);
                                if (entityElements != null && entityElements.size() != 0) {
                                    FloorLayer floorLayer = buildingLayers.getFloorLayer(floorId);
                                    if (floorLayer != null) {
                                        VectorElementMapLayer iconLayer = floorLayer.getIconLayer();
                                        if (iconLayer != null) {
                                            iconLayer.addAllVectorElements(entityElements);
                                        }
                                    }
                                }
                            }

                        }
                    }

                    @Override
                    public final void onLoadCleared(Drawable placeholder) {
                    }
                });
            }
        }

    }

    /**
     * Ignores null positions and building ids of 0 or less. If the building isn't drawn yet, it is
     * plotted. When the camera follows the user, it is centered and switched to the position's
     * floor. After plotting, that happens whether or not the plot succeeded, because the success
     * flag is not checked.
     */
    public synchronized void onPositionChanged(final Position position) {
        if (position == null) {
            return;
        }

        if (position.getBuildingId() <= 0) {
            return;
        }

        if (!plottedBuildings.containsKey(position.getBuildingId())) {
            plotBuilding(position.getBuildingId(), new MapDataSelection.Listener() {
                @Override
                public final void onMapDataPlotted(Common.MapDataType type, int id, boolean success) {
                    if (mapApi.isCameraFollowUser()) {
                        mapApi.centerCurrentLocation();
                        mapApi.switchFloor(position.getBuildingId(), position.getFloorId());
                    }
                }

                @Override
                public final void onMapDataCached(Common.MapDataType type, int id, boolean success) {
                }
            });
        } else if (mapApi.isCameraFollowUser()) {
            mapApi.centerCurrentLocation();
            mapApi.switchFloor(position.getBuildingId(), position.getFloorId());
        }

    }
}
