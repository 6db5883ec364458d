package com.calvitia.map;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Pair;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.LiveData;

import com.carto.core.MapPos;
import com.carto.layers.VectorElementEventListener;
import com.calvitia.corepositioning.cppObjects.swig.BuildingInfoMap;
import com.calvitia.corepositioning.cppObjects.swig.BuildingInfoMapIterator;
import com.calvitia.corepositioning.cppObjects.swig.Common;
import com.calvitia.corepositioning.cppObjects.swig.CppBuildingInfo;
import com.calvitia.corepositioning.cppObjects.swig.CppRouteResponse;
import com.calvitia.corepositioning.cppObjects.swig.IMercatorPolygon;
import com.calvitia.corepositioning.cppObjects.swig.IMercatorZone;
import com.calvitia.corepositioning.cppObjects.swig.IZone;
import com.calvitia.corepositioning.cppObjects.swig.MapDataManager;
import com.calvitia.corepositioning.cppObjects.swig.Mercator;
import com.calvitia.corepositioning.cppObjects.swig.MercatorZone;
import com.calvitia.corepositioning.cppObjects.swig.Position;
import com.calvitia.corepositioning.cppObjects.swig.Zone;
import com.calvitia.map.events.ICalvitiaVectorTileClicked;
import com.calvitia.map.events.CalvitiaMapEventManager;
import com.calvitia.map.listeners.MapTopNotificationBarHeightListener;
import com.calvitia.map.listeners.CalvitiaMapNotification;
import com.calvitia.map.listeners.OnMapSdkSetupListener;
import com.calvitia.map.map_overlay.datasource.MapOverlayRepository;
import com.calvitia.map.models.MapInitializationDetails;
import com.calvitia.map.models.CalvitiaMapManager;
import com.calvitia.map.models.events.MapClickEvent;
import com.calvitia.map.models.events.MapEvent;
import com.calvitia.map.models.events.UpdateMapViewEvent;
import com.calvitia.map.models.interfaces.MapDataSelection;
import com.calvitia.map.models.layers.BuildingLayers;
import com.calvitia.map.models.layers.LayerManager;
import com.calvitia.map.models.layers.PropertyLayers;
import com.calvitia.map.models.plotting.SmallIcon;
import com.calvitia.map.models.selection.MapSelectionManager;
import com.calvitia.map.models.selection.SelectedLocation;
import com.calvitia.map.position.MapPlotter;
import com.calvitia.map.position.MapPlotterForBuilding;
import com.calvitia.map.position.MapPlotterForProperty;
import com.calvitia.map.position.UpdateMapEvent;
import com.calvitia.map.utils.EntitySelectionManager;
import com.calvitia.map.utils.MapHelper;
import com.calvitia.map.utils.MapPackageDownloader;
import com.calvitia.map.utils.PlotHelper;
import com.calvitia.map.views.BaseMapFragment;
import com.calvitia.map.views.MainMapFragment;
import com.calvitia.map.views.MapParams;
import com.calvitia.map.views.MapPin;
import com.calvitia.map.views.CalvitiaMapBounds;
import com.calvitia.map.views.CalvitiaMapView;
import com.calvitia.map.views.CalvitiaMapViewStatus;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.CalvitiaCoreApi;
import com.calvitia.positioning.CalvitiaCoreDetail;
import com.calvitia.positioning.MessageType;
import com.calvitia.positioning.SdkError;
import com.calvitia.positioning.SdkPermissionsWrapper;
import com.calvitia.positioning.core.map_download.PropertyDownloadManager;
import com.calvitia.positioning.core.utils.Logger;
import com.calvitia.positioning.core.utils.common.Params;
import com.calvitia.positioning.coreObjects.BuildingData;
import com.calvitia.positioning.coreObjects.BuildingInfo;
import com.calvitia.positioning.coreObjects.Entity;
import com.calvitia.positioning.coreObjects.MapPolygon;
import com.calvitia.positioning.coreObjects.PropertyData;
import com.calvitia.positioning.coreObjects.PropertyInfo;
import com.calvitia.positioning.coreObjects.Route;
import com.calvitia.positioning.coreObjects.RouteNode;
import com.calvitia.positioning.coreObjects.RouteRequest;
import com.calvitia.positioning.coreObjects.RouteSegment;
import com.calvitia.positioning.coreObjects.RoutingRequestCallback;
import com.calvitia.positioning.coreObjects.RoutingResponse;
import com.calvitia.positioning.coreObjects.RoutingStatusCallback;
import com.calvitia.positioning.coreObjects.Waypoint;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Main class of the Calvitia Map SDK, giving access to the map, selection, highlighting and routing features.
 */
public class CalvitiaMapApi implements MapApi {
    private final CoreApi coreApi;
    /**
     * This decides whether onDestroy also destroys coreApi. It does so only when the instance was
     * created here.
     */
    private final boolean userSuppliedCoreApi;
    final CalvitiaMapManager calvitiaMapManager;

    private final LayerManager layerManager;

    private final RouteMapController routingMapManager;

    private final EntitySelectionManager entitySelectionManager;

    private final CalvitiaMapEventManager calvitiaMapEventManager;

    private final MapSelectionManager mapSelectionManager;

    private final MapOverlayRepository mapOverLayRepository;

    /**
     * This becomes true only at the end of finishSetup. After that, initializeCalvitiaMapApi only
     * reattaches the map fragment.
     */
    private final AtomicBoolean sHasInitSetup = new AtomicBoolean(false);

    private final AtomicBoolean sIsPrefetchMapData = new AtomicBoolean(false); // Prefetch all property maps after initialization. Default is false.

    private OnMapSdkSetupListener onMapSdkSetupListener;

    private final Context mContext;

    /**
     * This is true from requestRouting until the core routing callback returns, on success or
     * error. While it is set, a newly plotted property is not recentred.
     */
    private final AtomicBoolean isRouteRequestInProgress = new AtomicBoolean(false);

    /**
     * Every add, remove, clear and iteration synchronises on this set. Listeners are called while
     * the lock is held, so a listener must not block on another thread that needs the lock.
     */
    private final Set<MapSelectionChangeListener> mapSelectionChangeListeners = new HashSet<>();

    /**
     * Nearby-property changes are moved onto the single setup thread, so they stay in order with
     * selection and highlight tasks. A rejected task is dropped and the change is not passed on.
     */
    private final CoreApi.LocationManager.NearbyPropertiesChangedListener nearbyPropertiesChangeListener =
            new CoreApi.LocationManager.NearbyPropertiesChangedListener() {
                @Override
                public void onAdded(Set<Integer> propertyIds) {
                    try {
                        getSetupExecutor().execute(() -> addNearbyProperties(propertyIds));
                    } catch (RejectedExecutionException ignored) {}
                }

                private void addNearbyProperties(Set<Integer> propertyIds) {
                    mapSelectionManager.onNearbyPropertiesAdded(propertyIds);
                }

                @Override
                public void onRemoved(Set<Integer> propertyIds) {
                    try {
                        getSetupExecutor().execute(() -> removeNearbyProperties(propertyIds));
                    } catch (RejectedExecutionException ignored) {}
                }

                private void removeNearbyProperties(Set<Integer> propertyIds) {
                    mapSelectionManager.onNearbyPropertiesRemoved(propertyIds);
                }
            };

    /**
     * Both executors are created lazily and created again after shutdown by their getters. So
     * calls made after onDestroy start new threads.
     */
    private ScheduledExecutorService mScheduledExecutorService;

    private ExecutorService mSetupExecutor;

    public void setOnMapSdkSetupListener(OnMapSdkSetupListener onMapSdkSetupListener) {
        this.onMapSdkSetupListener = onMapSdkSetupListener;
    }

    private CalvitiaMapApi(Context context) {
        this(context, CalvitiaCoreApi.newInstance(context), false);
    }

    public static MapApi newInstance(Context context) {
        return new CalvitiaMapApi(context);
    }

    /**
     * A host-supplied CoreApi is left running by onDestroy. The host keeps ownership of it.
     */
    public static MapApi newInstance(Context context, CoreApi coreApi) {
        return new CalvitiaMapApi(context, coreApi, true);
    }

    protected CalvitiaMapApi(Context context, CoreApi coreApi, boolean isHostProvideCoreApi) {
        Resources resources = context.getResources();
        mContext = context;
        this.coreApi = coreApi;
        this.userSuppliedCoreApi = isHostProvideCoreApi;
        this.calvitiaMapManager = new CalvitiaMapManager(this);
        this.layerManager = new LayerManager(this);
        this.routingMapManager = new RouteMapController(this, resources);
        this.entitySelectionManager = new EntitySelectionManager(this);
        this.calvitiaMapEventManager = new CalvitiaMapEventManager(this);
        this.mapSelectionManager = new MapSelectionManager(context, this);
        this.mapSelectionManager.setSelectedLocationChangeListener(new MapSelectionManager.SelectedLocationChangeListener() {
            // All three fields start at 0, so a first building change to (0, 0, 0) counts as a
            // repeat and is not passed on.
            private int lastPropertyId;
            private int lastBuildingId;
            private int lastFloorId;

            @Override
            public void onPropertySelectionChange(int propertyId, int buildingId) {
                Logger.d("Property Selection Changed property: " + propertyId + " building: " + buildingId);

                // Unlike building changes, property changes are passed on even when they repeat.
                synchronized (mapSelectionChangeListeners) {
                    mapSelectionChangeListeners.forEach(listener -> notifyPropertySelection(propertyId, buildingId, listener));
                }
            }

            private static void notifyPropertySelection(int propertyId, int buildingId, MapSelectionChangeListener listener) {
                listener.onPropertySelectionChange(propertyId, buildingId);
            }

            @Override
            public void onBuildingSelectionChange(int propertyId, int buildingId, int floorId) {
                Logger.d("Building Selection Changed property: " + propertyId + " building: " + buildingId + " floor " + floorId);

                // Repeats of the same property, building and floor triple are dropped, so
                // listeners only hear real changes.
                if (lastPropertyId == propertyId && lastBuildingId == buildingId && lastFloorId == floorId) return;

                lastPropertyId = propertyId;
                lastBuildingId = buildingId;
                lastFloorId = floorId;

                synchronized (mapSelectionChangeListeners) {
                    mapSelectionChangeListeners.forEach(listener ->
                            notifyBuildingSelection(propertyId, buildingId, floorId, listener));
                }
            }

            private static void notifyBuildingSelection(int propertyId, int buildingId, int floorId, MapSelectionChangeListener listener) {
                listener.onBuildingSelectionChange(propertyId, buildingId, floorId);
            }
        });

        mapOverLayRepository = new MapOverlayRepository(context);
    }

    /**
     * Initializes the Calvitia Map API with the provided map initialization details. This method sets up necessary components and synchronizes data using the CoreApi. Ensure that this method is
     * called before attempting to interact with map-related features.
     *
     * @param mapInitializationDetails A {@link MapInitializationDetails} object that contains the map container view and information needed for map setup. If null, the callback receives a
     *                                 failure and the method returns immediately.
     * @param mapInitCallback          A callback interface {@link MapInitCallback} that will notify success or failure of the API initialization.
     */
    @Override
    public void initializeCalvitiaMapApi(MapInitializationDetails mapInitializationDetails, MapInitCallback mapInitCallback) {
        // Null details fail through the callback instead of throwing. When the callback is also
        // null, the call does nothing at all.
        if (mapInitializationDetails == null) {
            if (mapInitCallback != null) {
                mapInitCallback.onFailure(new SdkError(9101, mContext.getString(R.string.map_initializatiion_detail_null)));
            }
            return;
        }

        AppCompatActivity parentAppCompatActivity = mapInitializationDetails.getActivity();

        // Params is initialised on every call, including repeat calls that only reattach the
        // fragment.
        com.calvitia.positioning.core.utils.common.Params.initialize(parentAppCompatActivity);

        // Setup is already done: only attach the map fragment again
        if (sHasInitSetup.get()) {
            Logger.dStacktrace("MapSdk: Initialize: Setup Library More Than Once. Calvitia Library Should Only Be Initialized Only Once.");

            // The no-argument Handler binds to the calling thread's Looper, so a repeat call must
            // come from a thread that has one. The fragment is reattached and onSuccess is called
            // 200 ms later. onCoreInitiated is not called again.
            new Handler().postDelayed(() -> {
                // Add the map fragment to a container after a delay
                addMapFragment(mapInitializationDetails.getMapContainerView().getId(), mapInitializationDetails.getActivity().
                        getSupportFragmentManager().beginTransaction());

                if (mapInitCallback != null) {
                    mapInitCallback.onSuccess();
                }
            }, 200);

            return;
        }

        // A core detail that was set earlier, by this or another caller, is reused. Otherwise one
        // is built from the application context and stored, so the next call reuses it.
        CalvitiaCoreDetail calvitiaCoreDetail = CalvitiaCoreDetail.get();

        if (calvitiaCoreDetail == null) {
            calvitiaCoreDetail = new CalvitiaCoreDetail.Builder(parentAppCompatActivity.getApplicationContext())
                    .setActivityName(parentAppCompatActivity.getClass())
                    .build();
            CalvitiaCoreDetail.set(calvitiaCoreDetail);
        }

        // The core callback may arrive on any thread. finishSetup is posted to the main looper
        // because it touches fragments and the activity.
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());

