/*
 * Wraps a bound foreground service behind manager objects for sensors, properties, buildings,
 * location, alerts, geofences, routing, licences, marketing, utilities and config, which the app
 * reaches through accessor methods. initialize binds the service and gives it one forwarding
 * callback. That callback updates the init flags and passes each result on to every caller queued
 * during the bind. onDestroy tears down the private API, stops the executor and unbinds. Most
 * manager methods go through getCalvitiaPrivateApi, which throws CalvitiaServiceNotInitException
 * when the binding is unusable, and turn that into a neutral result such as null, false, -1, an
 * empty collection or a skipped call. Slower work runs on a lazily created thread pool and reports
 * back through Consumer callbacks.
 */
package com.calvitia.positioning;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.location.Location;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.calvitia.corepositioning.cppObjects.bridge_interfaces.AlertEventCallback;
import com.calvitia.corepositioning.cppObjects.bridge_interfaces.GeofenceCallback;
import com.calvitia.corepositioning.cppObjects.bridge_interfaces.MarketingEventCallback;
import com.calvitia.corepositioning.cppObjects.bridge_interfaces.ValidBlueDotCallback;
import com.calvitia.corepositioning.cppObjects.swig.BuildingInfoMapIterator;
import com.calvitia.corepositioning.cppObjects.swig.CppBuildingData;
import com.calvitia.corepositioning.cppObjects.swig.CppBuildingInfo;
import com.calvitia.corepositioning.cppObjects.swig.CppGeofenceTrigger;
import com.calvitia.corepositioning.cppObjects.swig.CppGeofenceTriggers;
import com.calvitia.corepositioning.cppObjects.swig.CppPropertyData;
import com.calvitia.corepositioning.cppObjects.swig.CppPropertyInfo;
import com.calvitia.corepositioning.cppObjects.swig.CppRouteResponse;
import com.calvitia.corepositioning.cppObjects.swig.IMercator;
import com.calvitia.corepositioning.cppObjects.swig.IMercatorZone;
import com.calvitia.corepositioning.cppObjects.swig.IPoint;
import com.calvitia.corepositioning.cppObjects.swig.IZone;
import com.calvitia.corepositioning.cppObjects.swig.IntHashSet;
import com.calvitia.corepositioning.cppObjects.swig.IntHashSetIterator;
import com.calvitia.corepositioning.cppObjects.swig.LatLng;
import com.calvitia.corepositioning.cppObjects.swig.LicenceStatus;
import com.calvitia.corepositioning.cppObjects.swig.MapDataManager;
import com.calvitia.corepositioning.cppObjects.swig.MercatorVector;
import com.calvitia.corepositioning.cppObjects.swig.NativePropertyDataCallback;
import com.calvitia.corepositioning.cppObjects.swig.Position;
import com.calvitia.corepositioning.cppObjects.swig.PropertyInfoMap;
import com.calvitia.corepositioning.cppObjects.swig.PropertyInfoMapIterator;
import com.calvitia.corepositioning.cppObjects.swig.SdkMode;
import com.calvitia.corepositioning.cppObjects.swig.SelectNearbyEntityList;
import com.calvitia.corepositioning.cppObjects.swig.ValidBlueDotErrorType;
import com.calvitia.positioning.core.database.BuildingDataTable;
import com.calvitia.positioning.core.database.PropertyDataTable;
import com.calvitia.positioning.core.map_download.PropertyDownloadManager;
import com.calvitia.positioning.core.models.beans.DeviceInfo;
import com.calvitia.positioning.core.models.internal.DownloadStatus;
import com.calvitia.positioning.core.network.WebApiClient;
import com.calvitia.positioning.core.network.property_metadata.datasource.MetadataRepository;
import com.calvitia.positioning.core.network.property_metadata.model.Category;
import com.calvitia.positioning.core.utils.Logger;
import com.calvitia.positioning.core.utils.helpers.ErrorHelper;
import com.calvitia.positioning.coreObjects.BuildingData;
import com.calvitia.positioning.coreObjects.BuildingInfo;
import com.calvitia.positioning.coreObjects.CategoriesResult;
import com.calvitia.positioning.coreObjects.DistanceTime;
import com.calvitia.positioning.coreObjects.Entity;
import com.calvitia.positioning.coreObjects.EntityZone;
import com.calvitia.positioning.coreObjects.EntityZoneDistance;
import com.calvitia.positioning.coreObjects.ISearchable;
import com.calvitia.positioning.coreObjects.PoiFilter;
import com.calvitia.positioning.coreObjects.PropertyData;
import com.calvitia.positioning.coreObjects.PropertyInfo;
import com.calvitia.positioning.coreObjects.Route;
import com.calvitia.positioning.coreObjects.RouteOptions;
import com.calvitia.positioning.coreObjects.RouteRequest;
import com.calvitia.positioning.coreObjects.RoutingRequestCallback;
import com.calvitia.positioning.coreObjects.RoutingStatusCallback;
import com.calvitia.positioning.coreObjects.SearchEntity;
import com.calvitia.positioning.coreObjects.Waypoint;
import com.calvitia.positioning.coreObjects.WaypointHelper;
import com.calvitia.positioning.cppObjects.modules.network.Login.AuthenticationManager;
import com.calvitia.positioning.cppObjects.modules.wireless.FusedGpsLocationManager;
import com.calvitia.positioning.deeplink.DeeplinkProcessor;
import com.calvitia.positioning.interfaces.AppForegroundBackgroundListener;
import com.calvitia.positioning.interfaces.PropertyDataDownloadListener;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * This class exposes all methods used within the SDK.
 * This is an additional layer on top of {@link CalvitiaPrivateApi} that protects the developer from receiving
 * or passing the data in invalid format to {@link CalvitiaPrivateApi}.
 *
 * This class can change the accessibility of a method in {@link CalvitiaPrivateApi} to make it public.
 */
@SuppressWarnings({"java:S2259", "UnusedReturnValue"})
public class CalvitiaCoreApi implements CoreApi {

    // Holds the application context taken from whatever context the caller passed. Binding, worker
    // setup, launch counting, resource lookups and routing permission checks all use this one
    // long-lived context.
    private final Context context;
    // The service class that initialize binds. newInstance(Context) uses
    // CalvitiaForegroundService. A caller-supplied class must return a
    // CalvitiaForegroundServiceBinder from onBind, or the cast in onServiceConnected fails.
    private final Class<?> foregroundServiceClass;
    // Created again on each bind in initialize, and reused by unbindForegroundService for
    // stopService. It stays null until the first bind attempt.
    private Intent serviceIntent;
    // unbindService needs this same connection object. Each bind in initialize replaces it, so an
    // unbind always targets the most recent bind attempt.
    private ServiceConnection serviceConnection;
    // Takes the value that bindService returned and is cleared only when unbinding succeeds.
    // getCalvitiaPrivateApi checks it before anything else.
    private final AtomicBoolean serviceBound = new AtomicBoolean(false);

    /**
     * Used within CoreApi to do any manipulations
     */
    protected CalvitiaForegroundService mCalvitiaForegroundService;

    // Can only be switched on. No method in this class sets it back to false, so it stays on for
    // the life of the instance.
    private boolean developerModeEnabled = false;

    // The managers are built eagerly and are inner classes. Each call therefore goes through the
    // outer getCalvitiaPrivateApi, so a manager fetched before initialize starts working once a
    // later bind completes, without being recreated.
    private final CoreApi.SensorManager sensorManager = new SensorManagerImpl();
    private final CoreApi.PropertyManager propertyManager = new PropertyManagerImpl();
    private final CoreApi.BuildingManager buildingManager = new BuildingManagerImpl();
    private final CoreApi.Utilities utilities = new UtilitiesImpl();
    private final CoreApi.LocationManager locationManager = new LocationManagerImpl();
    private final CoreApi.CoreAlerts coreAlerts = new AlertManager();
    private final CoreApi.CoreGeofences coreGeofences = new GeofenceManager();
    private final CoreApi.MarketingManager marketingManager = new MarketingManagerImpl();


    // Holds only a language code in memory, with a default of "en". The code is not sent to the
    // service from here.
    private final CoreApi.Config config = new ConfigImpl();

    // Each of its navigation methods first checks SdkPermissionsWrapper.isRouting. Without that
    // permission it returns early, or reports NO_ROUTING_PERMISSIONS for route requests.
    private final CoreApi.RoutingManager routingManager = new RoutingManagerImpl();

    private final CoreApi.LicenceManager licenceManager = new LicenceManagerImpl();

    // Receives this instance. LocationManagerImpl.postNearbyEntities uses it to get the nearby
    // entity list for a building.
    private final AssistedPositioningImpl assistedPositioningImpl = new AssistedPositioningImpl(this);

    // Keeps a reference to each native callback, keyed by property id, until that callback
    // completes. A second request for the same id replaces the map entry. Removal uses remove(key,
    // value), so a finished older callback does not remove the newer one. For example, if request
    // A for id 4 is replaced by request B and A then finishes, remove(4, A) leaves B registered.
    private Map<Integer, NativePropertyDataCallback> nativeCallbacks = Collections.synchronizedMap(new HashMap<>());

    // initialized turns true when the service reports success, and onDestroy resets it.
    // initializing is true from the first initialize call until success or a non-licence failure.
    // While it is true, later initialize calls only queue their callback.
    private final AtomicBoolean initialized = new AtomicBoolean(false);
    private final AtomicBoolean initializing = new AtomicBoolean(false);
    // Callbacks from every initialize call made while a bind is in progress. They are drained on
    // success, and on a failure other than a refused licence.
    private final HashSet<CoreInitCallback> pendingInitCallbacks = new HashSet<>();

