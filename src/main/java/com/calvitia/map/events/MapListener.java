/*
 * Turns map camera events into on-screen property and building updates and forwards map events to
 * one optional registered listener. Each move stores zoom, rotation, tilt and perspective in
 * atomic fields. At most once per 200 ms it queues updateOnScreenData on a single-thread executor,
 * which finds the visible properties and buildings and the nearest of each. That background pass
 * may flip ground-oriented marker icons on the main thread and re-run overlay settings, then
 * reports the results to every registered on-screen listener. onDestroy stops the executor and
 * drops all listeners.
 */
package com.calvitia.map.events;

import android.os.Handler;
import android.os.Looper;

import com.carto.styles.BillboardOrientation;
import com.carto.ui.MapClickInfo;
import com.carto.ui.MapEventListener;
import com.carto.ui.MapInteractionInfo;
import com.carto.vectorelements.Marker;
import com.carto.vectorelements.VectorElement;
import com.carto.vectorelements.VectorElementVector;
import com.google.common.util.concurrent.AtomicDouble;
import com.calvitia.corepositioning.cppObjects.swig.IMercatorPolygon;
import com.calvitia.corepositioning.cppObjects.swig.IntHashSet;
import com.calvitia.corepositioning.cppObjects.swig.IntHashSetIterator;
import com.calvitia.corepositioning.cppObjects.swig.Mercator;
import com.calvitia.corepositioning.cppObjects.swig.MercatorVector;
import com.calvitia.map.CalvitiaMapApi;
import com.calvitia.map.map_overlay.DynamicMapOverlaySettingProcessor;
import com.calvitia.map.models.interfaces.OnScreenPropertiesAndBuildingsListener;
import com.calvitia.map.models.layers.BuildingLayers;
import com.calvitia.map.models.layers.FloorLayer;
import com.calvitia.map.models.layers.PropertyLayers;
import com.calvitia.map.models.layers.VectorElementMapLayer;
import com.calvitia.map.views.MainMapFragment;
import com.calvitia.map.views.MapParams;
import com.calvitia.map.views.CalvitiaMapBounds;
import com.calvitia.map.views.CalvitiaMapViewStatus;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.MathCalc;
import com.calvitia.positioning.core.utils.calcs.AngleCalc;
import com.calvitia.positioning.coreObjects.BuildingData;
import com.calvitia.positioning.coreObjects.BuildingInfo;
import com.calvitia.positioning.coreObjects.PropertyData;
import com.calvitia.positioning.coreObjects.PropertyInfo;

