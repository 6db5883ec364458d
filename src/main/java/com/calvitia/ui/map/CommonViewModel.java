/*
 * Runs the app's startup from a network check to a chosen indoor or outdoor mode, and reports
 * progress and the outcome through LiveData. initPositioningOrPropertiesSetup is the entry point.
 * It fails fast when offline, then polls the core property list once a second through
 * retrievePropertyInfos. With the properties loaded, it either opens the preselected property,
 * falls back to outdoor when positioning is not reported, or locates the user through
 * retrieveNearbyProperty. Every successful branch ends in one of the two processInitialization
 * methods, and a network callback registered in the constructor feeds connectionLiveData until
 * onCleared unregisters it and stops the executors.
 */
package com.calvitia.ui.map;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.calvitia.corepositioning.cppObjects.swig.IZone;
import com.calvitia.corepositioning.cppObjects.swig.Mercator;
import com.calvitia.map.MapApi;
import com.calvitia.map.views.CalvitiaMapBounds;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.MathCalc;
import com.calvitia.positioning.SdkError;
import com.calvitia.positioning.SdkPermissionsWrapper;
import com.calvitia.positioning.core.utils.LogTime;
import com.calvitia.positioning.core.utils.Logger;
import com.calvitia.positioning.core.utils.calcs.MapCalc;
import com.calvitia.positioning.coreObjects.PropertyInfo;
import com.calvitia.ui.MapUiApi;
import com.calvitia.ui.R;
import com.calvitia.ui.base.BaseViewModel;
import com.calvitia.ui.managers.ModeManager;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

/**
 * Abstract, so it is only used through subclasses; coreApi and mapApi are taken from the
 * BaseViewModel getters when the object is built.
 */
public abstract class CommonViewModel extends BaseViewModel {

    /**
     * Both executors are created lazily by their getters and made again if found shut down;
     * onCleared shuts them down and sets them to null.
     */
    private ScheduledExecutorService mScheduledExecutorService;
    private ExecutorService mExecutorService;

    private int retryCounter = 0;
    /**
     * Set through setPropertyId; any value above zero makes startup open that property directly
     * instead of looking for a nearby one, and -1 means none was chosen.
     */
    private int mSelectedPropertyId = -1;

    /**
     * Holds the latest polling task from retrievePropertyInfos so that onCleared can cancel it.
     */
    private ScheduledFuture<?> scheduledFuture;

    private final MutableLiveData<UserPositionInitResult> userPositionInitResult = new MutableLiveData<>();
    /**
     * Keeps initPositioningOrPropertiesSetup from starting while a run is active; it is cleared on
     * the offline and no-properties error paths, while the success paths leave it set, so later
     * calls return at once.
     */
    private final AtomicBoolean isInitOrInProgress = new AtomicBoolean(false);

    /**
     * Holds null until the first network callback arrives, and isConnected reads that null as
     * connected.
     */
    private MutableLiveData<Boolean> connectionLiveData = new MutableLiveData<>();