    // Created on demand by getExecutorService. onDestroy shuts it down and sets it to null, so the
    // next asynchronous call builds a new pool.
    private ExecutorService executorService;

    // Used by newInstance(Context). It binds the default CalvitiaForegroundService class.
    private CalvitiaCoreApi(Context context) {
        foregroundServiceClass = CalvitiaForegroundService.class;
        this.context = context.getApplicationContext();
    }

    /**
     * Caution: creates the app location service, please make sure that the correct
     * manifest file is in use.
     * @param foregroundServiceClass The extended service class
     */
    protected CalvitiaCoreApi(Context context, Class<?> foregroundServiceClass) {
        this.foregroundServiceClass = foregroundServiceClass;
        this.context = context.getApplicationContext();
    }

    // Returns the application context stored at construction, not the context originally passed
    // in.
    public Context getAppContext() {
        return this.context;
    }

    /**
     * Static factory method.
     *
     * @return An implementation of {@link CoreApi}.
     */
    public static CoreApi newInstance(Context context) {
        return new CalvitiaCoreApi(context);
    }


    /**
     * Creates a new instance that binds to the given foreground service class.
     * Use with caution. Please see {@link #CalvitiaCoreApi(Context, Class)} for more detail.
     *
     * @return An implementation of {@link CoreApi}.
     */
    public static CoreApi newInstance(Context context, Class<?> lifecycleService) {
        return new CalvitiaCoreApi(context, lifecycleService);
    }


    // Checks three states in order. An unbound flag means no initialize, a failed bind or a
    // completed unbind. A bound flag with a null service means onServiceConnected has not arrived
    // yet or the service disconnected. Finally the service itself may return no private API. Every
    // wrapper below depends on this method, so changing these checks changes the fallback result
    // of every manager method.
    public CalvitiaPrivateApi getCalvitiaPrivateApi() throws CalvitiaServiceNotInitException {
        if (!serviceBound.get()) {
            String msg = "mForegroundService not bounded yet. Possibly because there wasn't any session.";
            throw new CalvitiaServiceNotInitException(msg);
        }

        if (mCalvitiaForegroundService == null) {
            String msg = "mForegroundServiceBound flag was bounded but mCalvitiaForegroundService was null. It should not have been null.";
            Logger.wtf("getCalvitiaPrivateApi: " + msg);
            throw new CalvitiaServiceNotInitException(msg);
        }

        // Fetched from the service on each call instead of being cached. After a rebind, callers
        // get the new service's private API.
        CalvitiaPrivateApi privateApi = mCalvitiaForegroundService.getCalvitiaPrivateApi();
        if (privateApi == null) {
            String msg = "mCalvitiaForegroundService.getCalvitiaPrivateApi() returned null. It should not have been null.";
            throw new CalvitiaServiceNotInitException(msg);
        }

        return privateApi;
    }

    // Turns developer mode on for this instance only. isDeveloperOptionsEnabled reports it.
    public void enableDeveloperMode() {
        this.developerModeEnabled = true;
    }

    public boolean isDeveloperOptionsEnabled() {
        return this.developerModeEnabled;
    }

    @Override
    public void initialize(CalvitiaCoreDetail coreDetails, CoreInitCallback outerCallback) {
        // The fast path needs both a completed initialization and a live binding flag. The
        // caller's onSuccess then runs synchronously on the calling thread and nothing is queued.
        // After onDestroy, initialized is false, so the full path runs again.
        if (initialized.get() && serviceBound.get()) {
            if (outerCallback != null) {
                outerCallback.onSuccess();
            }
            return;
        }

        // The callback is queued even if it is null; the loops below skip null entries. Because
        // the queue is a set, passing the same callback instance twice during one bind gets it
        // notified only once.
        pendingInitCallbacks.add(outerCallback);

        // If we're already in the initializing process, calling initialize again won't do anything.
        if (initializing.get()) {
            return;
        }
        initializing.set(true);  // This booleans ensures we only call this once.

        // Sets up the background worker before binding. onDestroy undoes this with
        // CalvitiaCoreWorker.cancel.
        CalvitiaCoreWorker.setup(context);

        // Always unbind the service to avoid a new callback not getting called at all | before session started.
        unbindForegroundService(context);

        // Captured as a final local so the anonymous callback and connection below can use it.
        final Context appContext = context;
        // The service receives this one callback per bind. It updates the init flags and then
        // forwards every result to the queued callers, so each caller never talks to the service
        // directly.
        CoreInitCallback newCallback = new CoreInitCallback() {
            @Override
            public void onSuccess() {
                // Both flags change before any queued callback runs. A callback that calls
                // initialize again therefore sees initializing as false.
                initialized.set(true);
                initializing.set(false);

                // Counts successful initializations; nothing is counted on failure.
                SdkLaunchCounter.getInstance(context).incrementAndGet();

                // Every non-null queued callback gets onSuccess. The set is then emptied, so the
                // next bind starts with a fresh queue.
                for (CoreInitCallback callback : pendingInitCallbacks) {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                }
                pendingInitCallbacks.clear();
            }

            @Override
            public void onFailure(SdkError error) {
                // While the licence is still being verified, each queued callback gets a
                // CHECK_LICENCE message with the localized progress text. The flags and the queue
                // stay as they are, so the same callbacks remain queued for the final result.
                if (error.isAwaitingLicenceVerification()) {
                    for (CoreInitCallback callback : pendingInitCallbacks) {
                        if (callback != null) {
                            callback.onMessage(MessageType.CHECK_LICENCE, getAppContext().getResources().getString(R.string.licence_verification_in_progress));
                        }
                    }

                } else {
                    int code = error.errorCode;
                    String message = error.errorMessage;

                    // The caller of the initialize that started this bind is told directly only
                    // when its callback is no longer in the queue. The contains check stops it
                    // from getting the same failure twice when it is still queued.
                    if (outerCallback != null && !pendingInitCallbacks.contains(outerCallback)) {
                        outerCallback.onFailure(error);
                    }

                    // Every queued callback is told about the failure, whether or not the error is
                    // a licence error.
                    for (CoreInitCallback callback : pendingInitCallbacks) {
                        if (callback != null) {
                            callback.onFailure(error);
                        }
                    }
                    // A refused licence keeps the set and the flag: the core's verification step
                    // may still report success to these callbacks.
                    if (!error.isLicenceError()) {
                        // Clearing initializing as well lets the next initialize call start a new
                        // bind instead of only queueing.
                        pendingInitCallbacks.clear();
                        initializing.set(false);
                    }
                }
            }

            @Override
            public void onMessage(MessageType type, String message) {
                // Passes messages on to every queued callback without changing flags or the queue.
                for (CoreInitCallback callback : pendingInitCallbacks) {
                    if (callback != null) {
                        callback.onMessage(type, message);
                    }
                }
            }
        };

        // Binding is attempted only with a non-null context. If the context is null, the flags and
        // the queued callback stay as set above.
        if (appContext != null) {
            // A bind is made only if the unbind above left serviceBound false. If the flag is
            // still true, no new connection is created and the queued callbacks wait on the
            // earlier binding.
            if (!serviceBound.get()) {
                // With no caller details, a default is built and stored globally through
                // CalvitiaCoreDetail.set so the service can read it. Details supplied by the
                // caller are passed to init below but are not stored through set here.
                if (coreDetails == null) {
                    coreDetails = new CalvitiaCoreDetail
                            .Builder(appContext.getApplicationContext())
                            .build();

                    // Set the CalvitiaCoreDetail INSTANCE so that it will be used in CalvitiaForegroundService.
                    CalvitiaCoreDetail.set(coreDetails);
                }

                // Copied to final locals so the ServiceConnection below can capture them.
                final CoreInitCallback serviceCallback = newCallback;
                final CalvitiaCoreDetail coreDetail = coreDetails;

                // A fresh intent for the configured service class. unbindForegroundService uses
                // the same intent later to stop the service.
                serviceIntent = new Intent(appContext, foregroundServiceClass);
                serviceConnection = new ServiceConnection() {
                    @Override
                    public void onServiceConnected(ComponentName className, IBinder binder) {
                        CalvitiaForegroundService.CalvitiaForegroundServiceBinder myBinder;
                        // The cast requires foregroundServiceClass to return a
                        // CalvitiaForegroundServiceBinder from onBind. Any other binder type makes
                        // this line throw ClassCastException.
                        myBinder = (CalvitiaForegroundService.CalvitiaForegroundServiceBinder) binder;
                        // The service instance is read from the binder. It is stored so that
                        // getCalvitiaPrivateApi and the lifecycle forwards can reach it.
                        mCalvitiaForegroundService = myBinder.getCalvitiaForegroundService();

                        if (mCalvitiaForegroundService != null) {
                            // init receives the app context, the forwarding callback and the
                            // chosen details. The service reports success, failure or messages
                            // back through that callback.
                            mCalvitiaForegroundService.init(appContext, serviceCallback, coreDetail);
                        } else {
                            Logger.wtf("onServiceConnected: mCalvitiaForegroundService was null");

                            if (serviceCallback != null) {
                                // A null service from the binder is reported through the
                                // forwarding callback, so the queued callers receive it like any
                                // other failure.
                                serviceCallback.onFailure(new SdkError(9102, "Foreground service not enabled"));
                            }
                        }
                    }

                    // Left empty. A dead binding changes no flag or field here.
                    @Override
                    public void onBindingDied(ComponentName name) {
                    }

                    // Left empty. With a null binding onServiceConnected does not run, so
                    // mCalvitiaForegroundService stays unset while serviceBound holds the
                    // bindService result.
                    @Override
                    public void onNullBinding(ComponentName name) {

                    }

                    @Override
                    public void onServiceDisconnected(ComponentName name) {
                        // Only the field is cleared, and serviceBound stays true. Later wrapper
                        // calls therefore fail in getCalvitiaPrivateApi with the "should not have
                        // been null" message until initialize binds again.
                        mCalvitiaForegroundService = null;
                    }
                };

                // BIND_AUTO_CREATE creates the service if it is not running. onServiceConnected
                // arrives later and asynchronously. Until it does, serviceBound is already true
                // while mCalvitiaForegroundService is still null, so getCalvitiaPrivateApi throws
                // its second exception during that window.
                boolean isBounded = appContext.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
                // A refused bind is reported synchronously, before serviceBound is assigned below.
                // Any failure callback that reads serviceBound at that point sees false, the value
                // needed to reach this branch.
                if (!isBounded) {
                    serviceCallback.onFailure(new SdkError(9103, "Could not bind to service"));
                }
                // Records the bind result as a custom key for crash reports.
                Logger.recordCustomKey("isForegroundServiceBound", String.valueOf(isBounded));

                serviceBound.set(isBounded);

            }
        }
    }