        coreApi.initialize(calvitiaCoreDetail, new CoreApi.CoreInitCallback() {
            @Override
            public void onSuccess() {
                Logger.dStacktrace("onSuccess: Stack trace :" + this);

                mainThreadHandler.post(() -> finishSetup(mapInitCallback, parentAppCompatActivity, mapInitializationDetails));
            }

            // The order here matters. calvitiaMapManager.setup must run before the main fragment is
            // read and before addMapFragment, which throws if that fragment is still null. The
            // nearby listener and prefetch start only after both managers are set up.
            private void finishSetup(MapInitCallback mapInitCallback, AppCompatActivity parentAppCompatActivity, MapInitializationDetails mapInitializationDetails) {
                if (mapInitCallback != null) {
                    mapInitCallback.onCoreInitiated();
                }

                MapPackageDownloader mapPackageDownloader = MapPackageDownloader.sharedInstance(parentAppCompatActivity, () -> refreshMap());
                mapPackageDownloader.downloadBaseMapLayer();

                /** Setup the Map Manager **/
                calvitiaMapManager.setup(parentAppCompatActivity);

                MainMapFragment mapFragment = calvitiaMapManager.getMainMapFragment();
                if (mapFragment != null) {
                    mapFragment.registerListener(calvitiaMapEventManager);
                }

                routingMapManager.initStyles(parentAppCompatActivity);

                coreApi.locationManager().addNearbyPropertyChangeListener(nearbyPropertiesChangeListener);

                // Prefetch happens only if setPrefetchMapData(true) was called before core
                // initialisation succeeded.
                if (sIsPrefetchMapData.get()) {
                    prefetchAllMapDataAsync(parentAppCompatActivity);
                }

                //Now add fragment to screen.
                addMapFragment(mapInitializationDetails.getMapContainerView().getId(), parentAppCompatActivity.getSupportFragmentManager().beginTransaction());

                // Setup map selection based on nearby properties
                mapSelectionManager.setupMapSelectionBasedOnNearbyProperties();

                if (onMapSdkSetupListener != null) {
                    mapInitializationDetails.getActivity().runOnUiThread(() -> notifyMapSdkSetup(mapInitializationDetails));
                }

                // The flag is set before onSuccess, so the callback already sees hasSetup() as
                // true. Calls made before this point run the full setup path.
                sHasInitSetup.set(true); // set sHasInitSetup is true since setup is complete now
                if (mapInitCallback != null) {
                    mapInitCallback.onSuccess();
                }

            } // end finishSetup

            private void notifyMapSdkSetup(MapInitializationDetails mapInitializationDetails) {
                onMapSdkSetupListener.onMapSdkSetup(mapInitializationDetails.getActivity());
            }

            @Override
            public void onMessage(MessageType messageType, String message) {
                if (mapInitCallback != null) {
                    mapInitCallback.onMessage(messageType, message);
                }
            }

            @Override
            public void onFailure(SdkError sdkError) {
                Logger.d("onFailure: " + sdkError.errorCode + " " + sdkError.errorMessage);

                if (mapInitCallback != null) {
                    mapInitCallback.onFailure(sdkError);
                }
            }

        });
    }

    /**
     * Enables or disables selection of non-searchable entities.
     *
     * @param enableSelection Boolean value indicating whether entity selection should be enabled (true) or disabled (false).
     */
    public void setAllowNonSearchableEntitySelecting(boolean enableSelection) {
        calvitiaMapEventManager.setAllowNonSearchableEntitySelecting(enableSelection);
    }

    /**
     * Changes the automated click processing state of the map's event manager to the specified state.
     *
     * @param newState The new state for automated click processing. Pass {@code true} to enable and {@code false} to disable automated click processing.
     * @return {@code true} if the state was changed, {@code false} if automated click processing is not allowed.
     */
    public boolean changeAutomatedClickProcessingState(boolean newState) {
        Logger.d("Change Automated Click Processing State: " + newState);

        // MapParams is a shared gate. While it is off, the state is left unchanged, this returns
        // false, and isAutomatedClickProcessing also reports false.
        if (!MapParams.allowAutomatedClickProcessing.get()) return false;

        calvitiaMapEventManager.changeAutomatedClickProcessingState(newState);
        return true;
    }

    /**
     * Checks the current state of automated click processing in the map event manager.
     *
     * @return {@code true} if automated click processing is enabled, {@code false} otherwise.
     */
    public boolean isAutomatedClickProcessing() {
        if (!MapParams.allowAutomatedClickProcessing.get()) return false;

        return calvitiaMapEventManager.isAutomatedClickProcessing();
    }

    /**
     * Refreshes the map by delegating to the main map fragment.
     */
    @Override
    public void refreshMap() {
        BaseMapFragment mapFragment = calvitiaMapManager.getMainMapFragment();
        if (mapFragment != null) {
            mapFragment.refreshMap();
        }
    }

    /**
     * Checks whether initial setup has been completed.
     *
     * @return a boolean value indicating whether the setup has been completed (true) or not (false).
     */
    @Override
    public boolean hasSetup() {
        return this.sHasInitSetup.get();
    }

    /**
     * This polls on a plain background thread once a second until the property infos exist.
     * Interrupts are ignored, so the loop keeps polling.
     */
    private void prefetchAllMapDataAsync(Context context) {
        Thread thread = new Thread(() -> {
            Map<Integer, PropertyInfo> allPropertyInfos = coreApi.propertyManager().getInfos();

            while (allPropertyInfos == null) {
                // Continue waiting until propertyInfos are available
                try {
                    Thread.sleep(1000); // Adjust the sleep interval as needed
                } catch (InterruptedException e) {
                    // Ignore
                }

                allPropertyInfos = coreApi.propertyManager().getInfos();
            }

            // The count is fixed before the loop. A freshly downloaded property is auto-selected
            // only when there is exactly one property.
            int propertyCount = allPropertyInfos.size();
            AtomicBoolean retried = new AtomicBoolean(false);

            for (Map.Entry<Integer, PropertyInfo> entry : allPropertyInfos.entrySet()) {
                int propertyId = entry.getKey();

                // Status 1: property is not downloaded yet
                if (coreApi.propertyManager().getDownloadStatus(propertyId).getStatus() == 1) {
                    startPropertyDownload(context, propertyId, new PropertyDownloadManager.Listener() {
                        @Override
                        public void onProgress(int propertyId, int progress, int total) {
                            // Progress is not tracked while prefetching
                        }

                        @Override
                        public void onComplete(int propertyId) {
                            if (propertyCount == 1) {
                                selectPropertyAndDrawIfNeeded(propertyId, null);
                            }
                        }

                        @Override
                        public void onFail(int propertyId, Exception e) {
                            // The first failed download of a pass starts the whole prefetch pass
                            // again a second later, which rechecks the download status of every
                            // property.
                            if (retried.compareAndSet(false, true)) {
                                new Handler(Looper.getMainLooper()).postDelayed(() -> prefetchAllMapDataAsync(context), 1000);
                            }
                        }
                    });
                } else {
                    selectPropertyAndDrawIfNeeded(propertyId, new MapApi.DefaultSelectPropertyListener() {
                        @Override
                        public void onCached(boolean cached, int propertyId) {
                            // Once an already-downloaded property is cached, the camera moves to
                            // its centroid if its info is known.
                            super.onCached(cached, propertyId);

                            PropertyInfo propertyInfo = coreApi.propertyManager().getInfo(propertyId);
                            if (propertyInfo != null) {
                                UpdateMapEvent mapEvent = new UpdateMapEvent();
                                mapEvent.setNewMapPos(propertyInfo.getCentroid());
                                onUpdateMapEvent(mapEvent);
                            }
                        }
                    });
                }
            }
        });

        thread.start();
    }

    void setPrefetchMapData(boolean prefetch) {
        sIsPrefetchMapData.set(prefetch);
    }

    /**
     * Selects an entity in the map and performs additional actions such as switching floors, stopping user follow, and updating the UI.
     *
     * @param entity The entity to be selected.
     */
    @Override
    public void selectEntity(Entity entity) {
        // Entity selection follows automated click processing. So it is off while routing is
        // requested or navigation runs, until clearAllRoutes or stopNavigation.
        if (!isEnableEntitySelection()) return;

        // The floor switch happens at once on the calling thread. A negative building or floor ID
        // skips it. The remaining steps are queued on the setup thread.
        if (entity.getFloorId() >= 0 && entity.getBuildingId() >= 0)
            switchFloor(entity.getBuildingId(), entity.getFloorId());

        calvitiaMapManager.stopFollowingUser();

        getSetupExecutor().execute(() -> {
            boolean buildingSelected = handleBuildingSelection(entity);
            Logger.d("Building Selection: " + buildingSelected);

            boolean isBuidingEntityPlotted = handleEntitySelection_Building(entity);
            Logger.d("Select Building Entity: " + isBuidingEntityPlotted);

            boolean isPropertyEntityPlotted = handleEntitySelection_Property(entity);
            Logger.d("Select Property Entity: " + isPropertyEntityPlotted);

            // Listeners are told only if at least one step changed the location. The
            // entitySelected notification is posted either way.
            boolean hasLocationChanged = buildingSelected || isBuidingEntityPlotted || isPropertyEntityPlotted;
            Logger.d("HasLocationChanged: " + hasLocationChanged);

            if (hasLocationChanged) {
                Logger.d((entity.getPropertyId() + ", " + entity.getBuildingId() + ", " + entity.getFloorId() + ", " + entity.getEntityId()));
                synchronized (mapSelectionChangeListeners) {
                    mapSelectionChangeListeners.forEach(listener -> listener.onEntitySelectionChange(entity));
                }
            }

            CalvitiaMapNotification.post(CalvitiaMapNotification.Type.entitySelected, entity);
        });
    }

    /**
     * Checks if entity selection is enabled based on the current state of automated click processing.
     *
     * @return true if entity selection is enabled, false otherwise.
     */
    @Override
    public boolean isEnableEntitySelection() {
        return isAutomatedClickProcessing();
    }

    /**
     * Enables or disables entity selection based on the provided boolean flag.
     *
     * @param isEnable - A boolean value indicating whether entity selection should be enabled or disabled. Setting this to true will enable entity selection, while false will disable it.
     */
    @Override
    public void enableEntitySelection(boolean isEnable) {
        Logger.d("Enable Entity Selection: " + isEnable);

        changeAutomatedClickProcessingState(isEnable);
    }

    /**
     * This first clears the pins of the currently selected property. The entity's building is
     * selected only when the property info lists it and its data version is above 0. It returns
     * true only in that case.
     */
    private boolean handleBuildingSelection(Entity entity) {
        SelectedLocation selectedLocation = getSelectedLocation();

        PlotHelper.clearPropertyPinLayer(selectedLocation.getPropertyId(), this);

        PropertyInfo propertyInfo = selectedLocation.getPropertyInfo();
        BuildingInfoMap buildingInfoMap = propertyInfo == null ? null : propertyInfo.getBuildingInfoMap();

        CppBuildingInfo cppBuildingInfo = buildingInfoMap == null ? null : buildingInfoMap.get(entity.getBuildingId());

        if (cppBuildingInfo != null && cppBuildingInfo.getBuildingDataMaxVersion() > 0) {
            setSelectedBuilding(cppBuildingInfo.getBuildingId());

            return true;
        }

        return false;
    }

    /**
     * This returns true for any BUILDING entity, even when the focus happens later after plotting.
     * If that plot fails, no selection action follows.
     */
    private boolean handleEntitySelection_Building(Entity entity) {
        if (entity.getMapDataType() != Common.MapDataType.BUILDING) return false;

        if (getBuildingLayers(entity.getBuildingId()) != null) {
            entitySelectionAction(entity);
        } else {
            selectBuildingAndDrawIfNeeded(entity.getBuildingId(), new MapDataSelection.Listener() {
                @Override
                public void onMapDataCached(Common.MapDataType mapDataType, int id, boolean success) {
                }

                @Override
                public void onMapDataPlotted(Common.MapDataType mapDataType, int id, boolean success) {
                    if (success) entitySelectionAction(entity);
                }
            });
        }

        return true;
    }

    /**
     * This returns true for any PROPERTY entity. Missing layers are plotted first, and the action
     * runs only if that plot succeeds.
     */
    private boolean handleEntitySelection_Property(Entity entity) {
        if (entity.getMapDataType() != Common.MapDataType.PROPERTY) return false;

        if (getPropertyLayer(entity.getPropertyId()) != null) {
            entitySelectionAction(entity);
        } else {
            selectPropertyAndDrawIfNeeded(entity.getPropertyId(), new MapApi.DefaultSelectPropertyListener() {
                @Override
                public void onPlotted(boolean success, int propertyId) {
                    super.onPlotted(success, propertyId);

                    if (success) entitySelectionAction(entity);
                }
            });
        }

        return true;
    }

    private void placePinOnEntity(Entity entity) {
        // The icon location is preferred and the text location is the fallback. With neither, no
        // pin is placed.
        IMercatorZone enityLocation = entity.getDefaultMapIconLocation() != null ? entity.getDefaultMapIconLocation() : entity.getTextLocation();
        if (enityLocation == null) return;

        // The pin is created once and reused. An existing pin is removed before it is moved. A new
        // one is created only when the main fragment exists and has a context.
        if (selectedEntityPin != null) {
            selectedEntityPin.removePin();
        } else {
            MainMapFragment mapFragment = this.getCalvitiaMapManager().getMainMapFragment();
            if (mapFragment == null) return;

            Context context = mapFragment.getContext();
            if (context == null) return;

            selectedEntityPin = new MapPin(this);
        }

        final MapPos mapTextPosition = PlotHelper.convert(enityLocation);
        selectedEntityPin.setPinToEntity(mapTextPosition, entity);
    }

    /**
     * Removes the map pin associated with the selected entity, thereby removing the visual marker from the map.
     */
    public void removeSelectEntityPin() {
        if (selectedEntityPin != null) selectedEntityPin.removePin();
    }

    private MapPin selectedEntityPin; // used to show a pin on the map

    /**
     * Selection state and the pin are updated before the camera. If the fragment, view or entity
     * location is missing, the camera is not moved.
     */
    private void entitySelectionAction(Entity entity) {
        entitySelectionManager.selectEntity(entity);
        placePinOnEntity(entity);

        MainMapFragment mapFragment = calvitiaMapManager.getMainMapFragment();
        if (mapFragment == null) return;

        CalvitiaMapView mapView = mapFragment.getMapView();
        if (mapView == null) return;

        MercatorZone location = entity.getLocation();
        if (location == null) return;

        // get position of entity
        final MapPos mapTextPosition = PlotHelper.convert(location);
        UpdateMapEvent updateMapEvent = new UpdateMapEvent();

        updateMapEvent.setNewZone(new Zone(entity.getPropertyId(), entity.getBuildingId(), entity.getFloorId()));
        updateMapEvent.setNewMapPos(location);

        MapPolygon boundary = entity.getPolygon();
        // With a polygon, the camera fits its bounds without zooming far out. Without one, the
        // property is centred and follow mode is turned off.
        if (boundary != null) {
            CalvitiaMapBounds calvitiaMapBounds = MapHelper.Zooms.toMapBounds(boundary.getBoundary());
            calvitiaMapBounds.setAvoidFarZoomOut(true);
            updateMapEvent.setMapBounds(calvitiaMapBounds);
        } else {
            centerPropertyInMap();

            setCameraFollowUser(false);
        }

        updateMapEvent.setDuration(0.6f);

        mapFragment.onUpdateMapEvent(updateMapEvent);

        // The focus is set after the update event, so it lands on the entity's own position over
        // 0.25 s.
        mapView.setFocusPos(mapTextPosition, 0.25f);

        if (entity.getGeometryType() == Common.GeometryType.POINT) {
            // Only point entities get the zoom. Zoom only goes in, to 19, when it is below 18, and
            // a closer zoom is kept.
            if (mapView.getZoom() < 18) mapView.setZoom(19, 0.25f);
        }
    }

    /**
     * place a pin based on a mapPoint
     *
     * @param mercatorZone the map point to place pin on map
     */
    @Override
    public void selectMapPositionLocation(IMercatorZone mercatorZone) {
        getSetupExecutor().execute(() -> {
            // A null zone hides and removes the fragment's pin, and nothing else changes.
            if (mercatorZone == null) {
                MapPin mapPin = calvitiaMapManager.getMainMapFragment().getMapPin();
                mapPin.hide();
                mapPin.removePin();
                return;
            }

            PlotHelper.clearPropertyPinLayer(mercatorZone.getPropertyId(), CalvitiaMapApi.this);

            SelectedLocation selectedLocation = this.getSelectedLocation();
            PlotHelper.clearBuildingPinLayers(selectedLocation.getBuildingId(), CalvitiaMapApi.this);
            PlotHelper.clearPropertyPinLayer(selectedLocation.getPropertyId(), this);

            CalvitiaMapView mapView = calvitiaMapManager.getMainMapFragment().getMapView();
            MapPos mapPos = PlotHelper.convert(mercatorZone);

            if (mapView != null) {
                mapView.setFocusPos(mapPos, 0.25f);
                if (mapView.getZoom() < 18) mapView.setZoom(19, 0.25f);
            }

            UpdateMapEvent updateMapEvent = new UpdateMapEvent();
            // The zone changes only when the property, building and floor IDs are all positive.
            // Otherwise only the camera and the pin move.
            if (mercatorZone.getPropertyId() > 0 && mercatorZone.getBuildingId() > 0 && mercatorZone.getFloorId() > 0) {
                updateMapEvent.setNewZone(mercatorZone);
                calvitiaMapManager.getMainMapFragment().onUpdateMapEvent(updateMapEvent);
            }

            calvitiaMapManager.getMainMapFragment().getMapPin().setPinToMapPos(mercatorZone);
        });
    }

    /**
     * Deselects any currently selected entity, removes any entity-specific pins and entity selection, and clears any selected property and building pin layers.
     */
    @Override
    public void deselectEntity() {
        // The watermark goes back to its non-top position, the pin and selection are removed, and
        // then the pin layers of the current selection are cleared.
        updateCalvitiaWatermarkPosition(false);

        if (selectedEntityPin != null) selectedEntityPin.removePin();
        if (entitySelectionManager != null) entitySelectionManager.deselectEntity();

        SelectedLocation selectedLocation = this.getSelectedLocation();

        PlotHelper.clearBuildingPinLayers(selectedLocation.getBuildingId(), this);
        PlotHelper.clearPropertyPinLayer(selectedLocation.getPropertyId(), this);

        CalvitiaMapNotification.post(CalvitiaMapNotification.Type.entityDeselected);
    }

    @Override
    public Entity getSelectedEntity() {
        return entitySelectionManager.getSelectedEntity();
    }

    /**
     * update vector for List<Entities>
     *
     * @param entities a list of Entity who need udpate selection
     */
    @Override
    public void highlightEntities(List<Entity> entities, String hexColor) {
        // The log line walks the list on the calling thread and skips null entries. The
        // highlighting itself runs on the setup thread.
        Logger.d("Notify Entity Selected: " + entities.stream()
                .filter(Objects::nonNull)
                .map(entity -> String.valueOf(entity.getEntityId()))
                .collect(Collectors.joining(", ")));

        getSetupExecutor().execute(() -> {
            for (Entity entity : entities) {
                if (entity == null) continue;

                // The selected property is read again for each entity. Entities of any other
                // property are skipped and get no highlight.
                int curPropertyId = getSelectedLocation().getPropertyId();
                if (curPropertyId != entity.getPropertyId()) {
                    Logger.d("Possible Issue!!! CurrentPropertyId: " + curPropertyId + " EntityPropertyId " + entity.getPropertyId());
                    continue;
                }

                PropertyLayers propertyLayers = getPropertyLayer(entity.getPropertyId());

                if (propertyLayers != null) {
                    propertyLayers.highlightEntity(entity, hexColor);
                }
            }
        });
    }

    /**
     * update vector for Entity
     *
     * @param entity a  Entity who need udpate selection
     */
    @Override
    public void highlightEntity(Entity entity, String hexColor) {
        int entityId = entity.getEntityId();
        Logger.d("highlightEntity: " + entityId);

        getSetupExecutor().execute(() -> {
            PropertyLayers propertyLayers = getPropertyLayer(entity.getPropertyId());
            if (propertyLayers != null) {
                propertyLayers.highlightEntity(entity, hexColor);
            }
        });
    }

    @Override
    public void removeAllEntityHighlights(int propertyId) {
        Logger.d("Clear Property Entity Highlighs : " + propertyId);

        getSetupExecutor().execute(() -> {
            PropertyLayers propertyLayers = getPropertyLayer(propertyId);
            if (propertyLayers != null) {
                propertyLayers.removeAllEntityHighlights();
            }
        });
    }

    /* (non-Javadoc)
     * @see com.calvitia.map.MapApi#removeEntityHighlight(com.calvitia.positioning.coreObjects.Entity)
     */
    @Override
    public void removeEntityHighlight(Entity entity) {
        Logger.d("removeEntityUpdate: " + entity.getEntityId());

        getSetupExecutor().execute(() -> {
            PropertyLayers propertyLayers = getPropertyLayer(entity.getPropertyId());
            if (propertyLayers != null) {
                propertyLayers.removeEntityHighlight(entity);
            }
        });
    }

    /* (non-Javadoc)
     * @see com.calvitia.map.MapApi#removeEntityHighlight(java.util.List)
     */
    @Override
    public void removeEntityHighlight(List<Entity> entities) {
        Logger.d("removeEntityHighlight: " + entities.stream()
                .filter(Objects::nonNull)
                .map(entity -> String.valueOf(entity.getEntityId()))
                .collect(Collectors.joining(", ")));

        // Null entries are dropped and the rest are grouped by property, so each PropertyLayers
        // gets one batch. Properties without layers are skipped.
        getSetupExecutor().execute(() -> entities.stream()
                .filter(Objects::nonNull)
                .collect(Collectors.groupingBy(entity -> entity.getPropertyId()))
                .forEach((propertyId, entityList) -> {
                    PropertyLayers propertyLayers = getPropertyLayer(propertyId);
                    if (propertyLayers != null) {
                        propertyLayers.removeEntitiesHighlight(entityList);
                    }
                }));
    }

    @Override
    public void removeEntityHighlightsByColor(int propertyId, String hexColor) {
        getSetupExecutor().execute(() -> {
            PropertyLayers propertyLayers = getPropertyLayer(propertyId);
            if (propertyLayers != null) {
                propertyLayers.removeEntityHighlightsByColor(hexColor);
            }
        });
    }

    /* (non-Javadoc)
     * @see com.calvitia.map.MapApi#addIcons(android.content.Context, java.util.List)
     */
    @Override
    public void addIcons(Context context, List<SmallIcon> icons) {
        // Icons are grouped by their entity's property, so every non-null icon must carry an
        // entity.
        getSetupExecutor().execute(() -> icons.stream()
                .filter(Objects::nonNull)
                .collect(Collectors.groupingBy(icon -> icon.getEntity().getPropertyId()))
                .forEach((propertyId, iconList) -> {
                    PropertyLayers propertyLayers = getPropertyLayer(propertyId);
                    if (propertyLayers != null) {
                        propertyLayers.addIcons(context, iconList);
                    }
                }));
    }

    /* (non-Javadoc)
     * @see com.calvitia.map.MapApi#removeIcons(java.util.List)
     */
    @Override
    public void removeIcons(List<SmallIcon> icons) {
        getSetupExecutor().execute(() -> icons.stream()
                .filter(Objects::nonNull)
                .collect(Collectors.groupingBy(icon -> icon.getEntity().getPropertyId()))
                .forEach((propertyId, iconList) -> {
                    PropertyLayers propertyLayers = getPropertyLayer(propertyId);
                    if (propertyLayers != null) {
                        propertyLayers.removeIcons(iconList);
                    }
                }));
    }

    /**
     * Listeners are called on the calling thread while the listener lock is held.
     */
    public void notifyMapFloorSelectorChanged(int propertyId, int buildingId, int floorId) {
        Logger.d("Floor Selection Changed property: " + propertyId + " building: " + buildingId + " floor " + floorId);

        synchronized (mapSelectionChangeListeners) {
            mapSelectionChangeListeners.forEach(listener -> listener.onFloorSelectionChange(propertyId, buildingId, floorId));
        }
    }

    @Override
    public LiveData<MapEvent> getMapEvents() {
        return calvitiaMapEventManager.getMapEventLiveData();
    }

    @Override
    public LiveData<MapClickEvent> getMapClickEvent() {
        return calvitiaMapEventManager.getMapClickEventLiveData();
    }

    /**
     * This throws if the main fragment does not exist yet. It replaces whatever is in the
     * container.
     */
    void addMapFragment(int mapContainerId, FragmentTransaction fragmentTransaction) {
        MainMapFragment mainMapFragment = calvitiaMapManager.getMainMapFragment();
        if (mainMapFragment == null) throw new RuntimeException("mainmapfragment should not be null");

        // The commit runs on the main looper whatever thread calls this. commitAllowingStateLoss
        // keeps a commit made after the activity has saved its state from throwing.
        new Handler(Looper.getMainLooper()).post(() -> {
            fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);

            fragmentTransaction
                    .replace(mapContainerId, mainMapFragment)
                    .commitAllowingStateLoss();
        });
    }

    void removeMapFragment(FragmentTransaction fragmentTransaction) {
        // Removal happens only when the map permission is granted.
        if (!SdkPermissionsWrapper.getInstance(mContext).isMap()) return;

        fragmentTransaction.remove(calvitiaMapManager.getMainMapFragment()).commitAllowingStateLoss();
    }

    /**
     * Returns the status of the main map view.
     *
     * @return The status of the map view, represented by a CalvitiaMapViewStatus object, or null if the map view is not available.
     */
    public CalvitiaMapViewStatus getMapStatus() {
        CalvitiaMapView mainMapView = null;
        MainMapFragment mainMapFragment = calvitiaMapManager != null ? calvitiaMapManager.getMainMapFragment() : null;
        if (mainMapFragment != null) {
            mainMapView = mainMapFragment.getMapView();
        }
        // This returns null when there is no fragment or map view.
        return mainMapView == null ? null : mainMapView.getStatus();
    }

    /**
     * Returns the current zoom level of the map view.
     *
     * @return The current zoom level of the map view, represented as a float, or -1 if the map status is not available.
     */
    @Override
    public float getZoom() {
        // -1 means that no map status is available.
        return getMapStatus() != null ? getMapStatus().getZoom() : -1;
    }

    /**
     * Hides user position marker on map
     */
    @Override
    public void hideUserPositionMarkerOnMap() {
        if (calvitiaMapManager.getMainMapFragment() != null) {
            MainMapFragment mainMapFragment = calvitiaMapManager.getMainMapFragment();
            mainMapFragment.getMapPlotter().currentPlotter().setPositionVisibility(false);
        }
    }

    private void updateCalvitiaWatermarkPosition(boolean topPosition) {
        if (calvitiaMapManager.getMainMapFragment() != null) {
            calvitiaMapManager.getMainMapFragment().updateCalvitiaWatermarkPosition(topPosition);
        }
    }

    @Override
    public void onUpdateMapEvent(UpdateMapEvent event) {
        // Camera updates run in order on the setup thread. An update is dropped when no main
        // fragment exists.
        getSetupExecutor().execute(() -> {
            MainMapFragment mainMapFragment = calvitiaMapManager.getMainMapFragment();
            if (mainMapFragment != null) {
                mainMapFragment.onUpdateMapEvent(event);
            }
        });
    }

    /**
     * Switches the map to the specified floor within a building.
     *
     * @param buildingId The ID of the building where the floor resides.
     * @param floorId    The ID of the floor to switch to within the specified building.
     */
    @Override
    public void switchFloor(int buildingId, int floorId) {
        Logger.d("Switch Floor!!!! " + buildingId + ", " + floorId);

        // Floor listeners are told only when the building has layers and its info is known.
        BuildingLayers buildingLayers = getBuildingLayers(buildingId);
        if (buildingLayers != null) {
            buildingLayers.switchFloor(floorId);

            final BuildingInfo buildingInfo = coreApi.buildingManager().getBuildingInfo(buildingId);
            if (buildingInfo != null) notifyMapFloorSelectorChanged(buildingInfo.getPropertyId(), buildingId, floorId);
        }
    }

    @Override
    public SelectedLocation getSelectedLocation() {
        return mapSelectionManager.getSelectedLocation();
    }

    /**
     * Retrieves the name of the currently selected property and, if applicable, its associated building.
     *
     * @return An array of strings where:
     * - The first element is the long name of the currently selected property.
     * - The second element is the long name of the currently selected building, if a property with multiple buildings is selected.
     * <p>
     * If no property is selected, both elements will be null.
     */
    @Override
    public String[] getSelectedLocationName() {
        SelectedLocation location = getSelectedLocation();
        String[] locationNames = new String[2];
        // Both entries stay null when no property is selected. The building name is added only for
        // properties with more than one building.
        if (location.getPropertyInfo() != null) {
            locationNames[0] = location.getPropertyInfo().getLongName();
            if (location.getPropertyInfo().getBuildingInfoMap().size() > 1) {
                if (location.getBuildingData() != null) {
                    locationNames[1] = location.getBuildingData().getBuildingInfo().getLongName();
                }
            }
        }

        return locationNames;
    }

    /**
     * Centers the property in the map view based on its boundary, building, or centroid.
     */
    @Override
    public void centerPropertyInMap() {
        Logger.dStacktrace("centerPropertyInMap: Stack trace");

        SelectedLocation selectedLocation = getSelectedLocation();
        BuildingData selectedBuilding = selectedLocation.getBuildingData();
        PropertyData selectedProperty = selectedLocation.getPropertyData();

        UpdateMapEvent centerPropertyEvent = new UpdateMapEvent();
        centerPropertyEvent.setDuration(0.6f);

        PropertyInfo selectedPropertyInfo = selectedLocation.getPropertyInfo();
        // The order of preference is the selected building's boundary, then the property boundary,
        // then the property centroid. With no property at all, nothing is sent. Property data
        // without a boundary still sends an event with only the duration.
        if (selectedBuilding != null && selectedBuilding.getBuildingBoundary() != null) {
            centerPropertyEvent.setMapBounds(MapHelper.Zooms.toMapBounds(selectedBuilding.getBuildingBoundary().getBoundary(), -0.2, -0.2, -500, -500));
        } else if (selectedProperty != null) {
            IMercatorPolygon propertyBoundary = selectedProperty.getPropertyBoundary();
            if (propertyBoundary != null)
                centerPropertyEvent.setMapBounds(MapHelper.Zooms.toMapBoundsTightFit(propertyBoundary.getBoundary()));
        } else if (selectedPropertyInfo != null) {
            centerPropertyEvent.setNewMapPos(selectedPropertyInfo.getCentroid());
        } else {
            return;
        }

        onUpdateMapEvent(centerPropertyEvent);
    }

    /**
     * Rotates the map view to align north at the top.
     */
    @Override
    public void rotateToAlignNorth() {
        UpdateMapViewEvent resetRotationEvent = new UpdateMapViewEvent((short) 0, 0, 0.2f);
        UpdateMapViewEvent resetTiltEvent = new UpdateMapViewEvent((short) 2, MapHelper.Tilts.getDefault(), 0.2f);

        ArrayList<UpdateMapViewEvent> updateMapViewEvents = new ArrayList<>();
        updateMapViewEvents.add(resetRotationEvent);
        updateMapViewEvents.add(resetTiltEvent);

        UpdateMapEvent updateMapEvent = new UpdateMapEvent();
        updateMapEvent.setUpdateMapViewEvents(updateMapViewEvents);
        updateMapEvent.setDuration(0.2f);

        onUpdateMapEvent(updateMapEvent);
    }

    /**
     * Centers the map view on the current user's location. If location tracking has not been initialized, the map is only zoomed in.
     */
    public void centerCurrentLocation() {
        // Check if we are currently in a situation where we can get a valid user location
        if (coreApi.locationManager().hasInit()) {

            UpdateMapViewEvent updateMapEvent = new UpdateMapViewEvent((short) 3, 0, 0.6f);
            ArrayList<UpdateMapViewEvent> updateMapViewEvents = new ArrayList<>();
            updateMapViewEvents.add(updateMapEvent);

            CalvitiaMapViewStatus mapStatus = getMapStatus();
            // A zoom to 17 is added only when the map is zoomed out below 13.35. With no map
            // status, no zoom is added.
            if (mapStatus != null && mapStatus.getZoom() < 13.35f)
                updateMapViewEvents.add(new UpdateMapViewEvent((short) 1, 17f, 0.6f));

            UpdateMapEvent updateMapEvent1 = new UpdateMapEvent();
            updateMapEvent1.setUpdateMapViewEvents(updateMapViewEvents);

            onUpdateMapEvent(updateMapEvent1);

            IZone currentUserZone = coreApi.locationManager().getCurrentUserZone();
            // Every zone ID must be 0 or more. The property is reselected only when a property is
            // selected and its building differs from the user's building.
            if (currentUserZone != null && currentUserZone.getPropertyId() >= 0 && currentUserZone.getBuildingId() >= 0 && currentUserZone.getFloorId() >= 0) {
                SelectedLocation selectedLocation = getSelectedLocation();
                if (selectedLocation.isPropertySelected() && selectedLocation.getBuildingId() != currentUserZone.getBuildingId()) {
                    IZone currentUserZone1 = coreApi.locationManager().getCurrentUserZone();
                    // The zone is read again and needs a positive property ID.
                    // selectPropertyAndDrawIfNeeded returns at once if that property is already
                    // selected.
                    if (currentUserZone1 != null && currentUserZone1.getPropertyId() > 0) {
                        selectPropertyAndDrawIfNeeded(currentUserZone1.getPropertyId(), null);
                    }
                }
            }

            return;
        }

        UpdateMapViewEvent updateMapViewEvent = new UpdateMapViewEvent((short) 1, 19f, 0.2f);

        ArrayList<UpdateMapViewEvent> updateMapViewEvents = new ArrayList<>();
        updateMapViewEvents.add(updateMapViewEvent);

        UpdateMapEvent updateMapEvent1 = new UpdateMapEvent();
        updateMapEvent1.setUpdateMapViewEvents(updateMapViewEvents);

        onUpdateMapEvent(updateMapEvent1);
    }

    /**
     * Returns the BuildingLayers object that represents the map layers for a given building ID.
     *
     * @param buildingId The ID of the building for which to retrieve the BuildingLayers.
     * @return A {@link BuildingLayers} object representing the map layers for the specified building ID, or null if the LayerManager has not been initialized.
     */
    @Override
    public BuildingLayers getBuildingLayers(int buildingId) {
        Logger.d("getBuildingLayers: " + buildingId);

        if (layerManager == null) return null;

        return layerManager.getBuildingLayers(buildingId);
    }

    /**
     * Applies the specified base map style to theme all map layers.
     *
     * @param mapStyle The base map style to apply. This should be an integer constant defined in the {@link BaseMapStyles} class.
     * @param context  The context to use when applying the new map style.
     */
    @Override
    public void applyMapStyle(int mapStyle, final Context context) {
        Logger.d("applyMapStyle: " + mapStyle);

        // The style is a static MapParams field, so it applies to every CalvitiaMapApi instance. It
        // is stored before the base layer reloads and the layers are restyled.
        MapParams.baseMapStyle = mapStyle;

        if (calvitiaMapManager.getMainMapFragment() != null) {
            calvitiaMapManager.getMainMapFragment().loadBaseLayer(context);
        }

        layerManager.applyMapStyle(mapStyle);
    }

    /* (non-Javadoc)
     * @see com.calvitia.map.MapApi#getMapStyle()
     */
    @Override
    public int getMapStyle() {
        return MapParams.baseMapStyle;
    }

    /**
     * Changes the perspective of the map to the given perspective type, which determines the orientation and rotation of the map.
     *
     * @param perspective The perspective type to apply to the map. The possible values are defined as constants in the MapPerspectives class: {@link MapPerspectives#GLOBE_NORTH},
     *                    {@link MapPerspectives#GLOBE_TRACK_UP}, and {@link MapPerspectives#GLOBE_HEADING_UP}.
     */
    @Override
    public void applyMapPerspective(int perspective) {
        Logger.d("applyMapPerspective: " + perspective);

        layerManager.applyMapPerspective(perspective);
    }

    /**
     * Get the perspective currently applied to the map, which determines the orientation and rotation of the map.
     *
     * @return The perspective type currently applied to the map. The possible values are defined as constants in the MapPerspectives class:
     * {@link MapPerspectives#GLOBE_NORTH},       {@link MapPerspectives#GLOBE_TRACK_UP}, and {@link MapPerspectives#GLOBE_HEADING_UP}.
     */

    @Override
    public int getMapPerspective() {
        return MapParams.mapPerspective;
    }

    /**
     * Returns a boolean value indicating whether the camera follows the user's location on the map.
     *
     * @return {@code true} if the camera follows the user's location, {@code false} otherwise.
     */
    @Override
    public boolean isCameraFollowUser() {
        return MapParams.cameraFollowUser.get();
    }

    /**
     * Sets whether the camera should follow the user's location on the map.
     *
     * @param shouldFollow {@code boolean} value indicating whether the camera should follow the user's location (true) or not (false).
     */
    @Override
    public void setCameraFollowUser(boolean shouldFollow) {
        // Follow mode is a shared MapParams flag. Entity selection and property centring turn it
        // off.
        MapParams.cameraFollowUser.set(shouldFollow);
    }

    /**
     * Returns the BuildingData object for the currently selected building.
     *
     * @return The currently selected BuildingData object, or null if no building is selected or if the MapSelectionManager is not available.
     */
    public BuildingData getSelectedBuildingData() {
        if (mapSelectionManager == null) return null;

        SelectedLocation location = mapSelectionManager.getSelectedLocation();

        return location.getBuildingData();
    }

    /**
     * Sets the selected building for the map selection manager using the provided building ID.
     *
     * @param buildingId The ID of the building to select.
     */
    @Override
    public void setSelectedBuilding(int buildingId) {
        Logger.d("Set Selected Building " + buildingId);

        setSelectedBuilding(buildingId, null);
    }

    @Override
    public void setSelectedBuilding(int buildingId, final MapDataSelection.Listener listener) {
        // Without a selection manager, the listener gets cached=false and never gets a plot
        // callback.
        if (mapSelectionManager == null) {
            if (listener != null)
                listener.onMapDataCached(Common.MapDataType.BUILDING, buildingId, false);

            return;
        }

        mapSelectionManager.setSelectedBuildingId(buildingId, listener);
    }

    /**
     * Deselects any currently selected building for the map selection manager. If the map selection manager is not available, the method will return immediately.
     */
    @Override
    public void deselectBuilding() {
        if (mapSelectionManager == null) return;

        SelectedLocation selectedLocation = mapSelectionManager.getSelectedLocation();
        // The building is deselected by selecting the current property again with no building:
        // the selection is cleared first, because selecting the property already selected does
        // nothing. A property with a single building gets it selected again.
        int propertyId = selectedLocation.getPropertyId();
        mapSelectionManager.setSelectedPropertyId(-1, null);
        mapSelectionManager.setSelectedPropertyId(propertyId, null);

    }

    /**
     * This holds the building IDs whose select-and-draw is in flight, so there is at most one per
     * building. An ID is added before the task is queued and removed on the first onMapDataPlotted
     * for it.
     */
    Set<Integer> selectBuildingAndDraw_PlottingInProgress = ConcurrentHashMap.newKeySet(); // buildings currently being plotted, shared between threads

    /**
     * The listeners of calls made while their building's select-and-draw was in flight, by
     * building ID. They hear that draw's plot result.
     */
    private final Map<Integer, Queue<MapDataSelection.Listener>> selectBuildingAndDraw_Waiting = new ConcurrentHashMap<>();

    /**
     * Selects a building and draws it on the map if it is cached. If there is already a plotting process in progress for the same building, this method will not initiate a new one. If the map
     * selection manager is not available, the method will return immediately.
     *
     * @param buildingId The ID of the building to select.
     * @param myListener A {@link MapDataSelection.Listener} object to receive notifications of the selection process. If the building is cached, the {@code onMapDataCached} method will be called.
     *                   Once the building is plotted on the map, the {@code onMapDataPlotted} method will be called.
     */
    public void selectBuildingAndDrawIfNeeded(int buildingId, final MapDataSelection.Listener myListener) {
        // A second call for the same building while one is in flight starts nothing; its listener
        // hears the plot result of the draw in flight (the selection manager's own nested call
        // comes here, and its listener applies the building selection).
        synchronized (selectBuildingAndDraw_Waiting) {
            if (selectBuildingAndDraw_PlottingInProgress.contains(buildingId)) {
                if (myListener != null) {
                    selectBuildingAndDraw_Waiting.computeIfAbsent(buildingId, id -> new ConcurrentLinkedQueue<>()).add(myListener);
                }
                Logger.d("selectBuildingAndDraw: Plotting already in progress from another thread for building: " + buildingId);
                return;
            }

            Logger.d("selectBuildingAndDraw: Plotting  " + buildingId);
            selectBuildingAndDraw_PlottingInProgress.add(buildingId);
        }

        getSetupExecutor().execute(() -> {
            // The name reads backwards here. True means the outcome has already been handled, so
            // the plot callback must not reach myListener.
            final AtomicBoolean isPlotSuccessful = new AtomicBoolean(false);
            MapDataSelection.Listener buildingListener = new MapDataSelection.Listener() {

                private boolean isOverLayApplied = false;

                @Override
                public void onMapDataCached(Common.MapDataType mapDataType, int id, boolean isBuildingCached) {
                    Logger.d("selectBuilding::CacheListener: " + id + " isBuildingCached " + isBuildingCached);

                    if (isBuildingCached) {
                        MainMapFragment mapFragment = calvitiaMapManager.getMainMapFragment();
                        MapPlotter mapPlotter = mapFragment != null ? mapFragment.getMapPlotter() : null;
                        if (mapPlotter != null) {
                            mapPlotter.buildingPlotter().plot(id, this);
                        } else {
                            isPlotSuccessful.set(true); // Prevent the myListener from getting called more than once
                        }
                    }

                    if (myListener != null) {
                        myListener.onMapDataCached(mapDataType, id, isBuildingCached);
                    }

                    if (!isBuildingCached) isPlotSuccessful.set(true);

                    // When the outcome is already marked as handled, this calls onMapDataPlotted
                    // only to clear the building's in-progress mark. The early return there keeps
                    // myListener from getting a plot callback.
                    if (isPlotSuccessful.get()) onMapDataPlotted(mapDataType, id, false);
                }

                @Override
                public void onMapDataPlotted(Common.MapDataType mapDataType, int id, boolean isBuildingPlotted) {
                    // The mark is cleared before the guard, so every path that reaches this method
                    // frees the building for a later call.
                    Queue<MapDataSelection.Listener> waiting;
                    synchronized (selectBuildingAndDraw_Waiting) {
                        selectBuildingAndDraw_PlottingInProgress.remove(buildingId);
                        waiting = selectBuildingAndDraw_Waiting.remove(buildingId);
                    }
                    if (waiting != null) {
                        waiting.forEach(listener -> listener.onMapDataPlotted(mapDataType, id, isBuildingPlotted));
                    }

                    if (isPlotSuccessful.get()) return; // Prevent the listener from getting called more than once

                    if (myListener != null) {
                        Logger.d("selectBuilding::PlotListener: " + id + " isBuildingPlotted " + isBuildingPlotted);

                        myListener.onMapDataPlotted(mapDataType, id, isBuildingPlotted);
                    }

                    // The overlay is applied at most once per listener. It is attempted whatever
                    // the plot result, and retried on later plot callbacks while updateMapOverlay
                    // keeps returning false.
                    if (!isOverLayApplied) {
                        if (updateMapOverlay(buildingId)) isOverLayApplied = true;
                    }
                }
            };

            // A building that maps to no property ID above 0 is reported as not cached instead of
            // being selected.
            int propertyId = MapDataManager.getInstance().getPropertyIdByBuildingId(buildingId);
            if (propertyId > 0) {
                if (mapSelectionManager == null) return;

                mapSelectionManager.setSelectedBuildingId(buildingId, buildingListener);
            } else {
                buildingListener.onMapDataCached(Common.MapDataType.BUILDING, buildingId, false);
            }
        });
    }


    /**
     * This is used for routing buildings. An already plotted building is skipped, and its overlay
     * is applied only after a successful plot, at most once.
     */
    public void plotBuilding(int buildingId) {
        Logger.d("plotBuilding: " + buildingId);

        if (isBuildingPlotted(buildingId)) {
            Logger.d("plotBuilding: Plotting skipped since the building is already plotted for buildingId " + buildingId);

            return;
        }

        MainMapFragment mapFragment = calvitiaMapManager.getMainMapFragment();
        if (mapFragment != null) {
            mapFragment.getMapPlotter().buildingPlotter().plot(buildingId,
                    new MapDataSelection.Listener() {

                        private boolean isOverLayApplied = false;

                        @Override
                        public void onMapDataCached(Common.MapDataType mapDataType, int id, boolean isBuildingCached) {
                        }

                        @Override
                        public void onMapDataPlotted(Common.MapDataType mapDataType, int id, boolean isBuildingPlotted) {
                            if (isBuildingPlotted && !isOverLayApplied) {
                                if (updateMapOverlay(buildingId)) isOverLayApplied = true;
                            }
                        }
                    }
            );
        }
    }

    /**
     * This returns true only when the building's layers and its info both exist. The overlay is
     * then set up for the building's default floor, with the property ID looked up from the
     * building.
     */
    final boolean updateMapOverlay(int buildingId) {
        Logger.d("updateMapOverlay: " + buildingId);

        int propertyId = MapDataManager.getInstance().getPropertyIdByBuildingId(buildingId);

        BuildingLayers buildingLayers = getBuildingLayers(buildingId);
        if (buildingLayers != null) {
            final BuildingInfo buildingInfo = coreApi.buildingManager().getBuildingInfo(buildingId);
            if (buildingInfo != null) {
                buildingLayers.updateMapOverlay(propertyId, buildingId, buildingInfo.getDefaultFloor().getFloorId());

                return true;
            }
        }

        return false;
    }

    public boolean isBuildingPlotted(int buildingId) {
        Logger.d("isBuildingPlotted: " + buildingId);

        MainMapFragment mapFragment = calvitiaMapManager.getMainMapFragment();
        MapPlotter mapPlotter = mapFragment != null ? mapFragment.getMapPlotter() : null;
        MapPlotterForBuilding buildingPlotter = mapPlotter != null ? mapPlotter.buildingPlotter() : null;

        return buildingPlotter != null && buildingPlotter.isBuildingPlotted(buildingId);
    }

    /**
     * Returns the BuildingLayers object for the currently selected building. If no building is selected or the MapSelectionManager is not available, the method will return null.
     *
     * @return The BuildingLayers object for the currently selected building, or null if no building is selected or if the MapSelectionManager is not available.
     */
    @Override
    public BuildingLayers getSelectedBuildingLayers() {
        if (mapSelectionManager == null) return null;

        SelectedLocation selectedLocation = mapSelectionManager.getSelectedLocation();

        return getBuildingLayers(selectedLocation.getBuildingId());
    }

    /**
     * Removes the specified building from the map. If force is false and the building is the user's current building or is involved in a routing session, the building will not be removed. If
     * the MainMapFragment is not available, the method will return false.
     *
     * @param buildingId The ID of the building to remove.
     * @param force      Whether or not to force the removal even if the building is the user's current location.
     * @return true if the building was successfully removed, or false if it was not (e.g. if the building is the user's current location and force is false).
     */
    public boolean removeBuildingFromMap(int buildingId, boolean force) {
        Logger.d("removeBuildingFromMap: building: " + buildingId + ", force: " + force);

        MainMapFragment mapFragment = calvitiaMapManager.getMainMapFragment();
        if (mapFragment == null) return false;

        // Without force, the building where the user last was is kept, and -1 is used when no
        // position is known. Buildings of the current routing session are kept too.
        if (!force) {
            // handle this case where we are on the same building as the position
            Position position = coreApi.locationManager().getLastKnownPosition();
            int curBuildingId = position != null ? position.getBuildingId() : -1;
            if (buildingId == curBuildingId) {
                return false;
            }

            // handle the case where we are in a route session
            if (buildingIdsInvolvedInRoutingSession.contains(buildingId)) {
                return false;
            }
        }

        MapPlotterForBuilding buildingPlotter = mapFragment.getMapPlotter().buildingPlotter();

        // This returns false when there is no building plotter or nothing was deleted.
        return buildingPlotter != null && buildingPlotter.deletePlottedBuilding(buildingId);
    }

    /**
     * Retrieves the PropertyLayers object associated with the given property ID.
     *
     * @param propertyId The ID of the property to retrieve layers for.
     * @return The PropertyLayers object associated with the given property ID, or null if the LayerManager is null.
     */
    public PropertyLayers getPropertyLayer(int propertyId) {
        if (layerManager == null) return null;

        return layerManager.getPropertyLayer(propertyId);
    }

    /**
     * Returns the ID of the currently selected property, or null if the MapSelectionManager is not available.
     *
     * @return The ID of the currently selected property, or null if the MapSelectionManager is not available.
     */
    @Override
    public Integer getSelectedPropertyId() {
        if (mapSelectionManager == null) return null;

        SelectedLocation selectedLocation = mapSelectionManager.getSelectedLocation();

        return selectedLocation.getPropertyId();

    }

    /**
     * Returns the currently selected PropertyData object, or null if no property is selected or the MapSelectionManager is not available.
     *
     * @return the currently selected PropertyData object, or null if no property is selected or the MapSelectionManager is not available.
     */
    public PropertyData getSelectedPropertyData() {
        if (mapSelectionManager == null) return null;

        SelectedLocation selectedLocation = mapSelectionManager.getSelectedLocation();

        return selectedLocation.getPropertyData();
    }

    /**
     * Starts the download process for a property using the specified property ID and download listener.
     *
     * @param context          The context used for downloading the base map layer.
     * @param propertyId       The ID of the property to download.
     * @param downloadListener The listener to receive the download progress and status updates.
     */
    @Override
    public void startPropertyDownload(final Context context, final int propertyId, final PropertyDownloadManager.Listener downloadListener) {
        // This wraps the caller's listener. Failures pass straight through. Raw progress is capped
        // near 90%, and completion is held back until the base map layer download is started and
        // the property's metadata has loaded.
        coreApi.propertyManager().startDownload(propertyId, new PropertyDownloadManager.Listener() {

            private final Map<Integer, ScheduledFuture<?>> scheduledUpdates = new ConcurrentHashMap<>();
            private final Map<Integer, Pair<Integer, Integer>> progressByProperty = new ConcurrentHashMap<>();

            @Override
            public void onFail(int propertyId, Exception exception) {
                downloadListener.onFail(propertyId, exception);
            }

            @Override
            public void onProgress(int propertyId, int progress, int total) {
                Logger.d("DownLoad Progress updated to: " + propertyId + ", " + progress + ", " + total);

                // Once progress reaches 90% of total, the reported value is scaled to 90% of
                // itself, so the bar holds back until the metadata step finishes. For example, 110
                // of 120 is at least 108, so it is reported as 99 of 120. Progress under that
                // line, such as 100 of 120, passes through unchanged.
                if ((float) progress >= total * 0.9f) {
                    Pair<Integer, Integer> progressPair = new Pair<>((int) ((float) progress * 0.9f), total); // ( 90%, 120)
                    Logger.d("DownLoad Progress17 updated " + propertyId + ", " + progress + ", " + total);

                    downloadListener.onProgress(propertyId, progressPair.first, progressPair.second);

                    // Used for updating status because we work with percentage
                    progressByProperty.put(propertyId, progressPair);
                } else downloadListener.onProgress(propertyId, progress, total);
            }

            @Override
            public void onComplete(int propertyId) {
                Logger.d("DownLoad Complete: " + propertyId);

                // The shared downloader refreshes the map when the base map layer arrives.
                MapPackageDownloader mapPackageDownloader = MapPackageDownloader.sharedInstance(context, () -> refreshMap());
                mapPackageDownloader.downloadBaseMapLayer();

                boolean isDeveloperOptionsEnabled = false;
                if (coreApi instanceof CalvitiaCoreApi) {
                    CalvitiaCoreApi calvitiaCoreApi = (CalvitiaCoreApi) coreApi;
                    isDeveloperOptionsEnabled = calvitiaCoreApi.isDeveloperOptionsEnabled();
                }

                // Scheduling to update the progress every 2 seconds
                ScheduledFuture<?> futureDownloadProcessBar = getExecutorService().scheduleWithFixedDelay(() -> advanceProgress(propertyId, downloadListener),
                        2, 2, TimeUnit.SECONDS);
                // The ticker is keyed by property so finishDownload can cancel the right one. It
                // starts after 2 s and repeats 2 s after each run ends, on the shared scheduled
                // pool.
                scheduledUpdates.put(propertyId, futureDownloadProcessBar);

                // The developer-options flag is read once, when the core download completes, and
                // it decides the outcome after the metadata load.
                boolean finalIsDeveloperOptionsEnabled = isDeveloperOptionsEnabled;
                downloadPropertyCmsData(propertyId, e1 -> finishDownload(propertyId, downloadListener, finalIsDeveloperOptionsEnabled, e1));
            }

            private void advanceProgress(int propertyId, PropertyDownloadManager.Listener downloadListener) {
                Logger.d("Advance Progress : " + propertyId);

                Pair<Integer, Integer> progressPair = progressByProperty.get(propertyId);
                if (progressPair != null) {
                    // The stored pair is turned into a whole percentage, and the fraction is
                    // dropped by the int cast. For example, (99, 120) gives 82.5, which becomes
                    // 82. Later pairs are stored against 100, so the number read back is close to
                    // the stored percentage.
                    int percent = (int) (((float) progressPair.first / (float) progressPair.second) * 100);

                    Logger.d("Advance Progress percent: " + percent);

                    // Each tick adds a random 0 or 1 and stores the result against 100. Nothing is
                    // added once the computed percentage is 99 or more, so the ticker can never
                    // report more than 99 on its own. Only finishDownload reports 100 of 100.
                    if (percent < 99) { // Updating progress
                        int random = (new Random()).nextInt(2);

                        progressPair = new Pair<>(percent + random, 100); // (percent, 100)

                        progressByProperty.put(propertyId, progressPair);
                        downloadListener.onProgress(propertyId, progressPair.first, progressPair.second);
                    }
                }
            }

            private void finishDownload(int propertyId, PropertyDownloadManager.Listener downloadListener, boolean isDeveloperOptionsEnabled, Exception e) {
                Logger.d("DownLoad Complete20: " + propertyId);

                // 100 of 100 is sent before the ticker is cancelled and before the complete or
                // fail callback. So the bar always ends full, even when the download then fails.
                downloadListener.onProgress(propertyId, 100, 100);

                ScheduledFuture<?> scheduledFuture = scheduledUpdates.get(propertyId);
                if (scheduledFuture != null) {
                    // Cancelling with interrupt stops a tick that is in progress. Removing the
                    // entry and the progress pair keeps a later download of the same property from
                    // reusing old state.
                    scheduledFuture.cancel(true);
                    scheduledUpdates.remove(propertyId);
                }

                progressByProperty.remove(propertyId); // This is used for updating status because we work with percentage

                // With developer options on, completion is reported even if the metadata step
                // passed an exception. Otherwise a non-null exception turns into onFail.
                if (isDeveloperOptionsEnabled || e == null) {
                    downloadListener.onComplete(propertyId);
                } else {
                    downloadListener.onFail(propertyId, e);
                }
            }

        });
    }

    private void downloadPropertyCmsData(int propertyId, Consumer<Exception> onComplete) {
        if (!(coreApi instanceof CalvitiaCoreApi)) {
            onComplete.accept(null);
            return;
        }
        try {
            CalvitiaCoreApi calvitiaCoreApi = (CalvitiaCoreApi) coreApi;
            calvitiaCoreApi.getMetadataRepository().loadPropertyAndItsBuildings(propertyId).whenComplete((loaded, throwable) -> {
                if (throwable != null) {
                    onComplete.accept(throwable instanceof Exception ? (Exception) throwable : new Exception(throwable));
                } else {
                    onComplete.accept(null);
                }
            });

        } catch (CalvitiaCoreApi.CalvitiaServiceNotInitException ignored) {
        }
    }

    /**
     * Selects a property and downloads/plots it if needed.
     *
     * @param propertyId       The ID of the property to select.
     * @param selectedListener The listener to receive the selection and plot status.
     */
    @Override
    public void selectPropertyAndDrawIfNeeded(int propertyId, final MapApi.SelectPropertyListener selectedListener) {
        Logger.d("selectPropertyAndDrawIfNeeded: " + propertyId);

        // Listener callbacks for this call are delivered on this dedicated thread, named after the
        // property. They never arrive on the caller's thread or the main thread, except in the
        // already-selected case below.
        HandlerThread handlerThread = new HandlerThread("selectPlot_" + propertyId);
        handlerThread.start();
        Handler handler = new Handler(handlerThread.getLooper());

        Number selectedPropertyId = getSelectedPropertyId();
        // If the property is already selected, the listener gets onCached(true) and
        // onPlotted(true) at once on the calling thread. Nothing is reloaded, replotted or
        // recentred.
        if (selectedPropertyId != null && selectedPropertyId.intValue() == propertyId) {
            handlerThread.quitSafely();
            if (selectedListener != null) {
                selectedListener.onCached(true, propertyId);
                selectedListener.onPlotted(true, propertyId);
            }

            Logger.d("selectPropertyAndDrawIfNeeded: Property is already selected by MapSelectionManager skipping the operation for property ID: " + propertyId);

            return;
        }

        // One listener instance serves the whole selection. Property and building cache and plot
        // callbacks all come back here, because the plotters are handed this same listener.
        MapDataSelection.Listener myListener = new MapDataSelection.Listener() {

            volatile boolean isCacheNotified, isPlotNotified;
            ScheduledFuture<?> scheduledCachedCompleteSignal, scheduledPlottingCompleteSignal;

            @Override
            public void onMapDataCached(Common.MapDataType mapDataType, int id, boolean isPropertyCached) {
                Logger.d(mapDataType + ", " + id + ", isCached " + isPropertyCached);

                // The pending signal lives in a field of this call's listener, so callbacks of
                // other selections do not cancel it.
                if (scheduledCachedCompleteSignal != null && !scheduledCachedCompleteSignal.isCancelled()) {
                    scheduledCachedCompleteSignal.cancel(true);
                }

                // This is a debounce: every cached callback restarts a 2 s timer, so the caller
                // hears once, 2 s after the last callback. For example, callbacks at 0 s and 1.5 s
                // give one onCached at 3.5 s. The caller always receives true, whatever
                // isPropertyCached was.
                scheduledCachedCompleteSignal = getExecutorService().schedule(() -> {
                    notifyCached(selectedListener, handler, propertyId);
                }, 2000, TimeUnit.MILLISECONDS);

                MainMapFragment mapFragment = calvitiaMapManager.getMainMapFragment();
                if (mapFragment != null) {
                    if (mapDataType == Common.MapDataType.PROPERTY) {
                        // A cached property is plotted with this same listener, so its plot result
                        // arrives in onMapDataPlotted. A cached building is plotted in full.
                        mapFragment.getMapPlotter().propertyPlotter().plot(id, this);
                    } else if (mapDataType == Common.MapDataType.BUILDING) {
                        // plot the whole building
                        mapFragment.getMapPlotter().buildingPlotter().plot(id, this);
                    }
                }
            }

            private void notifyCached(final SelectPropertyListener selectedListener, Handler finalHandler, int propertyId) {
                if (!isCacheNotified) {
                    if (selectedListener != null) {
                        // The delivery is posted to this call's handler thread, while the flag
                        // below is set on the scheduler thread.
                        finalHandler.post(() -> deliverCached(selectedListener, propertyId)); // runs on another thread
                        if (scheduledCachedCompleteSignal != null) {
                            scheduledCachedCompleteSignal.cancel(true);
                        }
                    }
                    // The flag is set even when there is no listener, so onCached is delivered at
                    // most once per call.
                    isCacheNotified = true;
                    quitHandlerThreadIfDone();
                }
            }

            private void quitHandlerThreadIfDone() {
                if (isCacheNotified && isPlotNotified) handlerThread.quitSafely();
            }

            private static void deliverCached(SelectPropertyListener selectedListener, int propertyId) {
                selectedListener.onCached(true, propertyId);
            }

            @Override
            public void onMapDataPlotted(Common.MapDataType mapDataType, int id, boolean isPlotted) {
                Logger.d(mapDataType + ", " + id + ", isPlotted " + isPlotted);
                Logger.dStacktrace("onMapDataPlotted: Stack trace");

                if (scheduledPlottingCompleteSignal != null && !scheduledPlottingCompleteSignal.isCancelled()) {
                    scheduledPlottingCompleteSignal.cancel(true);
                }

                // This timer works the same way as the cached one. The caller gets the isPlotted
                // value of the last plot callback in the burst, 2 s after it arrives.
                scheduledPlottingCompleteSignal = getExecutorService().schedule(() -> {
                    notifyPlotted(selectedListener, handler, isPlotted, propertyId, id);
                }, 2000, TimeUnit.MILLISECONDS);
            }

            private void notifyPlotted(final SelectPropertyListener selectedListener, Handler finalHandler, boolean isPlotted, int propertyId, int id) {
                if (!isPlotNotified) {
                    if (selectedListener != null) {
                        finalHandler.post(() -> deliverPlotted(selectedListener, isPlotted, propertyId)); // runs on another thread
                        if (scheduledPlottingCompleteSignal != null) {
                            scheduledPlottingCompleteSignal.cancel(true);
                        }

                        // Recentring and building selection happen only after a successful plot,
                        // and only on the first plot notification of this call.
                        if (isPlotted) {
                            IZone currentUserZone = coreApi.locationManager().getCurrentUserZone();
                            boolean isOnTheSamePropertyAsUser = currentUserZone != null && currentUserZone.getPropertyId() == propertyId;
                            Entity entity = getSelectedEntity();

                            boolean hasEntityInSameProperty = entity != null && entity.getPropertyId() == propertyId;

                            // Recentring is skipped when the user is on this property, when the
                            // selected entity belongs to it, or while a route request is waiting
                            // for its answer. In any of these cases the camera is left alone and
                            // follow mode is not turned off.
                            boolean isRoutingInTheSameProperty = isOnTheSamePropertyAsUser || hasEntityInSameProperty || isRouteRequestInProgress.get();

                            if (!isRoutingInTheSameProperty) {
                                centerPropertyInMap();
                                setCameraFollowUser(false);
                            }

                            // The user's own building wins when the user is on this property with
                            // a positive building ID. Otherwise the property's default building is
                            // used. An ID of 0 or less means no building is selected.
                            int selectedBuildingId = -1;
                            if (isOnTheSamePropertyAsUser && currentUserZone.getBuildingId() > 0) {
                                selectedBuildingId = currentUserZone.getBuildingId();
                            } else {
                                // if the user is not on this property then get current building of the property
                                PropertyInfo propertyInfo = coreApi.propertyManager().getInfo(propertyId);
                                if (propertyInfo != null) {
                                    selectedBuildingId = propertyInfo.getDefaultBuildingId();
                                }
                            }

                            if (selectedBuildingId > 0) {
                                // This goes through the per-building in-flight guard, so it does
                                // nothing if that building is already being drawn.
                                selectBuildingAndDrawIfNeeded(selectedBuildingId, null);
                            }
                        }
                    }

                    isPlotNotified = true;
                    quitHandlerThreadIfDone();
                }
            }

            private static void deliverPlotted(SelectPropertyListener selectedListener, boolean isPlotted, int propertyId) {
                selectedListener.onPlotted(isPlotted, propertyId);
            }
        };

        if (mapSelectionManager == null) {
            handlerThread.quitSafely();
            return;
        }

        mapSelectionManager.selectAndCacheProperty(propertyId, myListener);
    }

    /**
     * Removes the specified property, including all its buildings and entities, from the map and unloads it from memory. If the target property is the user's current property, the method does
     * nothing.
     *
     * @param targetPropertyId The ID of the property to remove.
     */
    @Override
    public void removePropertyFromMap(int targetPropertyId) {
        // The user's current property is never removed. The current zone is checked first, then
        // the last known position, and -2 is used when neither is known.
        Logger.d("RemovePropertyFromMap: " + targetPropertyId);

        IZone currentUserZone = coreApi.locationManager().getCurrentUserZone();
        int curPropertyId;
        if (currentUserZone != null) {
            curPropertyId = currentUserZone.getPropertyId();
        } else {
            Position position = coreApi.locationManager().getLastKnownPosition();
            curPropertyId = (position != null) ? position.getPropertyId() : -2;
        }
        if (curPropertyId == targetPropertyId) {
            Logger.d("Removing the current Property " + curPropertyId + "| " + targetPropertyId);
            return;
        }

        if (layerManager == null || mapSelectionManager == null) return;

        MainMapFragment mapFragment = calvitiaMapManager.getMainMapFragment();
        if (mapFragment == null) return;

        // step 1: remove from plotted list
        MapPlotterForProperty propertyPlotter = mapFragment.getMapPlotter().propertyPlotter();
        propertyPlotter.removePlottedProperty(targetPropertyId);

        // step 2: release memory for this property layer
        layerManager.deletePropertyLayers(targetPropertyId);

        // step 3: also purge buildings in this property, because we don't need them anymore
        PropertyData propertyData = coreApi.propertyManager().getCached(targetPropertyId);

        // step 4: clean up plotted property and buildings
        if (propertyData == null) {
            // When the property is not cached, its buildings stay plotted and nothing is unloaded
            // or redrawn.
            return;
        }

        BuildingInfoMapIterator buildingInfoMapIterator = propertyData.getPropertyInfo().getBuildingInfoMap().getIterator();
        while (buildingInfoMapIterator.hasNext()) {
            buildingInfoMapIterator.next();
            // Force is used here, so buildings of this property that are in a route or hold the
            // user are removed as well.
            removeBuildingFromMap(buildingInfoMapIterator.getKey(), true);
        }

        // step 5: unload property from cache to drastically release memory
        coreApi.propertyManager().unload(targetPropertyId);
        UpdateMapEvent updateMapEvent = new UpdateMapEvent();
        updateMapEvent.setIfRedrawMap(true);
        calvitiaMapManager.getMainMapFragment().onUpdateMapEvent(updateMapEvent);

        // The selection is cleared to -1 only if it still points at the removed property.
        if (getSelectedLocation().getPropertyId() == targetPropertyId)
            mapSelectionManager.setSelectedPropertyId(-1, null);
    }

    /**
     * Initializes all property layers for the given property ID. If the LayerManager is not available or the property is not cached, the method will return without performing any action.
     *
     * @param propertyId      The ID of the property to initialize layers for.
     * @param listener        The VectorElementEventListener to receive event notifications for the property layers.
     * @param entityToPinHost The ICalvitiaVectorTileClicked to receive pin tile notifications for the property layers.
     */
    public void initPropertyLayer(int propertyId, VectorElementEventListener listener, ICalvitiaVectorTileClicked entityToPinHost) {
        Logger.d("initPropertyLayer: " + propertyId);

        // Layers are added only for a property that is already cached.
        PropertyData cachedPropertyData = coreApi.propertyManager().getCached(propertyId);

        if (layerManager == null) return;
        if (cachedPropertyData == null) return;

        int propertyEntitySize = cachedPropertyData.getPropertyEntities().size();

        if (propertyEntitySize < 300) {
        }


        MainMapFragment mainMapFragment = calvitiaMapManager.getMainMapFragment();
        layerManager.addPropertyLayer(propertyId, listener, entityToPinHost, mainMapFragment, this);
    }

    public boolean isPropertyPlotted(int propertyId) {
        MainMapFragment mapFragment = calvitiaMapManager.getMainMapFragment();
        MapPlotter mapPlotter = mapFragment != null ? mapFragment.getMapPlotter() : null;
        MapPlotterForProperty propertyPlotter = mapPlotter != null ? mapPlotter.propertyPlotter() : null;

        return propertyPlotter != null && propertyPlotter.isPropertyPlotted(propertyId);
    }

    /**
     * Returns the current navigation instruction being followed by the device's user, if routing and positioning are permitted for the SDK. Otherwise, returns null.
     *
     * @return The current navigation instruction being followed, or null if routing or positioning is not permitted.
     */
    @Override
    public RouteNode getCurNavigationInstruction() {
        // Both routing and positioning permissions are needed. Without them, this returns null.
        if (!(SdkPermissionsWrapper.getInstance(mContext).isRouting() && SdkPermissionsWrapper.getInstance(mContext).isPositioning()))
            return null;
        if (routingMapManager == null) return null;

        return routingMapManager.getCurrentNavigationInstruction();
    }

    /**
     * Switch to specified route and display it on the map.
     *
     * @param route The new route to switch to.
     */
    @Override
    public void switchRoute(Route route) {
        if (!SdkPermissionsWrapper.getInstance(mContext).isRouting()) return;
        if (routingMapManager == null) return;

        routingMapManager.showRoute(route);
    }

    /**
     * Switch the map to display the specified route segment.
     *
     * @param routeSegment The route segment to display on the map.
     */
    @Override
    public void switchRouteSegment(RouteSegment routeSegment) {
        if (!SdkPermissionsWrapper.getInstance(mContext).isRouting()) return;
        if (routingMapManager == null) return;

        routingMapManager.focusSegment(routeSegment);
    }


    /**
     * Stops navigation by clearing it from the routing map manager and re-enabling automated click processing.
     */
    @Override
    public void stopNavigation() {
        if (!(SdkPermissionsWrapper.getInstance(mContext).isRouting() && SdkPermissionsWrapper.getInstance(mContext).isPositioning()))
            return;
        if (routingMapManager == null) return;

        // Clearing the set lets removeBuildingFromMap remove these buildings again. Entity
        // selection is switched back on before navigation is cleared.
        buildingIdsInvolvedInRoutingSession.clear();

        changeAutomatedClickProcessingState(true);

        routingMapManager.stopNavigation();
    }

    /**
     * Starts navigation for the specified route and notifies the provided RoutingStatusCallback of the routing status.
     *
     * @param route    the route to navigate
     * @param callback the RoutingStatusCallback to notify of routing status updates
     */
    @Override
    public void startNavigation(Route route, RoutingStatusCallback callback) {
        if (!(SdkPermissionsWrapper.getInstance(mContext).isRouting() && SdkPermissionsWrapper.getInstance(mContext).isPositioning()))
            return;
        if (routingMapManager == null) return;

        // Segments without a building, marked with -1, are left out. Each building in the route is
        // plotted if it is not already.
        buildingIdsInvolvedInRoutingSession = route.getSegments().stream()
                .map(RouteSegment::getBuildingId)
                .filter(buildingId -> buildingId != -1)
                .collect(Collectors.toSet());
        buildingIdsInvolvedInRoutingSession.forEach(this::plotBuilding);

        // Entity selection stays off until stopNavigation or clearAllRoutes.
        changeAutomatedClickProcessingState(false);

        routingMapManager.startNavigation(route, callback);
    }

    /**
     * Buildings in this set survive a non-forced removeBuildingFromMap. The set is replaced, not
     * merged, by startNavigation and requestRouting, and cleared by stopNavigation and onDestroy.
     */
    private Set<Integer> buildingIdsInvolvedInRoutingSession = new HashSet<>();

    /**
     * Requests routing for the given RouteRequest and notifies the provided RoutingRequestCallback of the routing status.
     *
     * @param routeRequest          the request for routing
     * @param routingRequestCallback the RoutingRequestCallback to notify of routing status updates
     */
    @Override
    public void requestRouting(RouteRequest routeRequest, RoutingRequestCallback routingRequestCallback) {
        Logger.d("requestRouting: destination: " + routeRequest.getDestinationWaypoints().size());

        // Destination waypoints with a null building are left out. The set replaces the one from
        // any earlier request or navigation.
        buildingIdsInvolvedInRoutingSession = routeRequest.getDestinationWaypoints().stream()
                .map(Waypoint::getBuildingId)
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        buildingIdsInvolvedInRoutingSession.forEach(this::plotBuilding);

        isRouteRequestInProgress.set(true);

        coreApi.routingManager().requestRouting(routeRequest, new RoutingRequestCallback() {
            @Override
            public void onSuccess(RoutingResponse routingResponse) {
                if (routingMapManager != null) {
                    routingMapManager.onRoutingResponse(routingResponse, false);
                }

                routingRequestCallback.onSuccess(routingResponse);

                isRouteRequestInProgress.set(false);
            }

            @Override
            public void onError(CppRouteResponse.SDKErrorType sdkErrorType, List<String> alertIds) {
                routingRequestCallback.onError(sdkErrorType, alertIds);

                isRouteRequestInProgress.set(false);
            }
        });

        // Click processing is turned off after the request is sent, and the routing callbacks do
        // not turn it back on.
        changeAutomatedClickProcessingState(false);
    }

    /**
     * Clears all routes from the map and re-enables automated click processing.
     */
    @Override
    public void clearAllRoutes() {
        if (routingMapManager != null) routingMapManager.clearRouting();

        changeAutomatedClickProcessingState(true);
    }

    /**
     * Clears all route segments for the specified building from the map.
     *
     * @param buildingId The ID of the building to clear routes for.
     */
    @Override
    public void clearBuildingRoutes(int buildingId) {
        PlotHelper.clearBuildingRoutes(buildingId, this);
    }

    /**
     * Clears all route segments for the specified property from the map.
     *
     * @param propertyId The ID of the property to clear routes for.
     */
    @Override
    public void clearPropertyRoutes(int propertyId) {
        PlotHelper.clearPropertyRoutes(propertyId, this);
    }

    /**
     * Set the language code for the text labels in the map.
     *
     * @param appLanguageCode a string representing the language code (e.g., "en" for English, "fr" for French, etc.)
     */
    @Override
    public void setLanguageCode(String appLanguageCode) {
        coreApi.config().setLanguageCode(appLanguageCode);

        // update styles with new language
        if (layerManager != null) layerManager.refreshAllStyles();
    }

    /**
     * Resumes the core API and notifies it that the app has come to the foreground.
     */
    @Override
    public void onResume() {
        coreApi.onResume();
    }

    /**
     * Pauses the core API and notifies it that the app has gone to the background.
     */
    @Override
    public void onPause() {
        coreApi.onPause();
    }

    /**
     * Performs cleanup and destroys all data and objects associated with the CalvitiaMapApi.
     */
    @Override
    public void onDestroy() {
        // Listeners and routing state are cleared before the executors stop. shutdownNow drops
        // queued tasks and interrupts running ones.
        layerManager.onDestroy();

        mapOverLayRepository.onDestroy();

        coreApi.locationManager().removeNearbyPropertyChangeListener(nearbyPropertiesChangeListener);

        synchronized (mapSelectionChangeListeners) {
            mapSelectionChangeListeners.clear();
        }

        buildingIdsInvolvedInRoutingSession.clear();

        calvitiaMapManager.unregisterObservers();
        calvitiaMapManager.onDestroy();

        calvitiaMapEventManager.onDestroy();

        if (mScheduledExecutorService != null && !mScheduledExecutorService.isShutdown())
            mScheduledExecutorService.shutdownNow();
        mScheduledExecutorService = null;

        // The field is reset to null. A later call to a queuing method creates a new executor, so
        // the instance still works after destroy.
        if (mSetupExecutor != null && !mSetupExecutor.isShutdown()) mSetupExecutor.shutdownNow();

        mSetupExecutor = null;

        // The core is destroyed only when this instance created it.
        if (!userSuppliedCoreApi) {
            coreApi.onDestroy();
        }

        // Suggest garbage collection for memory cleanup
        System.gc();
        System.runFinalization();
    }

    /**
     * Adds a custom view with tag to the main map fragment.
     *
     * @param tag  the tag for the data
     * @param view The custom view to add to the main map fragment.
     * @return The tag attached to the custom view
     */
    @Override
    public String addViewToMapFragment(String tag, View view) {
        return calvitiaMapManager.addView(tag, view);
    }

    /**
     * Retrieves the view with the specified tag that was added to the map fragment.
     *
     * @param tag The tag of the view.
     * @return The view attached to the tag
     */
    @Override
    public View getViewOnMap(String tag) {
        return calvitiaMapManager.getViewOnMap(tag);
    }

    /**
     * Removes a custom view from the main map fragment tagged to the view
     *
     * @param tag The tag to remove.
     */
    @Override
    public void removeViewFromMap(String tag) {
        calvitiaMapManager.removeViewFromMap(tag);
    }


    /**
     * @return The `CoreApi` object used by this SDK.
     */
    @Override
    public CoreApi getCoreApi() {
        return coreApi;
    }

    /**
     * Returns the `CalvitiaMapManager` object used by this API.
     *
     * @return The `CalvitiaMapManager` object used by this API.
     */
    @Override
    public CalvitiaMapManager getCalvitiaMapManager() {
        return calvitiaMapManager;
    }

    /**
     * Returns the `LayerManager` object for managing Calvitia map layers.
     *
     * @return The `LayerManager` object for managing Calvitia map layers.
     */
    @Override
    public LayerManager getLayerManager() {
        return layerManager;
    }

    /**
     * Retrieves the MapSelectionManager instance used by this API.
     *
     * @return The MapSelectionManager instance used by this API.
     */
    protected MapSelectionManager getMapSelectionManager() {
        return mapSelectionManager;
    }

    /**
     * Retrieves the RouteMapController instance used by this API.
     *
     * @return The RouteMapController instance used by this API.
     */
    protected RouteMapController getRoutingMapManager() {
        return routingMapManager;
    }

    /**
     * Retrieves the EntitySelectionManager instance used by this API.
     *
     * @return The EntitySelectionManager instance used by this API.
     */
    protected EntitySelectionManager getEntitySelectionManager() {
        return entitySelectionManager;
    }

    /**
     * Returns the MapEventManager instance used by this Calvitia Map instance.
     *
     * @return The MapEventManager instance used by this Calvitia Map instance.
     */
    public CalvitiaMapEventManager getCalvitiaMapEventManager() {
        return calvitiaMapEventManager;
    }

    /**
     * Returns the `MercatorZone` corresponding to the current focus position in the map.
     *
     * @return The `MercatorZone` corresponding to the current focus position in the map, or null if it cannot be determined or lies outside the current floor of the focused building.
     */
    @Override
    public MercatorZone getMapFocusZone() {
        CalvitiaMapViewStatus mapStatus = getMapStatus();
        if (mapStatus == null) return null;

        Mercator focusPosition = mapStatus.getFocusPosition();
        if (focusPosition == null) return null;

        IZone zone = coreApi.utilities().findPropertyAndBuilding(focusPosition);
        // -1 IDs mean the focus point is outside every property or building.
        int propertyId = zone != null ? zone.getPropertyId() : -1;
        int buildingId = zone != null ? zone.getBuildingId() : -1;

        int floorId = -1;
        // Inside a building, this returns null if its layers are missing or the point lies outside
        // the floor currently shown.
        if (buildingId > 0) {
            BuildingLayers buildingLayers = getBuildingLayers(buildingId);
            if (buildingLayers == null) return null;

            floorId = buildingLayers.getCurrentFloorId();
            if (!coreApi.utilities().isPointWithinFloorBoundary(focusPosition, floorId)) return null;
        }

        return new MercatorZone.Builder()
                .setPropertyId(propertyId)
                .setBuildingId(buildingId)
                .setFloorId(floorId)
                .setMercator(focusPosition)
                .build();
    }

    /**
     * Adds a MapSelectionChangeListener to the set of listeners that are notified when the map selection changes.
     *
     * @param mapSelectionChangeListener The MapSelectionChangeListener to add.
     */
    @Override
    public void addMapSelectionChangeListener(MapSelectionChangeListener mapSelectionChangeListener) {
        synchronized (mapSelectionChangeListeners) {
            mapSelectionChangeListeners.add(mapSelectionChangeListener);
        }
    }

    /**
     * Removes the specified MapSelectionChangeListener from the set of listeners that are notified when the map selection changes.
     *
     * @param mapSelectionChangeListener The MapSelectionChangeListener to remove.
     */
    @Override
    public void removeMapSelectionChangeListener(MapSelectionChangeListener mapSelectionChangeListener) {
        synchronized (mapSelectionChangeListeners) {
            mapSelectionChangeListeners.remove(mapSelectionChangeListener);
        }
    }

    @Override
    public boolean addTopNotificationBarHeightListener(MapTopNotificationBarHeightListener topNotificationBarHeightListener) {
        BaseMapFragment mapFragment = calvitiaMapManager.getMainMapFragment();
        return mapFragment != null && mapFragment.addTopNotificationBarHeightListener(topNotificationBarHeightListener);
    }


    @Override
    public boolean removeTopNotificationBarHeightListener(MapTopNotificationBarHeightListener topNotificationBarHeightListener) {
        BaseMapFragment mapFragment = calvitiaMapManager.getMainMapFragment();
        return mapFragment != null && mapFragment.removeTopNotificationBarHeightListener(topNotificationBarHeightListener);
    }

    @Override
    public int getTopNotificationBarHeight() {
        BaseMapFragment mapFragment = calvitiaMapManager.getMainMapFragment();
        return (mapFragment != null) ? mapFragment.getTopNotificationBarHeight() : 0;
    }

    @Override
    public MapOverlayRepository mapOverLayRepository() {
        return mapOverLayRepository;
    }

    private synchronized ExecutorService getSetupExecutor() {
        // This is single-threaded, so queued selection, highlight and camera tasks run one at a
        // time in the order they were submitted.
        if (mSetupExecutor == null ||  mSetupExecutor.isShutdown()) {
            mSetupExecutor = Executors.newSingleThreadExecutor();
        }

        return mSetupExecutor;
    }

    private synchronized ScheduledExecutorService getExecutorService() {
        if (mScheduledExecutorService == null || mScheduledExecutorService.isShutdown()) {
            // These 8 threads are shared by the download progress tickers and the 2 s selection
            // signals.
            mScheduledExecutorService = Executors.newScheduledThreadPool(8);
        }

        return mScheduledExecutorService;
    }
}
