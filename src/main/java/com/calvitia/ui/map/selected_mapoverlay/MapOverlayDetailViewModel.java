/*
 * Prepares the text and map target for one overlay item's detail panel off the main thread. init
 * queues one task on a single-thread executor. That task posts the tooltip title, the building
 * name from the property info, the walking time and formatted distance, and a MercatorZone for the
 * map. All results go out through postValue, so observers receive them on the main thread.
 * Distance and time arrive later, from a routing-manager callback. The fragment creates the view
 * model through createProvider and only reads its LiveData.
 */
package com.calvitia.ui.map.selected_mapoverlay;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.calvitia.corepositioning.cppObjects.swig.CppRoutingManager;
import com.calvitia.corepositioning.cppObjects.swig.Mercator;
import com.calvitia.corepositioning.cppObjects.swig.MercatorZone;
import com.calvitia.corepositioning.cppObjects.swig.Position;
import com.calvitia.map.map_overlay.MapOverlayItem;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.coreObjects.BuildingInfo;
import com.calvitia.positioning.coreObjects.PropertyInfo;
import com.calvitia.positioning.coreObjects.RouteOptions;
import com.calvitia.ui.R;
import com.calvitia.ui.utils.common.Settings;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class MapOverlayDetailViewModel extends AndroidViewModel {
    /**
     * Application context, used to resolve string resources from background threads and callbacks.
     */
    private final Context mContext;
    protected final CoreApi coreApi;
    /**
     * Created lazily by getExecutorService and shut down in onCleared.
     */
    private ExecutorService mExecutorService;

    private final MutableLiveData<String> titleLiveData = new MutableLiveData<>();
    private final MutableLiveData<String> distanceLiveData = new MutableLiveData<>();
    /**
     * Starts as null, which the fragment treats as no building and hides the row.
     */
    private final MutableLiveData<String> buildingNameLiveData = new MutableLiveData<>(null);
    private final MutableLiveData<String> relativeTimeSpanStringLiveData = new MutableLiveData<>();
    private final MutableLiveData<MercatorZone> mercatorZoneLiveData = new MutableLiveData<>();

    public MapOverlayDetailViewModel(@NonNull Application application, CoreApi coreApi) {
        super(application);
        mContext = application.getApplicationContext();
        this.coreApi = coreApi;
    }

    /**
     * Builds the view model itself so coreApi can be passed to the constructor; any other
     * requested class throws.
     */
    public static ViewModelProvider.Factory createProvider(Application context, CoreApi coreApi) {
        return new ViewModelProvider.Factory() {
            @SuppressWarnings("unchecked")
            @NonNull
            @Override
            public <T extends ViewModel> T create(Class<T> modelClass) {
                // isAssignableFrom also accepts a requested supertype of
                // MapOverlayDetailViewModel.
                if (modelClass.isAssignableFrom(MapOverlayDetailViewModel.class)) {
                    return (T) new MapOverlayDetailViewModel(context, coreApi);
                }
                throw new IllegalArgumentException("Cannot create model for " + modelClass.getName());
            }
        };
    }

    public void init(MapOverlayItem mapOverlayItem) {
        // A null item posts nothing, so every row keeps its initial value.
        if (mapOverlayItem == null) {
            return;
        }

        getExecutorService().execute(() -> {
            // title
            titleLiveData.postValue(mapOverlayItem.getTooltip());
            // second line
            processAndPostBuildingName(mapOverlayItem.getPropertyId(), mapOverlayItem.getBuildingId());
            // third line
            processAndPostDistance(mapOverlayItem.getPosition());
            // the map moves to the item
            if (mapOverlayItem.getPosition() != null) {
                // The map target carries the item's property, building and floor along with its
                // position; with no position the map is not moved.
                mercatorZoneLiveData.postValue(new MercatorZone(mapOverlayItem.getPropertyId(),
                        mapOverlayItem.getBuildingId(), mapOverlayItem.getFloorId(), mapOverlayItem.getPosition()));
            }
        });
    }

    private void processAndPostBuildingName(int propertyId, int buildingId) {
        // Null is posted on any failed lookup, so the row is hidden rather than left showing a
        // name.
        PropertyInfo propertyInfo = coreApi.propertyManager().getInfo(propertyId);
        if (propertyInfo == null) {
            buildingNameLiveData.postValue(null);
            return;
        }
        BuildingInfo buildingInfo = propertyInfo.getBuildingInfos().get(buildingId);
        if (buildingInfo == null) {
            buildingNameLiveData.postValue(null);
            return;
        }

        // Prefers the long name; the short name is used only when the long one is null, and may
        // itself be null.
        String buildingName = buildingInfo.getLongName() != null ?
                buildingInfo.getLongName() : buildingInfo.getShortName();
        buildingNameLiveData.postValue(buildingName);
    }

    private void processAndPostDistance(Mercator mercator) {
        MercatorZone mercatorZone = new MercatorZone.Builder().setMercator(mercator).build();
        // Asks for a route-based estimate; the result comes through a callback, and postValue lets
        // it publish from any thread.
        coreApi.routingManager().getDistanceTimeEstimate(mercatorZone, new RouteOptions(true, false), distanceTime -> {
            // -1 means no distance yet; a null estimate, or one of exactly -1, leads to the
            // straight-line fallback from the last known position.
            double distance = -1;
            if (distanceTime != null) {
                distance = distanceTime.getDistanceMeters();
            }
            // if we could not route then try to get the direct distance
            if (distance == -1) {
                Position myPosition = coreApi.locationManager().getLastKnownPosition();
                if ((mercator != null) && (myPosition != null)) {
                    distance = coreApi.utilities().getDistance(mercator, myPosition);
                }
            }

            // A zero or negative distance posts neither time nor distance, so those rows keep what
            // they last showed.
            if (distance > 0) {
                // the walk there, timed as the core times a walk of that distance
                long minutes = Math.round(CppRoutingManager.secondsToWalk(distance) / 60);
                // Under one minute shows the less-than string with 1 as its argument instead of a
                // zero-minute label.
                relativeTimeSpanStringLiveData.postValue(minutes > 0 ? mContext.getString(R.string._min, minutes)
                        : mContext.getString(R.string.less_than_x_min, 1));
                String formattedDistance;
                // units other than 1 (metric) are shown in feet and miles
                if (Settings.DistanceUnits.current != Settings.DistanceUnits.METRIC) {
                    // For example, 500 m is about 1640 ft, which is not above 5280, so it shows as
                    // 1640 ft. 2000 m is about 6562 ft, so it switches to miles and rounds to 1.
                    double feet = distance * 3.28084;
                    double miles = feet / 5280;
                    if (feet > 5280) {
                        formattedDistance = mContext.getString(R.string.miles, Math.round(miles));
                    } else {
                        formattedDistance = mContext.getString(R.string.ft, Math.round(feet));
                    }
                } else {
                    double kilometers = distance / 1000;
                    // For example, 1500 m gives 1.5 km, which rounds to 2 km, while 800 m stays
                    // 800 m. Rounding to whole kilometres means 1001 m shows as 1 km.
                    if (distance > 1000) {
                        formattedDistance = mContext.getString(R.string.km, Math.round(kilometers));
                    } else {
                        formattedDistance = mContext.getString(R.string.m, Math.round(distance));
                    }
                }
                distanceLiveData.postValue(formattedDistance);
            }
        });
    }

    public LiveData<String> getTitleLiveData() {
        return titleLiveData;
    }

    public LiveData<String> getDistanceLiveData() {
        return distanceLiveData;
    }

    public LiveData<String> getBuildingNameLiveData() {
        return buildingNameLiveData;
    }

    public LiveData<String> getRelativeTimeSpanStringLiveData() {
        return relativeTimeSpanStringLiveData;
    }

    public LiveData<MercatorZone> getMercatorZoneLiveData() {
        return mercatorZoneLiveData;
    }

    private ExecutorService getExecutorService() {
        // A shut-down executor is replaced, so a later init still gets a running thread.
        if (mExecutorService == null || mExecutorService.isShutdown()) {
            mExecutorService = Executors.newSingleThreadExecutor();
        }
        return mExecutorService;
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        if (mExecutorService != null) {
            // shutdown lets already queued tasks finish but accepts no new ones.
            mExecutorService.shutdown();
        }
    }
}