    /**
     * Does the opposite to <code>{@link #initialize(CalvitiaCoreDetail, CoreInitCallback)}</code>
     * @param context The app context
     */
    private void unbindForegroundService(Context context) {
        // Without a context nothing can be unbound, and serviceBound keeps its value.
        if (context == null) {
            return;
        }

        // Unbinding and then stopping removes both the binding and any started state of the
        // service. serviceBound is cleared only if both calls return normally. Clearing it is what
        // makes getCalvitiaPrivateApi refuse calls from then on.
        if (serviceBound.get()) {
            // A missing connection while bound is only logged. The flag stays true, so a later
            // initialize will not bind again.
            if (serviceConnection != null) {
                try {
                    // Any exception from either call, such as the IllegalArgumentException Android
                    // throws for an unregistered connection, is swallowed. serviceBound then stays
                    // true.
                    context.unbindService(serviceConnection);
                    context.stopService(serviceIntent);
                    serviceBound.set(false);

                } catch (Exception ignore) {
                }

            } else {
                String description = "unbindForegroundService: mForegroundServiceBound flag was true (ie. bounded) but mForegroundServiceConnection was null. It should not have been null";
                Logger.wtf(description);
            }

        }
    }

    // Both the local flag and the private API's own state must agree. If the service cannot be
    // reached, the result is false instead of an exception.
    @Override
    public boolean isInitialized() {
        try {
            return initialized.get() && getCalvitiaPrivateApi().isInitialized();
        } catch (CalvitiaServiceNotInitException ignore) {
            return false;
        }
    }

    // Dropped silently when the service is not reachable. The version is not stored for a later
    // bind.
    public void setMobileAppVersion(String appName, String appVersionCode) {
        try {
            getCalvitiaPrivateApi().updateMobileAppVersion(appName, appVersionCode);
        } catch (CalvitiaServiceNotInitException ignore) {
        }
    }

    // Reports SDK_SIMULATOR whenever the private API cannot be reached.
    public SdkMode getSdkMode() {
        try {
            return getCalvitiaPrivateApi().getSdkMode();
        } catch (CalvitiaServiceNotInitException ignore) {
            return SdkMode.SDK_SIMULATOR;
        }
    }

    /**
     * Call when your app is one the foreground
     */
    @SuppressWarnings("unused")
    @Override
    public void onResume() {
        // Reads the field directly instead of calling getCalvitiaPrivateApi. It needs only a
        // connected service and does nothing when there is none.
        if (mCalvitiaForegroundService != null) {
            mCalvitiaForegroundService.onResume();
        }
    }

    /**
     * Call when your app is pause state
     */
    @SuppressWarnings("unused")
    @Override
    public void onPause() {
        // Like onResume, it forwards only when a service instance is currently connected.
        if (mCalvitiaForegroundService != null) {
            mCalvitiaForegroundService.onPause();
        }
    }

    /**
     * Shuts down Calvitia Service and associated threads .
     * You should call this function during the destroy life cycle of your app.
     */
    @SuppressWarnings("unused")
    @Override
    public void onDestroy() {
        // The flags and the queue are reset first, so a later initialize starts a full bind.
        // Queued callbacks are dropped without being notified. The remaining steps run in a fixed
        // order: destroy the private API while the service is still connected, stop the executor,
        // clear authentication, unbind, cancel the worker and close the web cache.
        initialized.set(false);
        initializing.set(false);
        pendingInitCallbacks.clear();

        try {
            // The field is read directly rather than through getCalvitiaPrivateApi, so the private
            // API is torn down even if serviceBound is already false. This happens before
            // unbinding while the service may still be connected.
            CalvitiaPrivateApi privateApi = (mCalvitiaForegroundService != null) ? mCalvitiaForegroundService.getCalvitiaPrivateApi() : null;
            if (privateApi != null) {
                privateApi.onDestroy();
            }
        } catch (Exception e) {
            // Exceptions from tearing down the private API are passed to ErrorHelper and not
            // rethrown, so the remaining steps still run.
            ErrorHelper.getError(e);
        }

        if (executorService != null && !executorService.isShutdown()) {
            // shutdownNow interrupts running tasks and discards queued ones. Consumers of
            // downloads or lookups that had not started are then not called.
            executorService.shutdownNow();
        }
        executorService = null;

        // Clears authentication state through a static call, which affects shared state rather
        // than just this instance.
        AuthenticationManager.onDestroy();

        unbindForegroundService(context);

        try {
            // An IllegalStateException from cancelling the worker is caught, so closing the cache
            // still happens.
            CalvitiaCoreWorker.cancel(context);
        } catch (IllegalStateException ignore) {
            ErrorHelper.getError(ignore);
        }

        // Closes the cache of the shared WebApiClient singleton.
        WebApiClient.getInstance().closeCache();

        // Force garbage collections
        //noinspection CallToSystemGC
        System.gc();
        // Both calls only ask the runtime to collect and finalize; nothing here waits on their
        // effect.
        System.runFinalization();
    }

    @Override
    public CoreApi.SensorManager sensorManager() {
        return sensorManager;
    }

    // Not part of the CoreApi interface, so callers need a CalvitiaCoreApi reference to reach it.
    public AssistedPositioningImpl assistedPositioning() { return assistedPositioningImpl; }

    @Override
    public CoreApi.PropertyManager propertyManager() {
        return propertyManager;
    }

    @Override
    public CoreApi.BuildingManager buildingManager() {
        return buildingManager;
    }

    @Override
    public CoreApi.Utilities utilities() {
        return utilities;
    }

    @Override
    public CoreApi.LocationManager locationManager() { return locationManager; }

    @Override
    public CoreApi.MarketingManager marketingManager() {
        return marketingManager;
    }

    @Override
    public CoreApi.Config config() {
        return config;
    }

    @Override
    public CoreApi.RoutingManager routingManager() {
        return routingManager;
    }

    @Override
    public CalvitiaAnalyticsApi analyticsManager() {
        // Returns the shared analytics singleton rather than an object owned by this instance.
        return CalvitiaAnalyticsApi.getInstance();
    }

    @Override
    public CoreApi.LicenceManager licenceManager() {
        return licenceManager;
    }

    // Not declared on CoreApi either. The same instance is returned on every call.
    public CoreApi.CoreAlerts coreAlerts() {
        return coreAlerts;
    }

    public CoreApi.CoreGeofences coreGeofences() {
        return coreGeofences;
    }

    // Unlike most wrappers, this method lets CalvitiaServiceNotInitException through. The managers
    // call it inside their own try blocks, where the exception leads to their normal fallback.
    public MetadataRepository getMetadataRepository() throws CalvitiaServiceNotInitException {
        return getCalvitiaPrivateApi().getMetadataRepository();
    }

    @SuppressWarnings("unused")
    @Override
    public void setAppForegroundBackgroundListener(AppForegroundBackgroundListener appForegroundBackgroundListener) {
        try {
            getCalvitiaPrivateApi().setAppForegroundBackgroundListener(appForegroundBackgroundListener);
        } catch (CalvitiaServiceNotInitException ignore) {
        }
    }

    /**
     * Developers can enable or disable this feature that controls location background scanning occuring while off & on  premise.
     * @param restrict true for restricting, false otherwise
     */
    @Override
    public void restrictOffPremiseBackgroundLocationScanning(boolean restrict) {
        // The setting is lost if the service is not reachable at call time.
        try{
            getCalvitiaPrivateApi().restrictOffPremiseBackgroundLocationScanning(restrict);
        }catch (CalvitiaServiceNotInitException ignore){}
    }

    /**
     * Determines if the deeplink is intended for this library.
     */
    @Override
    public boolean processDeeplink(Uri uri, DeeplinkProcessor.Callback callback) {
        // Needs no bound service. Each call builds a new DeeplinkProcessor, whose boolean tells
        // whether the URI was handled.
        return new DeeplinkProcessor().processDeepLink(uri, callback);
    }


    /**
     * A listener used to listen to changes in wifi throttling.
     */
    public interface WifiThrottleChangeListener extends Consumer<Integer> { }

    /**
     * Checks the current wifi throttle mode.
     * @return the throttle mode, or null if the service is not initialized.
     */
    public Integer getWifiThrottleMode() {
        // Returns null when the service cannot be reached, so callers must handle a null Integer
        // before unboxing it.
        try {
            return getCalvitiaPrivateApi().getWifiThrottleMode();
        } catch (CalvitiaServiceNotInitException ignore) {
            return null;
        }
    }


