/*
 * Keeps the map's selected property and building in step with explicit selection requests and with
 * the set of nearby properties. Requests to setSelectedPropertyId or setSelectedBuildingId check
 * that the needed data is cached, choose a building, and go through applySelection. applySelection
 * updates the shared SelectedLocation, notifies the core and listeners, can restrict map panning,
 * and reports a building change only once that building is plotted. Nearby-property add and remove
 * events run on a private handler thread: additions cancel pending unloads, may start repeated
 * select-and-cache attempts and start package downloads, while removals cancel those retries and
 * schedule a delayed unload.
 */
package com.calvitia.map.models.selection;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.SparseArray;

import com.calvitia.corepositioning.cppObjects.swig.Common.MapDataType;
import com.calvitia.corepositioning.cppObjects.swig.CppPropertyData;
import com.calvitia.corepositioning.cppObjects.swig.CppPropertyInfo;
import com.calvitia.corepositioning.cppObjects.swig.IZone;
import com.calvitia.corepositioning.cppObjects.swig.Mercator;
import com.calvitia.map.CalvitiaMapApi;
import com.calvitia.map.listeners.CalvitiaMapNotification;
import com.calvitia.map.models.interfaces.MapDataSelection;
import com.calvitia.map.position.UpdateMapEvent;
import com.calvitia.map.utils.MapPackageDownloader;
import com.calvitia.map.views.MapParams;
import com.calvitia.map.views.CalvitiaMapBounds;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.core.utils.Logger;
import com.calvitia.positioning.coreObjects.BuildingData;
import com.calvitia.positioning.coreObjects.PropertyData;
import com.calvitia.positioning.coreObjects.PropertyInfo;
import com.calvitia.positioning.cppObjects.local_interfaces.OnNearbyLocationChangeListener;
import com.calvitia.positioning.interfaces.PropertyDataDownloadListener;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class MapSelectionManager implements OnNearbyLocationChangeListener {
    private final CalvitiaMapApi mapApi;
    private final CoreApi coreApi;
    private Context context;
    private Handler handler;
    private SelectedLocationChangeListener locationChangeListener;
    private SelectedLocation selectedLocation;
    /**
     * Pending delayed unloads posted on handler, keyed by property id, so a property that comes
     * back nearby within the delay can have its unload cancelled.
     */
    private SparseArray<Runnable> removalTasks = new SparseArray<>();
    /**
     * Pending select-and-cache attempts keyed by property id; an entry is reposted after each
     * failed attempt and dropped on success or when the property leaves the nearby set.
     */
    private SparseArray<Runnable> retryTasks = new SparseArray<>();
    /**
     * Nearby properties already handled; setSelectedPropertyId keeps these on the map when the
     * selection moves away from them, and unloadPropertyIfUnused takes them out again.
     */
    private Set<Integer> addedPropertyIds = Collections.synchronizedSet(new HashSet<>());


    public MapSelectionManager(Context context, CalvitiaMapApi calvitiaMapApi) {
        // A dedicated thread runs the nearby-property handling, keeping its delayed tasks and
        // retries off the caller's thread.
        HandlerThread handlerThread = new HandlerThread("MapSelectionManager");
        handlerThread.start();

        // Only the application context is kept, so the manager does not hold on to a shorter-lived
        // context.
        this.context = context.getApplicationContext();
        mapApi = calvitiaMapApi;
        coreApi = mapApi.getCoreApi();

        handler = new Handler(handlerThread.getLooper());
        selectedLocation = new SelectedLocation(coreApi);
    }

    public void setupMapSelectionBasedOnNearbyProperties() {
        // Seeds the manager with the properties already nearby, through the same path the listener
        // callback uses.
        var nearbyProperties = coreApi.locationManager().getNearbyProperties();
        onNearbyPropertiesAdded(nearbyProperties);
    }

    public SelectedLocation getSelectedLocation() {
        return selectedLocation;
    }

    /**
     * If the building is already selected, both callbacks report success at once; a negative id
     * returns without any callback.
     */
    public synchronized void setSelectedBuildingId(int buildingId, MapDataSelection.Listener listener) {
        if (selectedLocation.getBuildingId() == buildingId) {
            if (listener != null)
                listener.onMapDataCached(MapDataType.BUILDING, buildingId, true);
            if (listener != null)
                listener.onMapDataPlotted(MapDataType.BUILDING, buildingId, true);
            return;
        }

        if (buildingId < 0) {
            return;
        }

        // Cached building data gives the owning property id directly; otherwise the building is
        // downloaded first and selection resumes in onBuildingDataLoaded.
        var cachedData = coreApi.buildingManager().getCachedBuildingData(buildingId);
        if (cachedData != null) {
            selectBuildingInProperty(cachedData.getPropertyId(), buildingId, listener);
        } else {
            coreApi.buildingManager().downloadAndCache(buildingId, buildingData ->
                onBuildingDataLoaded(buildingId, listener, buildingData)
            );
        }
    }

    /**
     * A null result means the download failed, which is reported only as a failed cache step.
     */
    private void onBuildingDataLoaded(int buildingId, MapDataSelection.Listener listener, BuildingData buildingData) {
        if (buildingData == null) {
            Logger.wtf("setSelectedBuildingId: Failed to select buildingId: %s, could not download building data", buildingId);
            if (listener != null)
                listener.onMapDataCached(MapDataType.BUILDING, buildingId, false);
        } else {
            selectBuildingInProperty(buildingData.getPropertyId(), buildingId, listener);
        }
    }

    /**
     * The building is selected only if its property's data is already in memory; it does not load
     * the property, so callers must cache it first, for example via selectAndCacheProperty.
     */
    private void selectBuildingInProperty(int propertyId, int buildingId, MapDataSelection.Listener listener) {
        if (coreApi.propertyManager().getCached(propertyId) == null) {
            Logger.wtf("setSelectedBuildingId: Want to select propertyId: %s, but property data not exists in memory", propertyId);
            if (listener != null)
                listener.onMapDataCached(MapDataType.BUILDING, buildingId, false);
            return;
        }

        if (listener != null)
            listener.onMapDataCached(MapDataType.BUILDING, buildingId, true);

        applySelection(propertyId, buildingId, listener);
    }

    public void setSelectedLocationChangeListener(SelectedLocationChangeListener listener) {
        locationChangeListener = listener;
    }


    /**
     * Selects a property and picks a building inside it; -1 clears the selection, passing -1 for
     * both property and building to applySelection.
     */
    public synchronized void setSelectedPropertyId(int propertyId, MapDataSelection.Listener listener) {
        // check that we ask the same
        if (selectedLocation.getPropertyId() == propertyId) {
            if (listener != null)
                listener.onMapDataCached(MapDataType.PROPERTY, propertyId, true);
            if (listener != null)
                listener.onMapDataPlotted(MapDataType.PROPERTY, propertyId, true);
            return;
        }

        if (propertyId == -1) {
            applySelection(-1, -1, listener);
            return;
        }

        //================ DRAW ===================
        SelectedLocation selectedLocation = mapApi.getSelectedLocation();
        int currentPropertyId = selectedLocation.getPropertyId();

        // The previously selected property is removed from the map unless it is in the nearby set,
        // which keeps nearby properties drawn after the user selects another one.
        if ((selectedLocation.isPropertySelected()) &&
            (currentPropertyId != propertyId) &&
                !addedPropertyIds.contains(currentPropertyId)
        ) {
            mapApi.removePropertyFromMap(currentPropertyId);
        }

        PropertyData propertyData = coreApi.propertyManager().getCached(propertyId);

        if (propertyData == null) {
            Logger.wtf("setSelectedPropertyId: Want to select propertyId: %s, but property data not exists in memory", propertyId);
            if (listener != null)
                listener.onMapDataPlotted(MapDataType.PROPERTY, propertyId, false);
            return;
        }

        var info = propertyData.getPropertyInfo();

        if (info == null) {
            Logger.wtf("setSelectedPropertyId: Want to select property: %s,  but do not have any property info", propertyId);
            if (listener != null)
                listener.onMapDataPlotted(MapDataType.PROPERTY, propertyId, false);
            return;
        }

        // Building choice, in order: the user's current building if the user stands inside this
        // property with a positive building id, else the default building when the property has
        // exactly one, else -1 for none.
        int buildingId = -1;
        // we try to find user building only if it's inside the propertyId
        IZone userZone = coreApi.locationManager().getCurrentUserZone();
        if ((userZone != null) &&
                (userZone.getPropertyId() == propertyId) &&
                (userZone.getBuildingId() > 0)
        ) {
            buildingId = userZone.getBuildingId();
        }
        else if (info.getBuildingInfos().size() == 1) {
            buildingId = info.getDefaultBuildingId();
        }

        applySelection(propertyId, buildingId, listener);

        // With a building chosen, the draw request reports the plotted result to the listener;
        // without one, the property alone counts as plotted.
        if (buildingId > 0) {
            mapApi.selectBuildingAndDrawIfNeeded(buildingId, listener);
        } else {
            if (listener != null) {
                listener.onMapDataPlotted(MapDataType.PROPERTY, propertyId, true);
            }
        }

    }


    /**
     * Applies a new selection and fires change notifications only for the parts that differ from
     * the previous SelectedLocation.
     */
    private void applySelection(int propertyId, int buildingId, MapDataSelection.Listener listener) {
        Logger.dStacktrace("select: Stack trace,  propertyId " + propertyId + ", buildingId " + buildingId);

        var prevPropertyId = selectedLocation.getPropertyId();
        var prevBuildingId = selectedLocation.getBuildingId();


        // True when the property changes; only then are the notification, listener, stored
        // selection and core selection updated.
        boolean isTheSameProperty = propertyId != prevPropertyId;


        if (isTheSameProperty) {
            CalvitiaMapNotification.post(CalvitiaMapNotification.Type.propertyChange, propertyId);
            if (locationChangeListener != null) {
                locationChangeListener.onPropertySelectionChange(propertyId, buildingId);
            }
            selectedLocation.setSelectedPropertyId(propertyId);
            coreApi.propertyManager().setSelectedPropertyId(propertyId);

            Integer restrictValue = MapParams.restrictMapPan.getValue();
            // Bounds are restricted only when restrictMapPan holds 20 and a real property with
            // known info is selected.
            if (restrictValue != null && restrictValue == 20) {
                if (propertyId != -1) {
                    PropertyInfo propertyInfo = coreApi.propertyManager().getInfo(propertyId);
                    if (propertyInfo != null) {
                        Mercator southWest = propertyInfo.getSouthWestMostPoint();
                        Mercator northEast = propertyInfo.getNorthEastMostPoint();

                        // The property box is grown on each side by twice its size, at least 500
                        // units. For a 100 by 50 box, both margins become 500, giving 1100 by
                        // 1050.
                        double width = northEast.getX() - southWest.getX();
                        double height = northEast.getY() - southWest.getY();
                        double extraWidth = Math.max(width * 2.0, 500.0);
                        double extraHeight = Math.max(height * 2.0, 500.0);

                        Mercator newSouthWest = new Mercator(southWest.getX() - extraWidth, southWest.getY() - extraHeight);
                        Mercator newNorthEast = new Mercator(northEast.getX() + extraWidth, northEast.getY() + extraHeight);
                        double newWidth = newNorthEast.getX() - newSouthWest.getX();
                        double newHeight = newNorthEast.getY() - newSouthWest.getY();

                        // The shorter side is padded equally on both ends to make the box square;
                        // in the 1100 by 1050 example, Y gains 25 on each side, giving 1100 by
                        // 1100.
                        if (newWidth > newHeight) {
                            newSouthWest.setY(newSouthWest.getY() - (newWidth - newHeight) * 0.5);
                            newNorthEast.setY(newNorthEast.getY() + (newWidth - newHeight) * 0.5);
                        }
                        else if (newHeight > newWidth) {
                            newSouthWest.setX(newSouthWest.getX() - (newHeight - newWidth) * 0.5);
                            newNorthEast.setX(newNorthEast.getX() + (newHeight - newWidth) * 0.5);
                        }
                        CalvitiaMapBounds restrictBounds = new CalvitiaMapBounds(newSouthWest, newNorthEast);
                        MapParams.restrictMapBounds.postValue(restrictBounds);
                    }
                }
            }
        }


        // A building step runs if the building changed, or if it is the same building but not yet
        // drawn.
        boolean isDifferentBuilding = buildingId != prevBuildingId;
        // Ids of zero or below (no building) have nothing to draw: they count as plotted, so that
        // clearing the building is applied at once (the draw path never reports them plotted).
        boolean buildingIsPlotted = (buildingId <= 0 || mapApi.isBuildingPlotted(buildingId));

        if (isDifferentBuilding || !buildingIsPlotted) {
            // Already plotted, or no building: the change is reported and stored immediately.
            if (buildingIsPlotted) {
                if (listener != null)
                    listener.onMapDataPlotted(MapDataType.BUILDING, buildingId, true);

                if (locationChangeListener != null) {
                    locationChangeListener.onBuildingSelectionChange(propertyId, buildingId, prevBuildingId);
                }
                selectedLocation.setSelectedBuildingId(buildingId);

            } else {
                // Otherwise the building change is reported and stored only after the draw reports
                // back, so listeners never see a selected building that is not yet on the map.
                mapApi.selectBuildingAndDrawIfNeeded(buildingId, new MapDataSelection.Listener() {
                    // Guards against a second plotted callback reporting the building change
                    // again; the first callback triggers it whether or not the plot succeeded.
                    boolean notified = false;

                    @Override
                    public final void onMapDataCached(MapDataType mapDataType, int dataId, boolean isSuccess) {
                        if (listener != null)
                            listener.onMapDataCached(mapDataType, dataId, isSuccess);
                    }
                    @Override
                    public final void onMapDataPlotted(MapDataType mapDataType, int dataId, boolean isSuccess) {
                        if (listener != null)
                            listener.onMapDataPlotted(mapDataType, dataId, isSuccess);

                        if (!notified) {
                            if (locationChangeListener != null) {
                                locationChangeListener.onBuildingSelectionChange(propertyId, buildingId, prevBuildingId);
                            }
                            selectedLocation.setSelectedBuildingId(buildingId);
                            notified = true;
                        }
                    }

                });
            }
        }

    }



    /**
     * Loads the property data asynchronously, then selects it. On success the listener receives
     * the cached callback here and later callbacks from setSelectedPropertyId; on failure it
     * receives both callbacks as failed.
     */
    public synchronized void selectAndCacheProperty(int propertyId, MapDataSelection.Listener listener) {
        coreApi.propertyManager().deserializePropertyDataAsync(propertyId, new PropertyDataDownloadListener() {
            @Override
            public void onPropertyDataProgress(int downloadPercentage, int loadingPercentage) {
            }

            @Override
            public void onPropertyDataReady(CppPropertyData cppPropertyData) {
                CppPropertyInfo cppPropertyInfo = cppPropertyData != null ? cppPropertyData.getPropertyInfo() : null;
                if (cppPropertyData == null || cppPropertyInfo == null) {
                    if (listener != null) {
                        listener.onMapDataCached(MapDataType.PROPERTY, propertyId, false);
                        listener.onMapDataPlotted(MapDataType.PROPERTY, propertyId, false);
                    }
                } else {
                    if (listener != null)
                        listener.onMapDataCached(MapDataType.PROPERTY, propertyId, true);
                    setSelectedPropertyId(propertyId, listener);
                }

                // The map package download starts whether or not the data could be loaded.
                MapPackageDownloader downloader = MapPackageDownloader.sharedInstance(context, mapApi::refreshMap);
                downloader.downloadFile(propertyId);
            }
        });
    }

    @Override
    public void onNearbyPropertiesAdded(Set<Integer> propertyIds) {
        // Work is moved to the handler thread, so adds and removes are processed in the order they
        // arrive.
        handler.post(() -> handleNearbyPropertiesAdded(propertyIds));
    }

    private void handleNearbyPropertiesAdded(Set<Integer> propertyIds) {
        for (int propertyId : propertyIds) {
            // A property that returns before its delayed unload runs keeps its map data; the
            // pending unload is cancelled.
            Runnable removalTask = removalTasks.get(propertyId);
            if (removalTask != null) {
                handler.removeCallbacks(removalTask);
                removalTasks.remove(propertyId);
            }

            // Only the first report of a property sets up selection work; repeated reports skip it
            // until the property is unloaded.
            if (!addedPropertyIds.contains(propertyId)) {
                addedPropertyIds.add(propertyId);

                IZone zone = coreApi.locationManager().getCurrentUserZone();
                // Automatic select-and-cache runs only while the user is not inside any property
                // zone, so it does not override the property the user is standing in.
                if (zone == null || zone.getPropertyId() < 0) {
                    MapDataSelection.Listener listener = new MapDataSelection.Listener() {
                        @Override
                        public void onMapDataCached(MapDataType mapDataType, int dataId, boolean isSuccess) {
                            if (isSuccess) {
                                UpdateMapEvent event = new UpdateMapEvent();
                                event.setIfRedrawMap(true);
                                mapApi.onUpdateMapEvent(event);
                                // Success triggers a full redraw and ends the retries for this
                                // property.
                                retryTasks.remove(propertyId);
                            } else {
                                // A failed attempt reposts the same stored task 3000 ms later,
                                // repeating until it succeeds or the property is removed.
                                handler.postDelayed(retryTasks.get(propertyId), 3000);
                            }
                        }

                        @Override
                        public void onMapDataPlotted(MapDataType mapDataType, int dataId, boolean isSuccess) {}
                    };

                    // The task is stored before posting, so the listener's retry and
                    // handleNearbyPropertiesRemoved can find it by property id.
                    retryTasks.put(propertyId, () -> {
                        retrySelectAndCacheProperty(propertyId, listener);
                    });

                    handler.post(retryTasks.get(propertyId));
                }
            }
            // A package download is started on every add report, including repeats.
            MapPackageDownloader downloader = MapPackageDownloader.sharedInstance(context, mapApi::refreshMap);
            downloader.downloadFile(propertyId);
        }
    }

    private void retrySelectAndCacheProperty(int propertyId, MapDataSelection.Listener listener) {
        selectAndCacheProperty(propertyId, listener);
    }

    @Override
    public void onNearbyPropertiesRemoved(Set<Integer> propertyIds) {
        handler.post(() -> handleNearbyPropertiesRemoved(propertyIds));
    }

    private void handleNearbyPropertiesRemoved(Set<Integer> propertyIds) {
        for (int propertyId : propertyIds) {
            // Cancels any pending or scheduled select-and-cache retry for a property that is no
            // longer nearby.
            Runnable retryTask = retryTasks.get(propertyId);
            if (retryTask != null) {
                handler.removeCallbacks(retryTask);
                retryTasks.remove(propertyId);
            }

            // At most one unload is scheduled per property; it runs 60000 ms later unless the
            // property is reported nearby again first.
            if (removalTasks.get(propertyId) == null) {
                removalTasks.put(propertyId, () -> unloadPropertyIfUnused(propertyId));
                handler.postDelayed(removalTasks.get(propertyId), 60000);
            }
        }
    }

    /**
     * Forgets the property as nearby, then removes it from the map only when another property is
     * selected; if it is the selected one, or nothing is selected, it stays drawn.
     */
    private void unloadPropertyIfUnused(int propertyId) {
        addedPropertyIds.remove(propertyId);
        removalTasks.remove(propertyId);

        if (selectedLocation.isPropertySelected() && propertyId != selectedLocation.getPropertyId()) {
            mapApi.removePropertyFromMap(propertyId);
        }
    }

    /**
     * Receives selection changes from applySelection: property changes when the property differs,
     * building changes with the previous building id once the new building is plotted or needs no
     * drawing.
     */
    public interface SelectedLocationChangeListener {
        void onPropertySelectionChange(int propertyId, int buildingId);
        void onBuildingSelectionChange(int propertyId, int buildingId, int prevBuildingId);
    }

}