import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public class MapListener extends MapEventListener {
    private final CalvitiaMapApi mapApi;
    private final CoreApi coreApi;

    /**
     * Guarded by synchronizing on the set itself, because registration can run on the caller's
     * thread while updateOnScreenData reads the set on the executor thread.
     */
    private final HashSet<OnScreenPropertiesAndBuildingsListener> onScreenListeners = new HashSet<>();


    /**
     * Single slot: registering again replaces the previous listener instead of adding a second
     * one.
     */
    private ICalvitiaMapEventListener mapEventListener;
    /**
     * Created lazily in onMapMoved and recreated there after onDestroy shuts it down, so a move
     * after destroy starts a fresh executor.
     */
    private ExecutorService executor = null;
    /**
     * Only read and written in onMapMoved, to throttle background updates.
     */
    private long lastMoveTimeMillis = 0;
    private final MainMapFragment mainMapFragment;
    private DynamicMapOverlaySettingProcessor overlaySettingProcessor = new DynamicMapOverlaySettingProcessor();

    /**
     * Written on each move and read later by the background task, so the task sees the newest
     * values rather than those present when it was queued.
     */
    private final AtomicDouble zoom = new AtomicDouble(0);
    private final AtomicDouble mapRotation = new AtomicDouble(0);
    /**
     * Starts at 90 so that, before the first move, the perspective-30 check in updateOnScreenData
     * does not see a tilt below 80.
     */
    private final AtomicDouble tilt = new AtomicDouble(90);
    private final AtomicInteger mapPerspective = new AtomicInteger(0);

    /**
     * Mode used in the last overlay pass; a change in this flag alone forces the overlays to be
     * processed again.
     */
    private final AtomicBoolean refreshOverlay = new AtomicBoolean(false);
    private final AtomicDouble lastOverlayZoom = new AtomicDouble(0);
    /**
     * Heading at the last icon flip pass, starting at 0, so the first pass with a heading more
     * than 1 degree away from 0 triggers it.
     */
    private final AtomicDouble lastMapRotation = new AtomicDouble(0);

    public MapListener(MainMapFragment mFragment, CalvitiaMapApi mMapApi) {
        mapApi = mMapApi;
        // Read once here; if it is null, updateOnScreenData returns at once and listeners are
        // never notified.
        coreApi = mapApi.getCoreApi();
        mainMapFragment = mFragment;
    }

    @Override
    public void onMapIdle() {
        if (mapEventListener != null) {
            mapEventListener.onMapIdle();
        }
    }

    @Override
    public void onMapMoved() {
        // With a null status nothing is stored or queued, but the registered listener is still
        // told the map moved.
        CalvitiaMapViewStatus currentMapStatus = mapApi.getMapStatus();

        if (currentMapStatus != null) {
            zoom.set(currentMapStatus.getZoom());
            mapRotation.set(currentMapStatus.getMapRotation());
            tilt.set(currentMapStatus.getTilt());
            mapPerspective.set(mapApi.getMapPerspective());

            // limit getting the current property/building to every 200 millis
            long currentMillis = System.currentTimeMillis();
            // Moves that land within 200 ms of the last queued update are dropped, and no later
            // update is scheduled for them. With updates at 0 ms, a move at 150 ms is skipped and
            // one at 250 ms is queued.
            if (currentMillis - lastMoveTimeMillis > 200) {
                lastMoveTimeMillis = currentMillis;


                // update properties and building on screen
                Mercator focusPosition = currentMapStatus.getFocusPosition();
                if (executor == null || executor.isShutdown()) {
                    executor = Executors.newSingleThreadExecutor();
                }

                // The single-thread executor runs queued updates one at a time, in the order they
                // were queued. The task carries this status and focus position but reads zoom,
                // rotation, tilt and perspective from the atomic fields when it runs.
                executor.execute(() -> MapListener.this.updateOnScreenData(currentMapStatus, focusPosition));
            }
        }

        if (mapEventListener != null) {
            mapEventListener.onMapMoved();
        }
    }

    @Override
    public void onMapStable() {
        if (mapEventListener != null) {
            mapEventListener.onMapStable();
        }
    }

    @Override
    public void onMapClicked(MapClickInfo mapClickInfo) {

        if (mapEventListener != null) {
            mapEventListener.onMapClicked(mapClickInfo);
        }
    }

    @Override
    public void onMapInteraction(MapInteractionInfo mapInteractionInfo) {
        // Any user gesture stops the camera following the user and shows the my-location button so
        // the user can turn following back on.
        if (mapApi.isCameraFollowUser()) mapApi.setCameraFollowUser(false);

        mainMapFragment.updateMyLocationButtonVisibility(true);
    }

    public void registerCalvitiaMapEventListener(ICalvitiaMapEventListener eventListener) {
        mapEventListener = eventListener;
    }

    public void unregisterListeners() {
        mapEventListener = null;
    }

    /**
     * shutdownNow tries to interrupt a running update. Nulling the processor makes any later
     * overlay step a no-op, since the process methods work from a local copy and skip it when
     * null.
     */
    public void onDestroy() {
        mapEventListener = null;
        if (executor != null && !executor.isShutdown()) {
            executor.shutdownNow();
        }
        executor = null;
        if (overlaySettingProcessor != null) {
            overlaySettingProcessor.onDestroy();
            overlaySettingProcessor = null;
        }

        synchronized (onScreenListeners) {
            onScreenListeners.clear();
        }
    }

    public void registerOnScreenPropertiesAndBuildingsListener(OnScreenPropertiesAndBuildingsListener onScreenListener) {
        synchronized (onScreenListeners) {
            onScreenListeners.add(onScreenListener);
        }
    }

    public void unRegisterOnScreenPropertiesAndBuildingsListener(OnScreenPropertiesAndBuildingsListener onScreenListener) {
        synchronized (onScreenListeners) {
            onScreenListeners.remove(onScreenListener);
        }
    }


    //-------------IMPLEMENTATION-BELOW-----------------//
    private void updateOnScreenData(CalvitiaMapViewStatus mapViewStatus, Mercator centralLocation) {
        if (coreApi == null) return;
        final HashSet<Integer> visiblePropertyIds = new HashSet<>();
        final HashSet<Integer> visibleBuildingIds = new HashSet<>();

        // find nearest property of the visible properties

        PropertyData nearestPropertyData;
        PropertyInfo nearestPropertyInfo;
        BuildingData nearestBuildingData;
        IMercatorPolygon nearestPoly;
        // Any real distance replaces this large starting value. If no property is visible, the id
        // stays -1.
        double nearestPropertyDistance = 10000000000.0;
        int nearestPropertyId = -1;
        int nearestBuildingId = -1;
        double nearestBuildingDistance = 10000000000.0;

        // Only cached properties that have info and whose south-west/north-east bounding box
        // intersects the current map bounds count as visible.
        for (Integer propertyId : coreApi.propertyManager().getAllIds()) {
            nearestPropertyData = null;
            if (propertyId != null) {
                nearestPropertyData = coreApi.propertyManager().getCached(propertyId);
            }
            if (nearestPropertyData != null && nearestPropertyData.getPropertyInfo() != null && mapViewStatus.getMapBounds().intersects(new CalvitiaMapBounds(nearestPropertyData.getPropertyInfo().getSouthWestMostPoint(), nearestPropertyData.getPropertyInfo().getNorthEastMostPoint()))) {
                visiblePropertyIds.add(propertyId);
                nearestPropertyInfo = nearestPropertyData.getPropertyInfo();
                if (nearestPropertyInfo != null) {
                    double distance = MathCalc.distance(centralLocation, nearestPropertyInfo.getCentroid());
                    if (distance < nearestPropertyDistance) {
                        nearestPropertyDistance = distance;
                        nearestPropertyId = propertyId;
                    }
                }

                // Buildings are collected only from visible properties, using the ids the property
                // returns for the map centre.
                IntHashSet localBuildingIds = nearestPropertyData.getLocalBuildingIds(centralLocation);
                if (localBuildingIds != null) {
                    IntHashSetIterator buildingIds = localBuildingIds.getIterator();
                    while (buildingIds.hasNext()) {
                        int buildingId = buildingIds.next();
                        visibleBuildingIds.add(buildingId);
                        nearestBuildingData = coreApi.buildingManager().getCachedBuildingData(buildingId);
                        nearestPoly = null;
                        if (nearestBuildingData != null) {
                            nearestPoly = nearestBuildingData.getBuildingBoundary();
                        }
                        MercatorVector nearestPolyBoundary = null;
                        if (nearestPoly != null) {
                            nearestPolyBoundary = nearestPoly.getBoundary();
                        }
                        if (nearestPolyBoundary != null) {

                            // A building that contains the centre gets distance 0, so no distance
                            // check can replace it and only another containing building can. The
                            // remaining ids of this property are still added to the visible set
                            // before leaving the loop.
                            if (coreApi.utilities().isPointInPolygon(centralLocation, nearestPolyBoundary)) {
                                nearestBuildingDistance = 0;
                                nearestBuildingId = buildingId;
                                while (buildingIds.hasNext()) {
                                    visibleBuildingIds.add(buildingIds.next());
                                }
                                break;
                            } else {
                                double dist = coreApi.utilities().getDistFromPointToPolygon(centralLocation, nearestPolyBoundary);
                                if (dist < nearestBuildingDistance) {
                                    nearestBuildingDistance = dist;
                                    nearestBuildingId = buildingId;
                                }
                            }
                        }
                    }
                }
            }
        }

        int propertyId = nearestPropertyId;
        // With exactly one visible property, it is reported even if no nearest was found.
        if (visiblePropertyIds.size() == 1) {
            propertyId = visiblePropertyIds.iterator().next();
        }

        int buildingId = nearestBuildingId;
        // Likewise for buildings. A single visible building with no cached boundary keeps
        // nearestBuildingId at -1 but is still reported here.
        if (visibleBuildingIds.size() == 1) {
            buildingId = visibleBuildingIds.iterator().next();
        }

        float zoom = (float) this.zoom.get();
        float heading = (float) mapRotation.get();

        // Icons are re-checked only when the heading has moved more than 1 degree since the last
        // flip pass. For example, from 10 to 10.8 nothing happens, and from 10 to 11.5 the pass
        // runs.
        double diff = Math.abs(lastMapRotation.get() - heading);
        if (diff > 1) {
            lastMapRotation.set(heading);
            updateIconRotations(visiblePropertyIds, visibleBuildingIds, zoom, heading);
        }

        // Overlay refresh is disabled for perspective mode 30 while the tilt is below 80.
        boolean refreshOverlay = true;
        if (mapPerspective.get() == 30 && tilt.get() < 80) {
            refreshOverlay = false;
        }

        float oldZoom = (float) lastOverlayZoom.get();
        // Overlays are redone when zoom changes by at least 0.25 since the last overlay pass, or
        // when the perspective/tilt mode flips. For example, from 16.0 to 16.2 they are skipped,
        // and to 16.3 they are redone.
        boolean updateOverlay = Math.abs(oldZoom - zoom) >= 0.25f || this.refreshOverlay.get() != refreshOverlay;

        if (MapParams.enableMapOverlayFeature.get() && updateOverlay) {
            // These values are saved only when the feature is enabled, so changes made while it is
            // off are compared against the last pass made while it was on.
            lastOverlayZoom.set(zoom);
            this.refreshOverlay.set(refreshOverlay);
            float finalZoom = zoom;
            boolean finalRefresh = refreshOverlay;
            if (MapParams.enableMapOverlayFeature.get()) {
                // Properties use their overlay layer. Buildings use the overlay of the floor that
                // is current at this moment. Ids without a layer map to null and are skipped by
                // the process methods.
                visiblePropertyIds.stream()
                        .map(this::getPropertyOverlayLayer)
                        .forEach(layer ->
                                processPropertyOverlay(oldZoom, finalZoom, finalRefresh, layer));
                visibleBuildingIds.stream()
                        .map(this::getFloorOverlayLayer)
                        .forEach(layer ->
                                processBuildingOverlay(oldZoom, finalZoom, finalRefresh, layer));
            }
        }

        int finalPropertyId = propertyId;
        int finalBuildingId = buildingId;
        final HashSet<OnScreenPropertiesAndBuildingsListener> listeners;
        // Copied under the lock, then called outside it, so a listener that registers or
        // unregisters during the callback cannot deadlock or break the iteration. The callbacks
        // run on the executor thread.
        synchronized (onScreenListeners) {
            listeners = new HashSet<>(onScreenListeners);
        }
        for (OnScreenPropertiesAndBuildingsListener listener : listeners) {
            if (listener != null) {
                listener.onScreenPropertiesAndBuildingUpdate(visiblePropertyIds, visibleBuildingIds, finalPropertyId, finalBuildingId, zoom);
            }
        }
    }

    private VectorElementMapLayer getPropertyOverlayLayer(Integer propertyId) {
        PropertyLayers layers = null;
        if (propertyId != null) {
            layers = mapApi.getPropertyLayer(propertyId);
        }

        return layers != null ? layers.getOverlayLayer() : null;
    }

    private void processPropertyOverlay(float oldZoom, float newZoom, boolean indoor, VectorElementMapLayer layer) {
        // Read into a local once, so a concurrent onDestroy that nulls the field cannot cause a
        // null dereference between the check and the call.
        DynamicMapOverlaySettingProcessor processor = overlaySettingProcessor;
        if (layer != null && processor != null) {
            // The boolean passed on as indoor is the perspective/tilt flag from
            // updateOnScreenData: false in perspective 30 with tilt under 80, otherwise true.
            processor.processDynamicSettingForElements(layer, oldZoom, newZoom, indoor);
        }
    }

    private VectorElementMapLayer getFloorOverlayLayer(Integer buildingId) {
        BuildingLayers buildingLayers = null;
        if (buildingId != null) {
            buildingLayers = mapApi.getBuildingLayers(buildingId);
        }
        FloorLayer floorLayer = buildingLayers != null ? buildingLayers.getCurFloorLayer() : null;
        return floorLayer != null ? floorLayer.getOverlayLayer() : null;
    }

    private void processBuildingOverlay(float oldZoom, float newZoom, boolean indoor, VectorElementMapLayer layer) {
        DynamicMapOverlaySettingProcessor processor = overlaySettingProcessor;
        if (layer != null && processor != null) {
            processor.processDynamicSettingForElements(layer, oldZoom, newZoom, indoor);
        }
    }

    private void updateIconRotations(HashSet<Integer> visiblePropertyIds, HashSet<Integer> visibleBuildingIds, float zoom, float heading) {
        // The heading is in degrees and is converted to radians to match the marker rotation,
        // which flipMarkersFacingAway also converts before comparing.
        double angle = heading * AngleCalc.DEG_TO_RAD;
        for (Integer propertyId : visiblePropertyIds) {
            PropertyLayers propertyLayer = mapApi.getPropertyLayer(propertyId);
            if (propertyLayer != null) {
                flipMarkersFacingAway(propertyLayer.getBaseIconLayer().getAll(), (float) angle);
            }
        }

        // Each visible building has three sources of icons checked: its icon layer within the
        // owning property's layers, then the icon layer of every floor, not just the current one.
        for (Integer buildingDataId : visibleBuildingIds) {
            BuildingInfo buildingInfo = coreApi.buildingManager().getBuildingInfo(buildingDataId);

            if (buildingInfo != null) {
                int propertyId = buildingInfo.getPropertyId();
                PropertyLayers propertyLayer = mapApi.getPropertyLayer(propertyId);
                VectorElementMapLayer layer = null;

                if (propertyLayer != null) {
                    layer = propertyLayer.getIconLayer(buildingDataId);
                }
                if (layer != null) {
                    flipMarkersFacingAway(layer.getAll(), (float) angle);
                }

                // flip building floor icons
                BuildingLayers buildingLayers = mapApi.getBuildingLayers(buildingDataId);
                if (buildingLayers != null) {
                    for (int i = 0; i < buildingLayers.getFloorLayers().size(); i++) {
                        FloorLayer floorLayer = buildingLayers.getFloorLayers().valueAt(i);
                        VectorElementMapLayer iconLayer = floorLayer != null ? floorLayer.getIconLayer() : null;
                        if (iconLayer != null) {
                            flipMarkersFacingAway(iconLayer.getAll(), (float) angle);
                        }

                    }
                }
            }
        }
    }

    /**
     * Only markers with ground billboard orientation are considered. Others keep their rotation
     * whatever the heading.
     */
    private static void flipMarkersFacingAway(VectorElementVector layerElements, float heading360) {
        if (layerElements == null) return;
        for (int i = 0; i < layerElements.size(); i++) {
            VectorElement element = layerElements.get(i);
            if (element instanceof Marker) {
                final Marker handle = (Marker) element;
                final Boolean isDirected = (handle.getStyle().getOrientationMode() == BillboardOrientation.BILLBOARD_ORIENTATION_GROUND);

                if (isDirected) {
                    double diffRad = AngleCalc.angleDiff(((Marker) element).getRotation() * AngleCalc.DEG_TO_RAD, (double) heading360);
                    // When the angle difference reported by AngleCalc exceeds π/2 (about 1.571
                    // rad), the marker is turned half a circle. For example, a difference of 2.0
                    // rad turns a marker at 30 degrees to 210 degrees.
                    if (diffRad > Math.PI / 2) {
                        // This method runs on the executor thread, so the rotation change is
                        // posted to the main looper and happens later, after this scan has
                        // finished.
                        new Handler(Looper.getMainLooper()).post(() ->
                                rotateMarker(handle));
                    }
                }
            }

        }
    }

    private static void rotateMarker(Marker marker) {
        float rotation = marker.getRotation();
        // The result is not wrapped into 0–360, so 200 becomes 380. The later comparison depends
        // on AngleCalc.angleDiff handling such values.
        marker.setRotation(rotation + 180f);
    }
}