    /**
     * Listens on changes of the current wifi throttle mode.
     */
    public void addWifiThrottleModeListener(WifiThrottleChangeListener callback) {
        try {
            // The listener is registered on the current private API. After a rebind it has to be
            // added again.
            getCalvitiaPrivateApi().addWifiThrottleModeListener(callback);
        } catch (CalvitiaServiceNotInitException ignore) {}
    }



    /**
     *
     * @param callback The instance previously added to {@link #addWifiThrottleModeListener(WifiThrottleChangeListener)}.
     */
    public void removeWifiThrottleModeListener(WifiThrottleChangeListener callback) {
        try {
            // Pass the same instance that was added, because removal happens on the private API's
            // side.
            getCalvitiaPrivateApi().removeWifiThrottleModeListener(callback);
        } catch (CalvitiaServiceNotInitException ignore) {}
    }


    ///////////////////////////////////////////////////////////////////////////
    // Private Helper Classes / Methods
    ///////////////////////////////////////////////////////////////////////////

    final class SensorManagerImpl implements CoreApi.SensorManager {

        /**
         * Like every add and set method in these managers, registration is dropped silently when
         * the service is not bound. A callback set before initialize completes must be set again
         * afterwards.
         */
        @Override
        public void setMissingSensorsCallback(MissingSensorsCallback callback) {
            try {
                getCalvitiaPrivateApi().setMissingSensorsCallback(callback);
            } catch (CalvitiaServiceNotInitException ignore) {
            }
        }

        @Override
        public void addMagnetometerAccuracyListener(MagnetometerAccuracyListener listener) {
            try {
                getCalvitiaPrivateApi().addMagnetometerAccuracyListener(listener);
            } catch (CalvitiaServiceNotInitException ignore) {
            }
        }

        @Override
        public void removeMagnetometerAccuracyListener(MagnetometerAccuracyListener listener) {
            try {
                getCalvitiaPrivateApi().removeMagnetometerAccuracyListener(listener);
            } catch (CalvitiaServiceNotInitException ignore) {
            }
        }

        @Override
        public ValidBlueDotErrorType getValidBlueDotStatus(){
            try {
                // Reports kNoError when the service cannot be reached, so an unbound SDK looks the
                // same as a valid blue dot here.
                return getCalvitiaPrivateApi().getValidBlueDotErrorType();
            } catch (CalvitiaServiceNotInitException e) {
                return ValidBlueDotErrorType.kNoError;
            }
        }

        @Override
        public boolean addValidBlueDotStatusListener(ValidBlueDotCallback listener) {
            try {
                // false covers both a refusal by the private API and an unreachable service.
                return getCalvitiaPrivateApi().addValidBlueDotStatusListener(listener);
            } catch (CalvitiaServiceNotInitException e) {
                return false;
            }
        }

        @Override
        public boolean removeValidBlueDotStatusListener(ValidBlueDotCallback listener) {
            try {
                return getCalvitiaPrivateApi().removeValidBlueDotStatusListener(listener);
            } catch (CalvitiaServiceNotInitException e) {
                return false;
            }
        }
    }

    final class ConfigImpl implements CoreApi.Config {
        /**
         * Kept only in memory and reset with each new instance. setLanguageCode stores any value
         * as given, null included.
         */
        private String mLanguageCode = "en";

        @Override
        public DeviceInfo getDeviceInfo(Context context) {
            // Reads device info from the given context through DeviceInfoUtils and does not need
            // the service.
            return DeviceInfoUtils.getDeviceInfo(context);
        }

        @Override
        public void setLanguageCode(String languageCode) {
            mLanguageCode = languageCode;
        }

        @Override
        public String getLanguageCode() {
            return mLanguageCode;
        }
    }

    final class PropertyManagerImpl implements CoreApi.PropertyManager {

        /**
         * Set once by getInfos and then returned as the same map object on later calls. Callers
         * therefore share one mutable HashMap.
         */
        private Map<Integer, PropertyInfo> cachedInfos;
        /**
         * Whether the property infos have already been loaded and cached.
         */
        private final AtomicBoolean infosLoaded = new AtomicBoolean(false);

        // Used for setting / getting from somewhere else
        private int selectedPropertyId;

        /** Listeners notified when property data is unloaded. */
        private final List<PropertyDataListener> dataListeners = new ArrayList<>();

        @Override
        public PropertyInfo getInfo(int propertyId) {
            // Builds a new PropertyInfo wrapper on each call and does not use the getInfos cache.
            // Returns null when there is no map manager, no native info for the id, or no
            // reachable service.
            try {
                MapDataManager mapDataManager = getCalvitiaPrivateApi().getMapDataManager();
                if (mapDataManager != null) {
                    CppPropertyInfo cppInfo = mapDataManager.getPropertyInfo(propertyId);
                    PropertyInfo info = (cppInfo != null) ? new PropertyInfo(getMetadataRepository(), cppInfo) : null;
                    return info;
                }

            } catch (CalvitiaServiceNotInitException ignore) {}
            return null;
        }

        @Override
        public Optional<PropertyInfo> getInfoOptional(int propertyId) {
            // Wraps getInfo, so every null case there becomes an empty Optional.
            return Optional.ofNullable(getInfo(propertyId));
        }

        @Override
        public Map<Integer, PropertyInfo> getInfos() {
            // Return the result right away if it has already done.
            if (infosLoaded.get()) {
                return cachedInfos;
            }

            // If the map manager is null, this empty map is cached as the loaded result. Later
            // calls keep returning it even after a manager becomes available. An unreachable
            // service instead returns a fresh empty map without caching, so the next call tries
            // again.
            Map<Integer, PropertyInfo> map = new HashMap<>();
            try {
                MapDataManager mapDataManager = getCalvitiaPrivateApi().getMapDataManager();
                if (mapDataManager != null) {
                    PropertyInfoMap infoMap = mapDataManager.getPropertyInfos();
                    // Filtering uses the allowed-property list, but loadPropertiesFromCms below
                    // receives the full native map. Only the conversion to PropertyInfo uses the
                    // filtered result.
                    Map<Integer, CppPropertyInfo> filteredInfos = filterAllowedProperties(infoMap);
                    getCalvitiaPrivateApi().loadPropertiesFromCms(infoMap);
                    map = toPropertyInfos(filteredInfos);
                }
                cachedInfos = map;  // save the result for later use.
                infosLoaded.set(true);  // mark loaded to avoid mapping again.

            } catch (CalvitiaServiceNotInitException e) {
                return new HashMap<>();  // Avoid returning null that might cause NPE when calling getInfos().size();
            }

            return map;
        }

        /**
         * Removes Property Information that not in the allowed-properties list from AuthenticationManager
         * @return a map of properties whose ids that intersect with the allowed property ids in AuthenticationManager
         */
        private static Map<Integer, CppPropertyInfo> filterAllowedProperties(PropertyInfoMap calvitiaInfo) {
            // A null native map gives an empty result. With no AuthenticationManager or no allowed
            // list, every property passes. For example, native ids {3, 7, 9} with allowed ids {7}
            // give {7}; with no allowed list, all three are kept.
            final Map<Integer, CppPropertyInfo> map = new HashMap<>();
            if (calvitiaInfo == null) {
                return map;
            }

            AuthenticationManager authManager = AuthenticationManager.getNullableInstance();
            AbstractCollection allowedPropertyIds = (authManager != null) ? authManager.getAllowedProperties() : null;

            // This iterator moves with next() and then reads the current entry through getKey and
            // getValue, so next() must be called before each read.
            for (PropertyInfoMapIterator iter = calvitiaInfo.getIterator(); iter.hasNext(); ) {
                iter.next();
                int propertyId = iter.getKey();
                CppPropertyInfo property = iter.getValue();
                if (allowedPropertyIds != null) {
                    if (!allowedPropertyIds.contains(propertyId)) {
                        continue;
                    }
                }
                map.put(propertyId, property);
            }

            Long.valueOf(calvitiaInfo.size());
            Integer.valueOf(map.size());
            //noinspection ResultOfMethodCallIgnored
            Long.valueOf(calvitiaInfo.size() - map.size());
            return map;
        }

        /**
         * Map value of Calvitia's Property Information to Property Information
         * @param calvitiaInfo a map of Calvitia's Property Information
         * @return map of Property Information
         */
        private Map<Integer, PropertyInfo> toPropertyInfos(Map<Integer, CppPropertyInfo> calvitiaInfo) {
            try {
                // The repository is fetched once and shared by every wrapper built in the loop. If
                // it cannot be reached, an empty map is returned.
                MetadataRepository metadataRepository = getMetadataRepository();
                Map<Integer, PropertyInfo> map = new HashMap<>();
                for (Map.Entry<Integer, CppPropertyInfo> entry : calvitiaInfo.entrySet()) {
                    int propertyId = entry.getKey();
                    CppPropertyInfo property = entry.getValue();
                    PropertyInfo info = new PropertyInfo(metadataRepository, property);
                    map.put(propertyId, info);
                }
                return map;
            } catch (CalvitiaServiceNotInitException ignore) {
                return new HashMap<>();
            }
        }

        @Override
        public List<PropertyInfo> getAll() {
            // Returns a new list of the cached values, in HashMap order, so it has no defined
            // sort.
            Map<Integer, PropertyInfo> infos = getInfos();
            return new ArrayList<>(infos.values());
        }

        @Override
        public Set<Integer> getAllIds() {
            // Returns the key set view of the cached map. Removing ids from it would also change
            // the cached infos.
            return getInfos().keySet();
        }