    /**
     * Connectivity callbacks do not arrive on the main thread, which is why availability is
     * published with postValue.
     */
    private ConnectivityManager.NetworkCallback networkCallback = new ConnectivityManager.NetworkCallback() {
        @Override
        public void onAvailable(Network network) {
            super.onAvailable(network);

            connectionLiveData.postValue(true);
        }

        @Override
        public void onLost(Network network) {
            super.onLost(network);

            connectionLiveData.postValue(false);
        }

        @Override
        public void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities);

        }
    };

    /**
     * Holds the startup step shown to the user; every write uses postValue because the writers run
     * on executor or callback threads.
     */
    final MutableLiveData<String> appStartupProgressMessage = new MutableLiveData<>();

    /**
     * Field initializers run after the BaseViewModel constructor has returned, so these getters
     * see a fully constructed base.
     */
    private final CoreApi coreApi = getCoreApi();
    private final MapApi mapApi = getMapApi();

    protected CommonViewModel(@NonNull Application application, MapUiApi mapUiApi) {
        super(application, mapUiApi);

        // Asks for a network that has internet capability over Wi-Fi or cellular; the callback
        // then reports availability and loss for this request.
        NetworkRequest.Builder builder = new NetworkRequest.Builder();
        NetworkRequest networkRequest = builder.addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
                .build();

        ConnectivityManager connectivityManager = getContext().getSystemService(ConnectivityManager.class);
        connectivityManager.requestNetwork(networkRequest, networkCallback);
    }

    @Override
    public void onCleared() {
        // An interrupting cancel also stops a polling tick that is running at that moment.
        if (scheduledFuture != null) {
            scheduledFuture.cancel(true);
        }

        if (mScheduledExecutorService != null && !mScheduledExecutorService.isShutdown()) {
            mScheduledExecutorService.shutdownNow();
        }
        mScheduledExecutorService = null;

        if (mExecutorService != null && !mExecutorService.isShutdown()) {
            mExecutorService.shutdownNow();
        }
        mExecutorService = null;

        // Pairs with requestNetwork in the constructor, so the callback does not outlive the view
        // model.
        ConnectivityManager connectivityManager = getContext().getSystemService(ConnectivityManager.class);
        connectivityManager.unregisterNetworkCallback(networkCallback);

        super.onCleared();
    }

    /**
     * Polls the property manager once a second, starting at once, and gives onCompleted the first
     * non-empty map, or null after the limit; onCompleted runs on the scheduler thread. Example:
     * if no infos ever arrive, ticks 11 to 20 post the congestion message and tick 21, about 20
     * seconds in, reports null.
     */
    private void retrievePropertyInfos(Consumer<Map<Integer, PropertyInfo>> onCompleted) {
        AtomicInteger count = new AtomicInteger();
        // done makes any tick that runs after completion return at once; futureRef lets the task
        // cancel itself, because scheduledFuture may not yet be assigned when the first tick runs
        // with zero delay.
        AtomicBoolean done = new AtomicBoolean(false);
        AtomicReference<ScheduledFuture<?>> futureRef = new AtomicReference<>();

        scheduledFuture = getScheduledExecutorService().scheduleAtFixedRate(() -> {
            if (done.get()) {
                return;
            }
            count.getAndIncrement();

            if (count.get() > 20) {
                done.set(true);
                ScheduledFuture<?> future = futureRef.get();
                if (future != null) {
                    future.cancel(false);
                }
                onCompleted.accept(null);
                return;
            }
            if (count.get() > 10) {
                appStartupProgressMessage.postValue(getContext().getString(R.string.network_congestion));
            }

            Map<Integer, PropertyInfo> infos = coreApi.propertyManager().getInfos();
            if (infos == null || infos.isEmpty()) {
                return;
            }
            done.set(true);
            ScheduledFuture<?> future = futureRef.get();
            if (future != null) {
                future.cancel(false);
            }

            onCompleted.accept(infos);
        }, 0, 1, TimeUnit.SECONDS);
        // Published after scheduling; if the first tick already finished before this point, it
        // could not cancel itself, so the cancel happens here.
        futureRef.set(scheduledFuture);
        if (done.get()) {
            scheduledFuture.cancel(false);
        }
    }

    /**
     * Posts an error when offline or when no properties load; otherwise it posts success once a
     * mode is chosen.
     */
    public void initPositioningOrPropertiesSetup() {
        if (isInitOrInProgress.get()) return;
        isInitOrInProgress.set(true);

        Logger.vStacktrace("initPositioningOrPropertiesSetup: Stack trace");

        // The timing reference is handed down the callback chain and ended on each path that
        // finishes.
        LogTime.Ref ref = LogTime.getInstance().start("initPositioningOrPropertiesSetup");
        if (!isConnected()) {
            String message = getApplication().getString(R.string.err_no_connection_try_again);
            userPositionInitResult.postValue(UserPositionInitResult.createError(message));
            ref.end();
            isInitOrInProgress.set(false);
            return;
        }

                appStartupProgressMessage.postValue(getApplication().getResources().getString(R.string.fetching_properties));
                retrievePropertyInfos((propertyInfoMap -> {
                    if (propertyInfoMap == null || propertyInfoMap.isEmpty()) {
                        String message = getApplication().getString(R.string.err_calvitia_init);
                        userPositionInitResult.postValue(UserPositionInitResult.createError(message));
                        ref.end();
                        isInitOrInProgress.set(false);
                        return;
                    }

                    appStartupProgressMessage.postValue(getApplication().getResources().getString(R.string.fetching_properties_complete));
                    // A preselected property skips the positioning check and the location lookup,
                    // and its cached indoor flag picks the mode.
                    if (mSelectedPropertyId > 0) {
                        getMapApi().selectPropertyAndDrawIfNeeded(mSelectedPropertyId, new MapApi.DefaultSelectPropertyListener() {
                            @Override
                            public void onCached(boolean isIndoor, int propertyId) {
                                super.onCached(isIndoor, propertyId);

                                if (isIndoor) {
                                    processInitializationToIndoorHome(ref);
                                    return;
                                }

                                processInitializationToOutsideHome(ref);
                            }
                        });
                        return;
                    }

                    // When the wrapper reports no positioning, startup goes straight to outdoor
                    // mode without a location lookup.
                    SdkPermissionsWrapper permissionsWrapper = SdkPermissionsWrapper.getInstance(getContext());
                    if (!permissionsWrapper.isPositioning()) {
                        processInitializationToOutsideHome(ref);
                        return;
                    }

                    appStartupProgressMessage.postValue(getApplication().getResources().getString(R.string.checking_for_near_by_properties));
                    retrieveNearbyProperty(propertyInfoMap, (Integer propertyIdInLocation) -> {

                        appStartupProgressMessage.postValue(getApplication().getResources().getString(R.string.checking_for_near_by_properties_complete));
                        // Ids of zero or below, including the -1 sent by retrieveNearbyProperty,
                        // mean the user is in no property.
                        if (propertyIdInLocation > 0) {

                            appStartupProgressMessage.postValue(getApplication().getResources().getString(R.string.loading_property));
                            getMapApi().selectPropertyAndDrawIfNeeded(propertyIdInLocation, new MapApi.DefaultSelectPropertyListener() {
                                @Override
                                public void onCached(boolean isIndoor, int propertyId) {
                                    super.onCached(isIndoor, propertyId);

                                    if (isIndoor) {
                                        appStartupProgressMessage.postValue(getApplication().getResources().getString(R.string.loading_property_complete));
                                        processInitializationToIndoorHome(ref);
                                        return;
                                    }

                                    processInitializationToOutsideHome(ref);
                                }
                            });
                            return;
                        }

                        // mode selection outdoor
                        processInitializationToOutsideHome(ref);
                    });
                }));
    }

    /**
     * Posts success before switching the mode and then ends the timing reference; the boolean
     * passed to ModeManager is true for indoor and false for outdoor.
     */
    final void processInitializationToIndoorHome(LogTime.Ref ref) {
        postUserPositionInitSuccess();
        ModeManager.getInstance().initializeMode(true);
        ref.end();
    }

    final void processInitializationToOutsideHome(LogTime.Ref ref) {
        postUserPositionInitSuccess();
        ModeManager.getInstance().initializeMode(false);
        ref.end();
    }

    /**
     * Compares properties by the MathCalc distance from each centroid to the point and keeps the
     * smallest.
     */
    private PropertyInfo findNearestProperty(Collection<PropertyInfo> infos, Mercator point) {
        return infos.stream()
            .min((a, b) -> Double.compare(
                MathCalc.distance(a.getCentroid(), point),
                MathCalc.distance(b.getCentroid(), point)))
            .orElseGet(null);
    }

    /**
     * Passes the id of the property the user is in, or -1, to the consumer. The work starts on the
     * single-thread executor, and the consumer may be called from that thread or from the estimate
     * callback.
     */
    private void retrieveNearbyProperty(Map<Integer, PropertyInfo> propertyInfoMap,
                                        Consumer<Integer> onPropertyRetrieved) {
        getExecutorService().execute(() -> {
            // A current zone from an initialised location manager is taken as is, with no distance
            // or bounds check.
            IZone userCurrentZone = coreApi.locationManager().getCurrentUserZone();
            if (coreApi.locationManager().hasInit() && userCurrentZone != null) {
                int propertyId = userCurrentZone.getPropertyId();
                Integer id = Integer.valueOf(propertyId);
                onPropertyRetrieved.accept(id);
                return;
            }

            int dummyPropertyId = -1;

            // If location is null, inside status is false
            coreApi.locationManager().getQuickRoughEstimate(getApplication().getApplicationContext(), location -> {
                if (location == null) {
                    onPropertyRetrieved.accept(dummyPropertyId); // We are not inside any property if position is null
                    return;
                }

                // Only the nearest property by centroid is tested, and the point must lie inside
                // its box from south-west to north-east. Example: a point 50 m from one centroid
                // and 80 m from another is tested only against the first property's bounds, so it
                // yields -1 even if it lies inside the second property's box.
                Mercator point = MapCalc.toMercator(location.getLatitude(), location.getLongitude());
                PropertyInfo nearestProperty = findNearestProperty(propertyInfoMap.values(), point);

                boolean isInProperty = false;
                if (nearestProperty != null) {
                    double distance = MathCalc.distance(nearestProperty.getCentroid(), point);

                    CalvitiaMapBounds calvitiaMapBounds = new CalvitiaMapBounds(
                            nearestProperty.getSouthWestMostPoint(), nearestProperty.getNorthEastMostPoint());
                    isInProperty = calvitiaMapBounds.contains(point);
                }

                if (isInProperty) {
                    Integer id = nearestProperty.getPropertyId();
                    onPropertyRetrieved.accept(id);
                    return;
                }

                onPropertyRetrieved.accept(dummyPropertyId);
            });
        });
    }

    private void postUserPositionInitSuccess() {
        userPositionInitResult.postValue(UserPositionInitResult.createSuccess());
    }

    /**
     * Network errors get the generic init message instead of the SDK's text, and both cases use
     * createMessage rather than createError.
     */
    public void sdkInitFailure(SdkError error) {
        if (error.isNetworkError()) {
            String message = getApplication().getString(R.string.err_calvitia_init);
            userPositionInitResult.postValue(UserPositionInitResult.createMessage(message));
            return;
        }

        userPositionInitResult.postValue(UserPositionInitResult.createMessage(error.errorMessage));
    }

    public void setPropertyId(int propertyId) {
        this.mSelectedPropertyId = propertyId;
    }

    public int getSelectedPropertyId() {
        return mSelectedPropertyId;
    }

    public LiveData<UserPositionInitResult> getUserPositionInitResult() {
        return userPositionInitResult;
    }

    public LiveData<Boolean> getConnectionLiveData() {
        return connectionLiveData;
    }

    /**
     * Returns true until the first callback arrives, so a startup that runs before any network
     * report is not blocked.
     */
    public boolean isConnected() {
        Boolean isConnected = connectionLiveData.getValue();
        if (isConnected == null) {
            return true;
        }
        return isConnected;
    }

    public LiveData<String> getStartupProgressMessageLiveData() {
        return appStartupProgressMessage;
    }

    public void setStartupProgressMessage(String message) {
        appStartupProgressMessage.postValue(message);
    }

    /**
     * Makes a new executor when none exists yet or when onCleared has shut the old one down; the
     * scheduled getter below follows the same rule.
     */
    private ExecutorService getExecutorService() {
        if (mExecutorService == null || mExecutorService.isShutdown()) {
            mExecutorService = Executors.newSingleThreadExecutor();
        }

        return mExecutorService;
    }

    private ScheduledExecutorService getScheduledExecutorService() {
        if (mScheduledExecutorService == null || mScheduledExecutorService.isShutdown()) {
            mScheduledExecutorService = Executors.newSingleThreadScheduledExecutor();
        }

        return mScheduledExecutorService;
    }

}