        @Override
        public Set<Integer> getCachedPropertyIds() {
            // Copies the native id set into a Java HashSet, so the result does not change with
            // later cache activity. With no map manager an empty native set is iterated.
            Set<Integer> list = new HashSet<>();
            try {
                MapDataManager mapDataManager = getCalvitiaPrivateApi().getMapDataManager();
                IntHashSet ids = (mapDataManager != null) ? mapDataManager.getCachedPropertyIds() : new IntHashSet();

                // The loop body is empty. Each id is added in the update clause while iteration
                // continues.
                for (IntHashSetIterator iter = ids.getIterator(); iter.hasNext(); list.add(iter.next()));

            } catch (CalvitiaServiceNotInitException ignore) {
                return new HashSet<>();
            }
            return list;
        }

        @Override
        public int getNumCachedProperties() {
            try {
                MapDataManager mapDataManager = getCalvitiaPrivateApi().getMapDataManager();
                // Returns 0 both when nothing is cached and when there is no map manager. The
                // native count is cast from long to int.
                long count = (mapDataManager != null) ? mapDataManager.getCachedPropertyIds().size() : 0;
                return (int) count;
            } catch (CalvitiaServiceNotInitException ignore) {
                // Returns -1 only when the service cannot be reached, which lets callers tell that
                // apart from an empty cache.
                return -1;
            }
        }

        @Override
        public Entity getCachedEntity(EntityZone zone) {
            // Any exception, including one from a null zone, is passed to ErrorHelper and gives a
            // null entity instead of propagating.
            Entity entity = null;
            try {
                entity = zone.getEntity(getMetadataRepository());
            } catch (Exception e) {
                ErrorHelper.getError(e);
            }
            return entity;
        }

        /**
         * The consumer may be called on the caller's thread (when the entity is cached) or later
         * on a pool thread (after a download). It receives null if the downloaded data does not
         * contain the entity.
         */
        @Override
        public void getEntity(EntityZone zone, Consumer<Entity> consumer) {
            // Try our best to use the cache whenever possible
            Entity entity = getCachedEntity(zone);
            if (entity != null) {
                consumer.accept(entity);
                return;
            }

            try {
                entity = zone.getEntity(getMetadataRepository());
            } catch (Exception e) {
                ErrorHelper.getError(e);
            }

            if (entity != null) {
                consumer.accept(entity);
            } else {
                // A positive building id selects building data. A zero or negative id falls back
                // to downloading the zone's property.
                if (zone.getBuildingId() > 0) {
                    buildingManager.downloadAndCache(zone.getBuildingId(), buildingData -> {
                        Entity buildingEntity = (buildingData != null) ? buildingData.getEntity(zone.getEntityId()) : null;
                        consumer.accept(buildingEntity);
                    });
                } else {
                    downloadAndCache(zone.getPropertyId(), propertyData -> {
                        Entity propertyEntity = (propertyData != null) ? propertyData.getEntity(zone.getEntityId()) : null;
                        consumer.accept(propertyEntity);
                    });
                }
            }
        }

        /**
         * Looks only at data already cached and never downloads. For example, buildingId 0 and
         * propertyId 5 skip the building step and check only property 5. Both ids at 0 return
         * null.
         */
        @Override
        public Entity getEntity(int propertyId, int buildingId, int floorId, int entityId) {
            Entity entity = null;

            // Check building first
            if (buildingId > 0) {
                BuildingData buildingData = buildingManager.getCachedBuildingData(buildingId);
                if (buildingData != null) {
                    entity = buildingData.getBuildingEntities().get(entityId);
                }
            }

            // Check property if building lookup did not find anything
            if (entity == null && propertyId > 0) {
                PropertyData propertyData = getCached(propertyId);
                if (propertyData != null) {
                    entity = propertyData.getPropertyEntities().get(entityId);
                }
            }

            return entity;
        }

        @Override
        public void searchPoi(int propertyId, PoiFilter poiFilter, Consumer<List<? extends ISearchable>> consumer) {
            // Reuses the native deserialization path. Its failure case also calls
            // onPropertyDataReady, with null, so POIs are looked up either way. Without a filter
            // the consumer runs on the native callback thread; with a filter it runs on a pool
            // thread.
            CalvitiaCoreApi.this.propertyManager.deserializePropertyDataAsync(propertyId, new PropertyDataDownloadListener() {
                @Override
                public void onPropertyDataReady(CppPropertyData data) {
                    try {
                        CompletableFuture<Void> queue = getMetadataRepository().loadPropertyAndItsBuildings(propertyId);
                        Map<Integer, SearchEntity> poiMap = getMetadataRepository().getSearchEntitiesMap(propertyId, queue);
                        if (poiFilter == null) {
                            List<? extends ISearchable> allPoi = new ArrayList<>(poiMap.values());
                            consumer.accept(allPoi);

                        } else {
                            // Putting that in a separate thread.
                            CalvitiaCoreApi.this.getExecutorService().execute(()->notifyFilterAndSort(poiMap, poiFilter, consumer));
                        }

                    } catch (CalvitiaServiceNotInitException e) {
                        // When the service cannot be reached, the stack trace is printed and the
                        // consumer is not called.
                        e.printStackTrace();
                    }
                }

                @Override
                public void onPropertyDataProgress(int downloadPercentage, int loadingPercentage) { }
            });
        }

        /**
         * Filters the points of interest and passes the result to the consumer
         * @param allPoi map of calvitia's searchable points of interest (pois)
         * @param poiFilter filter
         * @param consumer consumer
         */
        private static void notifyFilterAndSort(Map<Integer, SearchEntity> allPoi, PoiFilter poiFilter, Consumer<List<? extends ISearchable>> consumer) {
            // Null entries are dropped and the rest are tested with PoiFilter.includePoi. No
            // sorting happens here, so the list follows the map's value order.
            List<SearchEntity> filtered = allPoi.values().stream()
                    .filter(Objects::nonNull)
                    .filter(entity -> isPoiMatch(poiFilter, entity))
                    .filter(Objects::nonNull)
                    .collect(Collectors.toList());

            consumer.accept(filtered);
        }


        private static boolean isPoiMatch(PoiFilter poiFilter, SearchEntity entity) {
            return PoiFilter.includePoi(poiFilter, entity);
        }

        @Override
        public void getCategories(int propertyId, Consumer<CategoriesResult> consumer) {
            // Runs on the pool. The consumer is called on a pool thread, and not at all if the
            // service cannot be reached.
            CalvitiaCoreApi.this.getExecutorService().execute(()->fetchCategories(propertyId, consumer));
        }

        /**
         * A utility method to better manage executor logic.
         * @param propertyId calvitia property id
         * @param consumer consumer
         */
        private void fetchCategories(int propertyId, Consumer<CategoriesResult> consumer) {
            try {
                List<Category> categories = getMetadataRepository().getRootCategories(propertyId);
                consumer.accept(new CategoriesResult(categories));

            } catch (CalvitiaServiceNotInitException ignore) {
            }
        }

        @Override
        public void deserializePropertyDataAsync(int propertyId, PropertyDataDownloadListener listener) {
            // The shared flag means the listener hears once per request, whichever native callback
            // fires first. A native failure is passed on as onPropertyDataReady(null). This bridge
            // forwards no progress updates.
            AtomicBoolean isComplete = new AtomicBoolean();

            NativePropertyDataCallback nativeCallback = new NativePropertyDataCallback() {
                @Override
                public void onPropertyDataReady(CppPropertyData cppPropertyData) {
                    // Ensures that only one callback will be triggered and remove the lookup to avoid memory leak.
                    if (isComplete.get()) { return; }
                    isComplete.set(true);

                    listener.onPropertyDataReady(cppPropertyData);
                    nativeCallbacks.remove(propertyId, this);
                }

                @Override
                public void onPropertyDataFailure(int errorCode, String errorMsg) {
                    // Ensures that only one callback will be triggered and remove the lookup to avoid memory leak.
                    if (isComplete.get()) { return; }
                    isComplete.set(true);

                    listener.onPropertyDataReady(null);
                    nativeCallbacks.remove(propertyId, this);
                }
            };


            // Registered before the native call, so a completion that happens during that call can
            // still remove it. If the service is unreachable or the manager is null, the listener
            // is not called and the entry stays until another request for the same id replaces it.
            nativeCallbacks.put(propertyId, nativeCallback);

            try {
                MapDataManager mapDataManager = getCalvitiaPrivateApi().getMapDataManager();
                if (mapDataManager != null) {
                    mapDataManager.getOrDownloadPropertyDataAsync(propertyId, nativeCallback);
                }

            } catch (CalvitiaServiceNotInitException ignore) {
            }
        }


        @Override
        public PropertyData getCached(int propertyId) {
            try {
                MapDataManager mapDataManager = getCalvitiaPrivateApi().getMapDataManager();
                if (mapDataManager != null) {
                    CppPropertyData cppData = mapDataManager.getCachedPropertyData(propertyId);
                    PropertyData data = (cppData != null) ? new PropertyData(getMetadataRepository(), cppData) : null;
                    return data;
                }

            } catch (CalvitiaServiceNotInitException ignore) {
            }

            return null;
        }

        @Override
        public void downloadAndCache(int propertyId, Consumer<PropertyData> consumer) {
            // Moves the blocking load onto the pool, so the consumer is called on a pool thread.
            CalvitiaCoreApi.this.getExecutorService().execute(()->loadPropertyData(propertyId, consumer));
        }

        /**
         * A utility method to help manage method logic.
         * @param propertyId calvitia property id
         * @param consumer be called when loading complete has been reached
         */
        private void loadPropertyData(int propertyId, Consumer<PropertyData> consumer) {
            // getOrDownloadPropertyData blocks the pool thread until it returns. The consumer gets
            // null with no map manager, and is not called at all when the service cannot be
            // reached.
            try {
                MapDataManager mapDataManager = getCalvitiaPrivateApi().getMapDataManager();
                PropertyData propertyData = null;

                if (mapDataManager != null) {
                    CppPropertyData cppData = mapDataManager.getOrDownloadPropertyData(propertyId);
                    propertyData = new PropertyData(getMetadataRepository(), cppData);
                }

                consumer.accept(propertyData);

            } catch (CalvitiaServiceNotInitException ignore) {

            }
        }

        @Override
        public void delete(int propertyId) {
            // First, make sure that it fulfills the requirement to be able to delete safely (that no active data are being used).
            unload(propertyId);

            try {
                PropertyDownloadManager propertyDownloadManager = getCalvitiaPrivateApi().getPropertyDownloadManager();
                propertyDownloadManager.delete(propertyId);

                PropertyInfo propertyInfo = getInfo(propertyId);
                if (propertyInfo != null) {
                    // Deletes the stored data for each building listed in the property info. If no
                    // info is found, only the property row below is removed.
                    for (BuildingInfoMapIterator iter = propertyInfo.getBuildingInfoMap().getIterator(); iter.hasNext();) {
                        iter.next();
                        int buildingId = iter.getKey();
                        BuildingDataTable.getInstance().deleteBuildingData(buildingId);
                    }
                }

                PropertyDataTable.getInstance().deletePropertyData(propertyId);

            } catch (CalvitiaServiceNotInitException ignored) {
            }
        }

        @Override
        public void unload(int propertyId) {
            // Leaves the property the user is in untouched. For example, with the user in property
            // 12, unload(12) returns at once while unload(15) goes ahead.
            IZone currentZone = locationManager.getCurrentUserZone();
            if (currentZone != null) {
                int currentPropertyId = currentZone.getPropertyId();
                if (propertyId == currentPropertyId) {
                    return;
                }
            }

            PropertyInfo info = getInfo(propertyId);

            try {
                MapDataManager mapDataManager = getCalvitiaPrivateApi().getMapDataManager();

                if (mapDataManager != null) {
                    // First, we unload all of the buildings if we know about them.
                    if (info != null) {
                        // Buildings are unloaded before their property, as the comment below the
                        // loop requires.
                        for (BuildingInfoMapIterator iter = info.getBuildingInfoMap().getIterator(); iter.hasNext(); ) {
                            iter.next();
                            mapDataManager.unloadBuildingData(iter.getKey());
                        }
                    }

                    // Then... finally unload the property now that the cache has no reference to it.
                    mapDataManager.unloadPropertyData(propertyId);
                }

                // Broadcast
                dataListeners.forEach(listener->notifyUnloaded(propertyId, listener));

            } catch (CalvitiaServiceNotInitException ignored) {
            }
        }

        private static void notifyUnloaded(int propertyId, PropertyDataListener listener) {
            listener.onUnloadPropertyData(propertyId);
        }

        @Override
        public void addPropertyDataListener(PropertyDataListener listener) {
            if (listener != null) {
                // Nothing prevents duplicates. A listener added twice is notified twice, and each
                // remove call takes out one copy.
                dataListeners.add(listener);
            }
        }

        @Override
        public void removePropertyDataListener(PropertyDataListener listener) {
            dataListeners.remove(listener);
        }

        @Override
        public void startDownload(int propertyId, PropertyDownloadManager.Listener updateListener) {
            try {
                PropertyDownloadManager propertyDownloadManager = getCalvitiaPrivateApi().getPropertyDownloadManager();
                // The listener is added to the shared download manager on every call and is not
                // removed here. If the service cannot be reached, the listener hears onFail with
                // the exception instead.
                propertyDownloadManager.addListener(updateListener);
                propertyDownloadManager.enqueue(propertyId);

            } catch (CalvitiaServiceNotInitException e) {
                updateListener.onFail(propertyId, e);
            }
        }

        @Override
        public void stopDownload(int propertyId) {
            try {
                // Does nothing when the service cannot be reached.
                getCalvitiaPrivateApi().getPropertyDownloadManager().cancel(propertyId);
            } catch (CalvitiaServiceNotInitException ignore) {}
        }

        @Override
        public DownloadStatus getDownloadStatus(int propertyId) {
            try {
                return getCalvitiaPrivateApi().getPropertyDownloadManager().getPropertyDownloadStatus(propertyId);
            } catch (CalvitiaServiceNotInitException e) {
                // When the service cannot be reached, a status built from 0 is returned instead of
                // null.
                return new DownloadStatus((short) 0);
            }
        }

        @Override
        public void getSearchEntityListByPropertyId(int propertyId, Consumer<List<SearchEntity>> consumer) {
            // Runs on the caller's thread and sorts the entities by SearchEntity's own ordering
            // before passing them on. The consumer is not called when the service cannot be
            // reached.
            try {
                MetadataRepository repository = getCalvitiaPrivateApi().getMetadataRepository();
                CompletableFuture<Void> future = repository.loadPropertyAndItsBuildings(propertyId);
                Map<Integer, SearchEntity> searchEntitiesMap = repository.getSearchEntitiesMap(propertyId, future);

                List<SearchEntity> poiList = new ArrayList<>(searchEntitiesMap.values());
                Collections.sort(poiList);

                consumer.accept(poiList);
            } catch (CalvitiaServiceNotInitException ignore) {
            }
        }

        @Override
        public void findEntityByName(String name, int propertyId, Consumer<List<SearchEntity>> consumer) {
            // Runs synchronously through getSearchEntityListByPropertyId. An empty name hands back
            // the full sorted list unchanged.
            getSearchEntityListByPropertyId(propertyId, items ->filterSearchEntities(name, consumer, items));
        }

        private void filterSearchEntities(String name, Consumer<List<SearchEntity>> consumer, List<? extends ISearchable> filterables) {
            List<? extends ISearchable> filteredList = utilities().filterAndSortSearchables(name, filterables);
            // The cast in toSearchEntity depends on filterAndSortSearchables returning elements of
            // the SearchEntity list it was given.
            List<SearchEntity> list = filteredList
                    .stream().map(CalvitiaCoreApi.PropertyManagerImpl::toSearchEntity)
                    .collect(Collectors.toList());

            consumer.accept(list);
        }

        private static SearchEntity toSearchEntity(ISearchable searchable) {
            return (SearchEntity) searchable;
        }

        @Override
        public int getSelectedProperty() {
            // Returns 0 until a property id is stored.
            return selectedPropertyId;
        }

        @Override
        public void setSelectedPropertyId(int propertyId) {
            this.selectedPropertyId = propertyId;
        }
    }


    final class BuildingManagerImpl implements CoreApi.BuildingManager {

        @Override
        public BuildingData getCachedBuildingData(int buildingId) {
            // The native UI variant of the cache read is used. Returns null when the building is
            // not cached or the service cannot be reached.
            try {
                BuildingData buildingData = null;

                if (getCalvitiaPrivateApi().getMapDataManager() != null) {
                    CppBuildingData cppData = getCalvitiaPrivateApi().getMapDataManager().getCachedBuildingDataUi(buildingId);
                    buildingData = (cppData != null) ? new BuildingData(getMetadataRepository(), cppData) : null;
                }

                return buildingData;
            } catch (CalvitiaServiceNotInitException ignore) {
                return null;
            }
        }

        @Override
        public void downloadAndCache(int buildingId, Consumer<BuildingData> consumer) {
            // Unlike the property version, loadBuildingData calls the consumer outside its try
            // block. The consumer therefore gets null even when the service cannot be reached.
            CalvitiaCoreApi.this.getExecutorService().execute(()->loadBuildingData(buildingId, consumer));
        }

        /**
         * This is a utility method to better manage building logic
         * @param buildingId Calvitia building identifier
         * @param consumer called when he content is available
         */
        private void loadBuildingData(int buildingId, Consumer<BuildingData> consumer) {
            BuildingData buildingData = null;

            try {
                if (getCalvitiaPrivateApi().getMapDataManager() != null) {
                    // Blocks the pool thread while the building is fetched or downloaded. A null
                    // native result gives a null BuildingData.
                    CppBuildingData cppBuildingData = getCalvitiaPrivateApi().getMapDataManager().getOrDownloadBuildingDataUi(buildingId);
                    buildingData = (cppBuildingData != null) ? new BuildingData(getMetadataRepository(), cppBuildingData) : null;
                }
            } catch (CalvitiaServiceNotInitException ignore) {}

            consumer.accept(buildingData);
        }

        @Override
        public void getBuildingData(int buildingId, Consumer<BuildingData> consumer) {

            // A cache hit calls the consumer on the caller's thread. A miss downloads on the pool
            // and calls it there.
            BuildingData cachedData = getCachedBuildingData(buildingId);
            if (cachedData == null) {
                downloadAndCache(buildingId, consumer);

            } else {
                consumer.accept(cachedData);
            }
        }

        @Override
        public BuildingInfo getBuildingInfo(int buildingId) {
            try {
                BuildingInfo buildingInfo = null;

                if (getCalvitiaPrivateApi().getMapDataManager() != null) {
                    CppBuildingInfo cppBuildingInfo = getCalvitiaPrivateApi().getMapDataManager().getBuildingInfo(buildingId);
                    buildingInfo = (cppBuildingInfo != null) ? new BuildingInfo(getMetadataRepository(), cppBuildingInfo) : null;
                }

                return buildingInfo;
            } catch (CalvitiaServiceNotInitException ignore) {
                return null;
            }
        }
    }

    final class LocationManagerImpl implements CoreApi.LocationManager {

        @Override
        public boolean getLastPositionVisibility() {
            try {
                // Returns false when the service cannot be reached, which looks the same as a
                // hidden position.
                return getCalvitiaPrivateApi().getLastPositionVisibility();
            } catch (CalvitiaServiceNotInitException ignored) {
                return false;
            }
        }

        @Override
        public void addNearbyPropertyChangeListener(NearbyPropertiesChangedListener listener) {
            try {
                getCalvitiaPrivateApi().addNearbyPropertyChangeListener(listener);
            } catch (CalvitiaServiceNotInitException ignore) {
            }
        }

        @Override
        public void removeNearbyPropertyChangeListener(NearbyPropertiesChangedListener listener) {
            try {
                getCalvitiaPrivateApi().removeNearbyPropertyChangeListener(listener);
            } catch (CalvitiaServiceNotInitException ignore) {
            }
        }

        @Override
        public void addPositionChangeListener(PositionChangeListener listener) {
            try {
                // Registered on the current private API. After a rebind the listener has to be
                // added again.
                getCalvitiaPrivateApi().addPositionListener(listener);
            } catch (CalvitiaServiceNotInitException ignore) {
            }
        }

        @Override
        public void removePositionChangeListener(PositionChangeListener listener) {
            try {
                getCalvitiaPrivateApi().removePositionListener(listener);
            } catch (CalvitiaServiceNotInitException ignore) {
            }
        }

        @Override
        public Position getLastKnownPosition() {
            try {
                // Returns null both before any position exists and when the service cannot be
                // reached.
                return getCalvitiaPrivateApi().getLastPosition();
            } catch (CalvitiaServiceNotInitException ignore) {
                return null;
            }
        }


        @Override
        public void addPositionAnimationListener(PositionAnimationListener listener) {
            try {
                getCalvitiaPrivateApi().addPositionAnimationListener(listener);
            } catch (CalvitiaServiceNotInitException ignore) {
            }
        }

        @Override
        public void removePositionAnimationListener(PositionAnimationListener listener) {
            try {
                getCalvitiaPrivateApi().removePositionAnimationListener(listener);
            } catch (CalvitiaServiceNotInitException ignore) {
            }
        }

        @Override
        public void addPositionVisibilityChange(PositionVisibilityListener listener) {
            try {
                getCalvitiaPrivateApi().addPositionVisibilityListener(listener);
            } catch (CalvitiaServiceNotInitException ignore) {
            }
        }

        @Override
        public void removePositionVisibilityChange(PositionVisibilityListener listener) {
            try {
                getCalvitiaPrivateApi().removePositionVisibilityListener(listener);
            } catch (CalvitiaServiceNotInitException ignore) {
            }
        }

        @Override
        public void addBearingChangeListener(BearingChangeListener listener) {
            try {
                getCalvitiaPrivateApi().addBearingChangeListener(listener);
            } catch (CalvitiaServiceNotInitException ignore) {
            }
        }

        @Override
        public void removeBearingChangeListener(BearingChangeListener listener) {
            try {
                getCalvitiaPrivateApi().removeBearingChangeListener(listener);
            } catch (CalvitiaServiceNotInitException ignore) {
            }
        }

        @Override
        public Float getLastKnownBearing() {
            try {
                // Returns a boxed Float that is null when the service cannot be reached, so
                // unboxing it without a check can throw.
                return getCalvitiaPrivateApi().getLastBearing();
            } catch (CalvitiaServiceNotInitException ignore) {
                return null;
            }
        }

        @Override
        public boolean hasInit() {
            // Depends only on whether a last position exists, not on the initialize flags.
            Position currPositon = getLastKnownPosition();

            if (currPositon != null) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public IZone getCurrentUserZone() {
            // The last known Position doubles as the current zone, so its property and building
            // ids define where the user is.
            return this.getLastKnownPosition();
        }

        @Override
        public Set<Integer> getNearbyProperties() {
            try {
                return getCalvitiaPrivateApi().getNearbyPropertyIds();
            } catch (CalvitiaServiceNotInitException e) {
                return new HashSet<>();
            }
        }

        @Override
        public void getNearByEntities(Consumer<List<EntityZoneDistance>> consumer) {
            // Results are posted to the caller's looper when there is one. A looperless thread
            // gets results on the main thread.
            Handler handler;
            if (Looper.myLooper() != null) {
                handler = new Handler(Looper.myLooper());

            } else {
                // If the current thread has no looper, then the API client screwed up. However, to still guarantee
                // their consumer gets called, we must use the getMainLooper() at a high cost of the callback happening
                // on the persons' main thread. Otherwise, the response could go missing.
                handler = new Handler(Looper.getMainLooper());
            }

            IZone currentZone = getCurrentUserZone();
            // With no known position the consumer is called synchronously with an empty list and
            // no pool work starts.
            if (currentZone == null) {
                consumer.accept(new ArrayList<>());
                return;
            }

            int buildingId = currentZone.getBuildingId();

            // The building id is read on the caller's thread, so the worker uses the zone as it
            // was at call time.
            CalvitiaCoreApi.this.getExecutorService().execute(()->postNearbyEntities(buildingId,handler,consumer));
        }

        private void postNearbyEntities(int buildingId, Handler handler,
                                        Consumer<List<EntityZoneDistance>> consumer) {
            SelectNearbyEntityList selectNearbyEntityList = CalvitiaCoreApi.this.assistedPositioningImpl.getSelectNearbyEntityList(buildingId);
            if (handler != null && consumer != null) {
                // A missing nearby list is posted as an empty list, so the consumer still gets a
                // result.
                if (selectNearbyEntityList == null) {
                    handler.post(()->postEmptyResult(consumer));
                } else {
                    // Each native entry is wrapped in an EntityZoneDistance on the pool thread
                    // before the list is posted back.
                    List<EntityZoneDistance> nearbyEntityZoneDistances = selectNearbyEntityList.getEntityZoneDistances()
                            .stream()
                            .map(EntityZoneDistance::new)
                            .collect(Collectors.toList());
                    handler.post(()->postResult(consumer,nearbyEntityZoneDistances));
                }
            }
        }

        private static void postEmptyResult(Consumer<List<EntityZoneDistance>> consumer) {
            consumer.accept(new ArrayList<>());
        }

        private static void postResult(Consumer<List<EntityZoneDistance>> consumer, List<EntityZoneDistance> result) {
            consumer.accept(result);
        }

        @Override
        public void getQuickRoughEstimate(Context context, FusedGpsLocationManager.Listener defaultLocationListener) {
            try {
                final AtomicBoolean update = new AtomicBoolean(false);
                // The wrapper forwards only the first location the one-shot request delivers.
                // Nothing happens when the service cannot be reached.
                FusedGpsLocationManager.Listener receivedLocationListener = (Location location)->notifyFirstLocation(update, defaultLocationListener, location);
                getCalvitiaPrivateApi().getLocationOneShot(context, receivedLocationListener, false);

            } catch (CalvitiaServiceNotInitException ignore) {

            }
        }

        /**
         * Worker called by {@link #getQuickRoughEstimate(Context, FusedGpsLocationManager.Listener)}
         * Passes only the first received location to the listener.
         */
        private static void notifyFirstLocation(AtomicBoolean updated, FusedGpsLocationManager.Listener defaultLocationListener, Location location) {
            // The flag is set after forwarding. Once it is true, further locations are ignored.
            if (!updated.get()) {
                defaultLocationListener.onNewLocation(location);
                updated.set(true);
            }
        }
    }

    final class AlertManager implements CoreApi.CoreAlerts {

        @Override
        public void addAlertEventListener(AlertEventCallback listener) {
            try {
                // Registered with the private API and dropped when the service cannot be reached,
                // like the other listener methods.
                getCalvitiaPrivateApi().registerAlertEventCallback(listener);
            } catch (CalvitiaServiceNotInitException ignore) {
            }
        }

        @Override
        public void removeAlertEventListener(AlertEventCallback listener) {
            try {
                getCalvitiaPrivateApi().unregisterAlertEventCallback(listener);
            } catch (CalvitiaServiceNotInitException ignore) {
            }
        }

        @Override
        public void addAlert(String alertJson) {
            try {
                // The JSON string is passed on unchanged; any parsing happens in the private API.
                getCalvitiaPrivateApi().addAlert(alertJson);
            } catch (CalvitiaServiceNotInitException ignore) {
            }
        }

        @Override
        public void removeAlert(int propertyId, String alertId) {
            try {
                // Removes one alert, identified by property id and alert id.
                getCalvitiaPrivateApi().deleteAlert(propertyId, alertId);
            } catch (CalvitiaServiceNotInitException ignore) {}
        }

        @Override
        public void removeAlerts(int requestId) {
            try {
                // Removes the alerts tied to one request id rather than a single alert.
                getCalvitiaPrivateApi().deleteAlerts(requestId);
            } catch (CalvitiaServiceNotInitException ignore) {}
        }
    }

    final class GeofenceManager implements CoreApi.CoreGeofences {

        @Override
        public boolean addGeofence(int requestId, CppGeofenceTrigger geofence) {
            try {
                // false covers both a refusal by the private API and an unreachable service, so
                // callers cannot tell the two apart.
                return getCalvitiaPrivateApi().addGeofence(requestId, geofence);
            } catch (CalvitiaServiceNotInitException e) {

            }

            return false;
        }

        @Override
        public boolean addGeofences(int requestId, CppGeofenceTriggers geofences) {
            try {
                return getCalvitiaPrivateApi().addGeofences(requestId, geofences);
            } catch (CalvitiaServiceNotInitException e) {

            }

            return false;
        }

        @Override
        public boolean removeGeofence(int requestId, String geofenceId) {
            try {
                return getCalvitiaPrivateApi().removeGeofence(requestId, geofenceId);
            } catch (CalvitiaServiceNotInitException e) {

            }

            return false;
        }

        @Override
        public boolean removeAllGeofences(int requestId) {
            try {
                // Clears every geofence registered under this request id.
                return getCalvitiaPrivateApi().removeAllGeofences(requestId);
            } catch (CalvitiaServiceNotInitException e) {

            }
            return false;
        }

        @Override
        public boolean setGeofenceCallback(GeofenceCallback callback) {
            try {
                // Like the other geofence calls, false also means the service could not be
                // reached.
                return getCalvitiaPrivateApi().setGeofenceCallback(callback);
            } catch (CalvitiaServiceNotInitException e) {
                return false;
            }
        }
    }

    final class RoutingManagerImpl implements CoreApi.RoutingManager {
        @Override
        public void startNavigation(Route route, RoutingStatusCallback callback) {
            // Permissions are read from the shared wrapper on every call. Without routing
            // permission, navigation start returns silently and the callback is not called.
            SdkPermissionsWrapper permissions = SdkPermissionsWrapper.getInstance(context);
            if (!permissions.isRouting()) { return; }

            try {
                getCalvitiaPrivateApi().startNavigationMode(route, callback);
            } catch (CalvitiaServiceNotInitException ignore) {
            }
        }

        @Override
        public void stopNavigation() {
            SdkPermissionsWrapper permissions = SdkPermissionsWrapper.getInstance(context);
            // Without routing permission, stopping is skipped the same way starting is.
            if (!permissions.isRouting()) { return; }

            try {
                getCalvitiaPrivateApi().stopNavigationMode();
            } catch (CalvitiaServiceNotInitException ignore) {
            }
        }

        @Override
        public void requestRouting(RouteRequest routeRequest, RoutingRequestCallback callback) {
            SdkPermissionsWrapper permissions = SdkPermissionsWrapper.getInstance(context);
            if (!permissions.isRouting()) {
                Logger.wtf("requestRouting: isRoutingPermission SDKPermissions.isRouting() was false");
                // Only route requests report missing permission to the caller, with
                // NO_ROUTING_PERMISSIONS and a null second argument. When the service cannot be
                // reached, the callback is not called.
                callback.onError(CppRouteResponse.SDKErrorType.NO_ROUTING_PERMISSIONS, null);
                return;
            }

            try {
                getCalvitiaPrivateApi().requestRoute(routeRequest, callback);
            } catch (CalvitiaServiceNotInitException ignore) {
            }
        }

        @Override
        public void getDistanceTimeEstimate(IMercatorZone fromMercator, RouteOptions options, Consumer<DistanceTime> distanceTimeConsumer) {
            try {
                // Passes null to the consumer when the service cannot be reached. Otherwise the
                // private API delivers the estimate.
                getCalvitiaPrivateApi().requestZoneEstimate(fromMercator, options, distanceTimeConsumer);
            } catch (CalvitiaServiceNotInitException e) {
                distanceTimeConsumer.accept(null);
            }
        }

        @Override
        public void getDistanceTimeEstimate(IMercatorZone fromMercator, IMercatorZone toMercator, RouteOptions options, Consumer<DistanceTime> distanceTimeConsumer) {
            try {
                // Same rule as the single-zone estimate, but for a route between two zones.
                getCalvitiaPrivateApi().requestZonesEstimate(fromMercator, toMercator, options, distanceTimeConsumer);
            } catch (CalvitiaServiceNotInitException e) {
                distanceTimeConsumer.accept(null);
            }
        }
        @Override
        public void getDistanceTimeEstimate(SearchEntity searchEntity, RouteOptions options, Consumer<DistanceTime> distanceTimeConsumer) {
            // A null entity gives a null estimate right away. Otherwise the entity is turned into
            // a Waypoint before the request.
            if (searchEntity == null) {
                distanceTimeConsumer.accept(null);
                return;
            }

            Waypoint waypoint = WaypointHelper.from(searchEntity);
            try {
                getCalvitiaPrivateApi().requestWaypointEstimate(waypoint, options, distanceTimeConsumer);
            } catch (CalvitiaServiceNotInitException e) {
                distanceTimeConsumer.accept(null);
            }
        }
    }

    final class LicenceManagerImpl implements CoreApi.LicenceManager {

        @Override
        public LicenceStatus getLicenceStatus() {
            try {
                // Returns null when the service cannot be reached, unlike the two string methods
                // below, which return an empty string.
                return getCalvitiaPrivateApi().getLicenceStatus();
            } catch (CalvitiaServiceNotInitException ignore) {
                return null;
            }
        }

        @Override
        public String getLicenceStatusCode(LicenceStatus licenceStatus) {
            try {
                // Converts a status into its code string. Returns an empty string when the service
                // cannot be reached.
                return getCalvitiaPrivateApi().getLicenceStatusCode(licenceStatus);
            } catch (CalvitiaServiceNotInitException ignore) {
                return "";
            }
        }

        @Override
        public String getLicenceId() {
            try {
                return getCalvitiaPrivateApi().getLicenceId();
            } catch (CalvitiaServiceNotInitException ignore) {
                return "";
            }
        }
    }


    final class MarketingManagerImpl implements CoreApi.MarketingManager {
        @Override
        public void addMarketingEventListener(MarketingEventCallback listener) {
            try {
                // Dropped silently when the service cannot be reached. Register again after
                // initialize succeeds.
                getCalvitiaPrivateApi().registerMarketingEventCallback(listener);
            } catch (CalvitiaServiceNotInitException ignore) {}
        }

        @Override
        public void removeMarketingEventListener(MarketingEventCallback listener){
            try{
                getCalvitiaPrivateApi().unregisterMarketingEventCallback(listener);
            } catch (CalvitiaServiceNotInitException ignore){}
        }
    }

    final class UtilitiesImpl implements CoreApi.Utilities {

        @Override
        public List<? extends ISearchable> filterAndSortSearchables(String searchText, List<? extends ISearchable> searchablesToFilter) {
            try {
                // An empty or null search text returns the input list as is, even when the service
                // cannot be reached, because this check comes first.
                if (TextUtils.isEmpty(searchText)) {
                    return searchablesToFilter;
                }
                // The call is made only so that an unreachable service raises the exception and
                // gives an empty list. The filtering itself is a static method.
                CalvitiaPrivateApi calvitiaPrivateApi = getCalvitiaPrivateApi();
                return CalvitiaPrivateApi.filterSearchables(searchText, searchablesToFilter);

            } catch (CalvitiaServiceNotInitException e) {
                return new ArrayList<>();
            }
        }

        @Override
        public boolean isPointInPolygon(IPoint point, MercatorVector polygon) {
            try {
                // false also when the service cannot be reached, which looks the same as a point
                // outside the polygon.
                return getCalvitiaPrivateApi().isPointInPolygon(point, polygon);
            } catch (CalvitiaServiceNotInitException e) {
                return false;
            }
        }

        @Override
        public IZone findPropertyAndBuilding(IPoint point) {
            try {
                // null covers both no matching property or building and an unreachable service.
                return getCalvitiaPrivateApi().findPropertyAndBuilding(point);
            } catch (CalvitiaServiceNotInitException e) {
                return null;
            }
        }

        @Override
        public boolean isPointWithinFloorBoundary(IPoint point, int floorId) {
            try {
                return getCalvitiaPrivateApi().isPointWithinFloor(point, floorId);
            } catch (CalvitiaServiceNotInitException e) {
                return false;
            }
        }

        @Override
        public double getTimestampMs() {
            try {
                // Returns 0 when the service cannot be reached instead of a native timestamp.
                return getCalvitiaPrivateApi().getCppTimestampMs();
            } catch (CalvitiaServiceNotInitException e) {
                return 0;
            }
        }

        @Override
        public double getDistance(IMercator mercator1, IMercator mercator2) {
            try {
                // Returns -1 when the service cannot be reached. A real distance cannot be
                // negative, so callers can test for values below zero.
                return getCalvitiaPrivateApi().getDistance(mercator1, mercator2);
            } catch (CalvitiaServiceNotInitException e) {
                return -1;
            }
        }

        @Override
        public double getDistance(LatLng latLng1, LatLng latLng2) {
            try {
                // The latitude and longitude version uses the same -1 result for an unreachable
                // service.
                return getCalvitiaPrivateApi().getDistance(latLng1, latLng2);
            } catch (CalvitiaServiceNotInitException e) {
                return -1;
            }
        }

        @Override
        public double getDistFromPointToPolygon(IPoint point, MercatorVector polygon) {
            try {
                // Returns -1 when the service cannot be reached, the same value as the other
                // distance methods.
                return getCalvitiaPrivateApi().getDistanceToPolygon(point, polygon);
            } catch (CalvitiaServiceNotInitException e) {
                return -1;
            }
        }
    }


    // Thrown by getCalvitiaPrivateApi whenever the service binding is not usable.
    public static class CalvitiaServiceNotInitException extends Exception {
        /**
         * Carries only a message describing which binding check failed.
         */
        public CalvitiaServiceNotInitException(String msg) {
            super(msg);
        }
    }


    private ExecutorService getExecutorService() {
        // Builds a pool with one thread per available processor, for example eight threads on an
        // eight-core device. A pool that onDestroy shut down is replaced on the next call.
        this.executorService = (executorService == null || executorService.isShutdown())
                ? Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors())
                : executorService;

        return this.executorService;
    }


    /**
     * To be extended by classes who want to be notified when calvitia unloads property data.
     *
     * To be added in {@link PropertyManagerImpl#addPropertyDataListener(PropertyDataListener)}
     */
    public static abstract class PropertyDataListener {
        /**
         * A method to be called for when property data is being unloaded
         * @param id the Id of the property for which data is being unloaded
         */
        protected abstract void onUnloadPropertyData(int id);
    }


}
