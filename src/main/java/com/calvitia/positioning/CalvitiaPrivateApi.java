/*
 * Connects an Android app to a native positioning core. The constructor creates the core object, a
 * single-thread worker, a scheduled executor and the foreground/background hooks.
 * initializeCalvitiaPrivateApi then builds the wireless, sensor, network, database, licence,
 * marketing, alert, analytics and BLE modules, queues device details on the worker, and hands off
 * to initializeCore, which registers every module with the core and starts it on the same worker.
 * After that, most methods either queue data for the core on the worker or call it directly,
 * returning a default while the core reference is null. onDestroy detaches and deletes the core,
 * releases the modules and stops both executors, and the core is never created again.
 */
package com.calvitia.positioning;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import androidx.core.app.ActivityCompat;
import androidx.lifecycle.Lifecycle;

import com.calvitia.corepositioning.cppObjects.bridge_interfaces.AlertEventCallback;
import com.calvitia.corepositioning.cppObjects.bridge_interfaces.GeofenceCallback;
import com.calvitia.corepositioning.cppObjects.bridge_interfaces.CalvitiaInitializationCallback;
import com.calvitia.corepositioning.cppObjects.bridge_interfaces.MarketingEventCallback;
import com.calvitia.corepositioning.cppObjects.bridge_interfaces.ValidBlueDotCallback;
import com.calvitia.corepositioning.cppObjects.swig.AssistPosInputType;
import com.calvitia.corepositioning.cppObjects.swig.BleAdHocProp;
import com.calvitia.corepositioning.cppObjects.swig.BleDataVector;
import com.calvitia.corepositioning.cppObjects.swig.Common;
import com.calvitia.corepositioning.cppObjects.swig.CppGeofenceTrigger;
import com.calvitia.corepositioning.cppObjects.swig.CppGeofenceTriggers;
import com.calvitia.corepositioning.cppObjects.swig.CppPropertyInfo;
import com.calvitia.corepositioning.cppObjects.swig.FloatVector;
import com.calvitia.corepositioning.cppObjects.swig.IMercator;
import com.calvitia.corepositioning.cppObjects.swig.IMercatorZone;
import com.calvitia.corepositioning.cppObjects.swig.IPoint;
import com.calvitia.corepositioning.cppObjects.swig.IZone;
import com.calvitia.corepositioning.cppObjects.swig.LatLng;
import com.calvitia.corepositioning.cppObjects.swig.LicenceManager;
import com.calvitia.corepositioning.cppObjects.swig.LicenceStatus;
import com.calvitia.corepositioning.cppObjects.swig.MapDataManager;
import com.calvitia.corepositioning.cppObjects.swig.CalvitiaPositioningCpp;
import com.calvitia.corepositioning.cppObjects.swig.Mercator;
import com.calvitia.corepositioning.cppObjects.swig.MercatorVector;
import com.calvitia.corepositioning.cppObjects.swig.MercatorZone;
import com.calvitia.corepositioning.cppObjects.swig.MercatorZoneVector;
import com.calvitia.corepositioning.cppObjects.swig.MobileAnalyticsManager;
import com.calvitia.corepositioning.cppObjects.swig.Position;
import com.calvitia.corepositioning.cppObjects.swig.PropertyInfoMap;
import com.calvitia.corepositioning.cppObjects.swig.PropertyInfoMapIterator;
import com.calvitia.corepositioning.cppObjects.swig.SdkMode;
import com.calvitia.corepositioning.cppObjects.swig.SelectNearbyEntityList;
import com.calvitia.corepositioning.cppObjects.swig.StringVector;
import com.calvitia.corepositioning.cppObjects.swig.ThrottleMode;
import com.calvitia.corepositioning.cppObjects.swig.ValidBlueDotErrorType;
import com.calvitia.corepositioning.cppObjects.swig.WifiConnectivityState;
import com.calvitia.corepositioning.cppObjects.swig.WifiDataVector;
import com.calvitia.corepositioning.cppObjects.swig.ZoneChangeConfirmationRequest;
import com.calvitia.corepositioning.cppObjects.swig.ZoneChangeConfirmationResponse;
import com.calvitia.positioning.core.database.CalvitiaDatabase;
import com.calvitia.positioning.core.database.CalvitiaDb;
import com.calvitia.positioning.core.database.SyncManager;
import com.calvitia.positioning.core.map_download.PropertyDownloadManager;
import com.calvitia.positioning.core.models.beans.DeviceInfo;
import com.calvitia.positioning.core.network.WebApiClient;
import com.calvitia.positioning.core.network.property_metadata.StringsHelper;
import com.calvitia.positioning.core.network.property_metadata.datasource.MetadataRepository;
import com.calvitia.positioning.core.utils.Logger;
import com.calvitia.positioning.core.utils.calcs.MapCalc;
import com.calvitia.positioning.core.utils.common.Params;
import com.calvitia.positioning.core.utils.helpers.ErrorHelper;
import com.calvitia.positioning.core.utils.helpers.storage.InternalStorageApi;
import com.calvitia.positioning.coreObjects.DistanceTime;
import com.calvitia.positioning.coreObjects.EntityZone;
import com.calvitia.positioning.coreObjects.ISearchable;
import com.calvitia.positioning.coreObjects.Route;
import com.calvitia.positioning.coreObjects.RouteOptions;
import com.calvitia.positioning.coreObjects.RouteRequest;
import com.calvitia.positioning.coreObjects.RoutingManager;
import com.calvitia.positioning.coreObjects.RoutingRequestCallback;
import com.calvitia.positioning.coreObjects.RoutingStatusCallback;
import com.calvitia.positioning.coreObjects.SearchFilterHelpers;
import com.calvitia.positioning.coreObjects.Waypoint;
import com.calvitia.positioning.coreObjects.ZoneChangeConfirmation;
import com.calvitia.positioning.cppObjects.modules.analytics.CalvitiaAnalytics;
import com.calvitia.positioning.cppObjects.modules.background.CalvitiaBackgroundManager;
import com.calvitia.positioning.cppObjects.modules.bleAdHoc.CalvitiaBleAdHoc;
import com.calvitia.positioning.cppObjects.modules.geofences.CalvitiaAlert;
import com.calvitia.positioning.cppObjects.modules.geofences.CalvitiaMarketing;
import com.calvitia.positioning.cppObjects.modules.licence.CalvitiaLicence;
import com.calvitia.positioning.cppObjects.modules.network.Login.AuthLogin;
import com.calvitia.positioning.cppObjects.modules.network.Login.AuthenticationManager;
import com.calvitia.positioning.cppObjects.modules.network.CalvitiaNetwork;
import com.calvitia.positioning.cppObjects.modules.positioning.CalvitiaPositioning;
import com.calvitia.positioning.cppObjects.modules.sensors.CalvitiaSensors;
import com.calvitia.positioning.cppObjects.modules.wireless.FusedGpsLocationManager;
import com.calvitia.positioning.cppObjects.modules.wireless.CalvitiaWireless;
import com.calvitia.positioning.interfaces.AppForegroundBackgroundListener;
import com.calvitia.positioning.interfaces.SelectNearbyEntityListCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

/**
 * Implements ValidBlueDotCallback so the core can report blue-dot state changes to this object,
 * which relays each change to every listener added through addValidBlueDotStatusListener.
 */
public class CalvitiaPrivateApi implements ValidBlueDotCallback {

    /*===========================*/
    //#region FIELD PARTS.
    /*===========================*/

    public static String developerServer;

    /**
     * Device user id. initializeCalvitiaPrivateApi fills it from the device info and copies it
     * into Params.userId, and getUserId fills it on demand if it is read earlier.
     */
    private       String  userId    = null;

    /**
     * Holds the application context from the constructor until initializeCalvitiaPrivateApi
     * replaces it with whatever context that call receives, which may be an Activity. Objects
     * created lazily later, such as the metadata repository and the download manager, receive the
     * replacement.
     */
    protected Context                          mContext;
    /**
     * Set at the very start of initialization. The wiring step receives the callback as a
     * parameter and does not read this field.
     */
    protected CoreApi.CoreInitCallback         mInitCallback;
    protected CalvitiaDatabase                  mCalvitiaDatabase;
    /**
     * The only module created in the constructor, so listener registration on it works before
     * initialization. onDestroy sets it to null.
     */
    protected CalvitiaPositioning               mCalvitiaPositioning;
    protected CalvitiaBleAdHoc                  mCalvitiaBleAdHoc;
    protected CalvitiaAnalytics                 mCalvitiaAnalytics;
    protected CalvitiaMarketing                 mCalvitiaMarketing;
    protected CalvitiaLicence                   mCalvitiaLicence;
    protected CalvitiaAlert                     mCalvitiaAlert;
    /**
     * The wireless, sensor and network modules stay null until initializeCalvitiaPrivateApi builds
     * them and are null again after onDestroy, so their accessors and the methods that use them
     * must expect null.
     */
    protected CalvitiaWireless                  calvitiaWireless;
    protected CalvitiaSensors                   calvitiaSensors;
    protected CalvitiaNetwork                   calvitiaNetwork;
    /**
     * Set true by initializeCore just before the wiring task is queued. It is cleared if wiring
     * throws and by onDestroy. While it is true, a repeat initializeCore reports success without
     * wiring again.
     */
    protected AtomicBoolean                    mIsInitialized    = new AtomicBoolean(false);
    /**
     * Single worker thread. It runs device setup, the core wiring and start, route estimates, and
     * every forward of sensor, GPS, Wi-Fi, BLE and throttle data, one task at a time in submission
     * order. Work submitted after shutdown is dropped.
     */
    protected ExecutorService                  mExecutorService;
    /**
     * Runs only the periodic applyLastKnownState check, separate from the worker, so that check
     * never queues behind forwarded data.
     */
    protected ScheduledExecutorService         mExecutorScheduleService;
    /**
     * Native core handle. It is set to null only inside onDestroy and never recreated, which is
     * why nearly every method tests it first.
     */
    private CalvitiaPositioningCpp              cpp;
    /**
     * When non-empty at wiring time, the core starts in simulator mode along this path instead of
     * starting normally.
     */
    protected List<MercatorZone>         simulatorUserPath          = null;
    protected Float                      simulatorWalkSpeedMultiplier = null;

    /**
     * Shared singleton. The listener installed by the constructor turns its foreground/background
     * events into core calls and GPS/cellular decisions.
     */
    private final CalvitiaBackgroundManager  backgroundManager        = CalvitiaBackgroundManager.getInstance();

    /**
     * Copy-on-write so the core's callback can iterate while clients add or remove listeners.
     * Being a list, it keeps duplicates.
     */
    private  List<ValidBlueDotCallback> validBlueDotCallbacks = new CopyOnWriteArrayList<>();

    /**
     * Built lazily by getRoutingManager once the core exposes a routing manager, then reused until
     * onDestroy.
     */
    private RoutingManager routingManager;

    private SyncManager syncManager;

    /**
     * Created on first use by getMetadataRepository; released and nulled by onDestroy.
     */
    private MetadataRepository metadataRepository;

    private PropertyDownloadManager propertyDownloadManager;

    /**
     * Created by the first getLocationOneShot call with that call's context and reused afterwards.
     */
    private FusedGpsLocationManager fusedLocationManager;

    private AppForegroundBackgroundListener appForegroundBackgroundListener;

    /**
     * Private preferences file that holds the analytics collection mode and the post-user-position
     * flag. It is assigned at the end of the constructor.
     */
    private SharedPreferences preferences;

    /**
     * While false, updateGpsCellularListening returns at once, so foreground/background changes
     * never start or stop GPS/cellular listening.
     */
    private boolean restrictOffPremiseScanning;

    /**
     * Null until a background stop records whether GPS/cellular was listening; reset to null on
     * return to the foreground, but not by onDestroy.
     */
    private Boolean gpsCellularWasListening;

    /**
     * Being a set, adding the same listener twice keeps one entry. Copy-on-write lets
     * handleZoneChangeRequest iterate while listeners are added or removed.
     */
    private final Set<Consumer<ZoneChangeConfirmation>> zoneChangeConfirmationListeners =
            new CopyOnWriteArraySet<>();

    //=========================================================================
    //#region LIFE CYCLE PARTS.
    //=========================================================================

    /**
     * @param context any context; its application context is kept.
     */
    protected CalvitiaPrivateApi (Context context) {
        super();

        // The scheduled executor is separate from the worker, so the periodic state check runs
        // regardless of how much data forwarding is queued.
        mExecutorService = Executors.newSingleThreadExecutor();
        mExecutorScheduleService = Executors.newSingleThreadScheduledExecutor();

        // Only the application context is kept here, and the positioning module is built with it
        // at once, so position listeners can be added before initialization.
        mContext = context.getApplicationContext();
        mCalvitiaPositioning = new CalvitiaPositioning(mContext);
        // The core exists from construction, so guarded methods reach it before initialization,
        // although it is not yet wired or started.
        cpp = new CalvitiaPositioningCpp();

        // Registers this instance with the analytics API; onDestroy later calls
        // CalvitiaAnalyticsApi.onDestroy.
        CalvitiaAnalyticsApi.setPrivateApi(this);

        // Each transition notifies the core first, then the app's listener, then adjusts
        // GPS/cellular listening. The listener reads cpp and appForegroundBackgroundListener when
        // the event arrives, so it sees later changes to either, including the null core after
        // onDestroy.
        backgroundManager.init(new CalvitiaBackgroundManager.CalvitiaBackgroundManagerListener() {
            @Override
            public void onAppForeground () {
                if (cpp != null) {
                    cpp.onForeground();
                }

                if (appForegroundBackgroundListener != null) {
                    appForegroundBackgroundListener.onAppForeground();
                }

                // false means foreground: listening is restarted only if the last background stop
                // recorded it as on.
                updateGpsCellularListening(false);
            }

            @Override
            public void onAppBackground () {
                if (cpp != null) {
                    cpp.onBackground();
                }

                if (appForegroundBackgroundListener != null) {
                    appForegroundBackgroundListener.onAppBackground();
                }
                
                // true means background: listening stops only when no property is nearby and the
                // restriction is on.
                updateGpsCellularListening(true);
            }
        });

        // Params, the database, internal storage and the web client are initialized with the
        // caller's context as given, not with the application context kept above.
        Params.initialize(context);

        // initialize the database.
        CalvitiaDb.Initialize(context, this);

        InternalStorageApi.getInstance().initialize(context);
        WebApiClient.initialize(context);

        // The first run is 3 minutes after construction, then 15 minutes after each previous run
        // finishes. Each run reads the flag, so it changes nothing while the restriction is off.
        // periodically re-apply the last known foreground/background state
        this.mExecutorScheduleService.scheduleWithFixedDelay(this::applyLastKnownState, 3, 15, TimeUnit.MINUTES);

        // Read by the analytics-mode and post-position getters. Those getters would fail if called
        // before this assignment completes.
        preferences = mContext.getSharedPreferences(
                "CALVITIA_PREFERENCES",
                Context.MODE_PRIVATE);
    }

    /**
     * Runs on the scheduled thread and replays the background manager's last known state through
     * the same logic as a real transition. A state matching neither case leaves listening
     * untouched.
     */
    private void applyLastKnownState () {
        CalvitiaBackgroundManager.LastKnownState lastKnownState = this.backgroundManager.getLastKnownState();

        switch (lastKnownState) {
            case FOREGROUND:
                updateGpsCellularListening(false);
                break;
            case BACKGROUND:
                updateGpsCellularListening(true);
                break;
        }
    }

    /**
     * Background with no nearby property stops GPS/cellular listening after recording whether it
     * was on. Foreground restarts it only if that record says true, then clears the record.
     * Example: listening on, app goes to the background with no property nearby, so true is
     * recorded and listening stops; a second background event keeps true; the foreground restarts
     * listening and the record returns to null. With a property nearby, the background branch does
     * nothing and listening continues.
     */
    private void updateGpsCellularListening (boolean isBackground) {
        if (!this.restrictOffPremiseScanning || this.calvitiaWireless == null) {
            return;
        }

        if (isBackground) {
            // A null positioning module counts as having no nearby property, so listening would be
            // stopped.
            HashSet<Integer> nearbyPropertyIds = (this.mCalvitiaPositioning != null) ? this.mCalvitiaPositioning.getNearbyProperties() : new HashSet<>();
            if (nearbyPropertyIds.isEmpty()) {
                boolean isListening = calvitiaWireless.isGpsCellularListening();
                // Only the first background stop since the last foreground records the earlier
                // state, and later background transitions keep that value. A return to the
                // foreground therefore restarts listening whenever it was on at that recording.
                if (this.gpsCellularWasListening == null) {
                    this.gpsCellularWasListening = isListening;
                }
                if (isListening) {
                    calvitiaWireless.stopListeningGpsCellular();
                }
            }
        } else {
            if (this.gpsCellularWasListening != null && this.gpsCellularWasListening) {
                calvitiaWireless.startListeningGpsCellular();
            }
            // Cleared even when nothing was restarted, so the next background stop records the
            // state afresh.
            this.gpsCellularWasListening = null;
        }
    }

    /**
     * Holds a single listener: a new call replaces the previous one, and null turns the
     * notifications off.
     */
    public void setAppForegroundBackgroundListener (AppForegroundBackgroundListener listener) {
        this.appForegroundBackgroundListener = listener;
    }

    /**
     * this will initialize CalvitiaPositioning Core Services.
     *
     * @param context  Activity
     * @param detail   containing core information like the simulator user path
     * @param callback listener to notify that lets the caller know whether or not the initialization
     *                 of the services, if successful or if it failed to initialize.
     */
    public void initializeCalvitiaPrivateApi (Context context, CalvitiaCoreDetail detail,
                                                CoreApi.CoreInitCallback callback) {
        // assign the callback before anything else.
        this.mInitCallback = callback;

        // Replaces the application context from the constructor with the caller's context. The
        // lazily created repository and download manager use this value.
        mContext = context;

        // The directory sits under the app's files directory; mkdir creates only the last segment,
        // and an existing directory is acceptable.
        final String cppPath = mContext.getFilesDir().getPath() + File.separator + "cppFiles" + File.separator;

        final File cppPathDir = new File(cppPath);
        cppPathDir.mkdir();
        // Reached only after onDestroy, since the constructor always creates the core and only
        // onDestroy clears this private field. Initialization then stops with error 9102 before
        // any module is built.
        if (cpp == null) {
            if (callback != null) {
                callback.onFailure(new SdkError(9102,
                        context.getString(R.string.cpp_was_null)));
            }
            return;
        }

        // The core learns its private file directory here, before the worker wires and starts it.
        cpp.setPrivateFileDirectory(cppPath);

        // The stored flag, true unless changed, is applied to positioning before the core is
        // wired.
        boolean enablePostPosition = getEnablePostUserPosition();
        mCalvitiaPositioning.enablePostUserPosition(enablePostPosition);

        this.calvitiaWireless = new CalvitiaWireless(context.getApplicationContext(), this);

        this.calvitiaSensors = new CalvitiaSensors(context.getApplicationContext(), this);

        // The wireless module is passed twice, filling both of those constructor parameters. The
        // network module also receives the init callback.
        this.calvitiaNetwork = new CalvitiaNetwork(context.getApplicationContext(),
                this.calvitiaWireless, this.calvitiaWireless, this, callback);

        mCalvitiaDatabase = new CalvitiaDatabase(this);

        this.mCalvitiaLicence = new CalvitiaLicence(mContext, callback);

        this.mCalvitiaMarketing = new CalvitiaMarketing();
        this.mCalvitiaAlert = new CalvitiaAlert();

        ConnectivityManager connectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        // The sync manager is built here and shared with analytics, so getSyncManager returns null
        // before this point and after onDestroy.
        syncManager = new SyncManager(connectivityManager);
        this.mCalvitiaAnalytics = new CalvitiaAnalytics(this, syncManager);

        this.mCalvitiaBleAdHoc = new CalvitiaBleAdHoc(mContext, this);


        // The walk-speed multiplier is copied only together with a non-null path. A later call
        // without a path leaves the earlier path and multiplier in place.
        if (detail.getSimulatorUserPath() != null) {
            simulatorUserPath = detail.getSimulatorUserPath();
            simulatorWalkSpeedMultiplier = detail.getSimulatorWalkSpeedMultiplier();
        }

        // Final copies captured by the worker lambda below.
        final Context CONTEXT = context;
        final Common.Device DEVICE_TYPE = Common.Device.TYPE_ANDROID;
        final DeviceInfo DEVICE_INFO = DeviceInfoUtils.getDeviceInfo(mContext);
        // The user id is set on the calling thread, so Params and getUserId have it before the
        // queued device task runs.
        this.userId = DEVICE_INFO.getUserId();
        Params.userId = this.userId;

        // When the worker is running, device configuration is queued before initializeCore queues
        // the wiring on the same single-thread worker, so the core receives device details before
        // its callbacks and start.
        if((this.cpp != null)) {
            Runnable deviceInfoRunnable = () -> configureDevice(DEVICE_TYPE, CONTEXT, DEVICE_INFO);

            if(this.mExecutorService != null && !this.mExecutorService.isShutdown()) {
                try {
                    mExecutorService.execute(deviceInfoRunnable);
                }catch (Exception e){
                }
            }

        }

        // Passes the caller's original context and callback on to the core setup.
        initializeCore(context, callback);
    }

    public SyncManager getSyncManager () {
        return this.syncManager;

    }

    /**
     * Initialize Calvitia position services and all the required modules at once.
     */
    private synchronized void initializeCore (Context context, CoreApi.CoreInitCallback callback) {
        // A repeat call after a successful start, or one made while wiring is still queued,
        // reports onSuccess at once without waiting for the core.
        if (this.mIsInitialized.get()) {
            if (callback != null) {
                callback.onSuccess();
            }
            return;
        }

        // Sensors absent on the device are marked unavailable in the core before it is started.
        if (this.calvitiaSensors != null) {
            for (Common.SensorType sensor : this.calvitiaSensors.getMissingSensors()) {
                setSensorAvailability(sensor, false);
            }
        }

        // recreate the executor if it has been shut down
        if (this.mExecutorService == null || this.mExecutorService.isShutdown()) {
            // A fresh worker replaces a shut-down one, so the wiring task below can be queued.
            this.mExecutorService = Executors.newSingleThreadExecutor();
        }

        // Subclass hook; it runs with the unwired core before the wiring task is queued.
        setupDeveloperOptionInitialization(context, cpp);

        this.mIsInitialized.set(true);
        // Wiring and the core start run on the worker, so this method returns before the result is
        // known and the callback hears the outcome later.
        mExecutorService.execute(() -> wireCppCallbacks(callback));
    }


    /**
     * Registers every module with the core as its callback, then starts it. Any exception thrown
     * while wiring or starting is reported to the callback as INTERNAL_ERROR.
     */
    private void wireCppCallbacks(CoreApi.CoreInitCallback callback) {

        try {
            if (cpp == null) {
                throw new SdkException("Core Positioning Cpp has a null instance");
            }

            cpp.setWirelessCallback(calvitiaWireless);
            cpp.setInertialSensorCallback(calvitiaSensors);
            cpp.setNetworkCallback(calvitiaNetwork);
            cpp.setDatabaseCallback(mCalvitiaDatabase);
            // The positioning module fills three roles: position, bearing and nearby-location
            // change callbacks.
            cpp.setPositioningCallback(mCalvitiaPositioning);
            cpp.setBearingCallback(mCalvitiaPositioning);
            cpp.setNearbyLocationChangeCallback(mCalvitiaPositioning);
            cpp.setBleAdHocCallback(mCalvitiaBleAdHoc);
            // The analytics module likewise fills four roles: session, mobile analytics, analytics
            // and internal core state.
            cpp.setAnalyticsSessionCallback(mCalvitiaAnalytics);
            cpp.setMobileAnalyticsCallback(mCalvitiaAnalytics);
            cpp.setAnalyticsCallback(mCalvitiaAnalytics);
            cpp.setCppInternalStateCallback(mCalvitiaAnalytics);
            cpp.setInitializationCallback(new CalvitiaInitializationCallback() {
                @Override
                public void onSuccess () {
                    if (callback != null) {
                        callback.onSuccess();
                    }
                    // Cleared inside its own success handler, so a second success from the core
                    // reaches no one. A failure leaves the handler registered, so the core may
                    // report more than once.
                    cpp.setInitializationCallback(null);
                }

                @Override
                public void onFailure (Common.SDKErrorType error, String message) {

                    if (callback != null) {
                        // Converts the core's error type and message into the SDK's error object.
                        SdkError sdkError = SdkError.from(error, message);
                        callback.onFailure(sdkError);
                    }
                }
            });
            cpp.setMarketingEventCallback(mCalvitiaMarketing);
            cpp.setAlertEventCallback(mCalvitiaAlert);
            cpp.setLicenceRetrievalCallback(mCalvitiaLicence);
            cpp.setLicenceStatusCallback(mCalvitiaLicence);

            // Core requests pass through handleZoneChangeRequest, which wraps them for the Java
            // listeners.
            cpp.setZoneChangeConfirmationCallback(this::handleZoneChangeRequest);

            // This object receives blue-dot changes and relays them in onValidBlueDotStateChange.
            cpp.setValidBlueDotCallback(this);

            // Called last, after every callback is registered.
            initializeCpp(cpp);
        } catch (Exception e) {
            // With the flag cleared, a later initialize call runs the whole wiring sequence again.
            // The caller hears of the failure.
            this.mIsInitialized.set(false);
            if (callback != null) {
                callback.onFailure(new SdkError(SdkError.ErrorCodes.INTERNAL_ERROR, e.getMessage()));
            }
        }
    }

    /**
     * Null requests are ignored. One ZoneChangeConfirmation is built per request, and that same
     * instance goes to every registered listener on the calling thread.
     */
    private void handleZoneChangeRequest(ZoneChangeConfirmationRequest request) {
        if (null != request) {
            StringsHelper.asString(request);
            ZoneChangeConfirmation confirmation = new ZoneChangeConfirmation(this, request);
            this.zoneChangeConfirmationListeners.forEach(
                    consumer -> notifyZoneChangeConfirmation(confirmation, consumer)
            );
        }
    }

    private static void notifyZoneChangeConfirmation(ZoneChangeConfirmation confirmation, Consumer<ZoneChangeConfirmation> consumer) {
       consumer.accept(confirmation);
    }

    /**
     * Protected, so a subclass may change how the core starts. A null core returns quietly, unlike
     * wireCppCallbacks, which throws first.
     */
    protected void initializeCpp (CalvitiaPositioningCpp cpp) throws Exception {
        if (cpp == null) {
            return;
        }

        // No simulator path, or an empty one, means a normal start.
        if (this.simulatorUserPath == null || this.simulatorUserPath.isEmpty()) {
            cpp.initialize();
            return;
        }

        // The path is copied into a native vector; the multiplier is passed only when one was
        // given.
        MercatorZoneVector paths = new MercatorZoneVector();
        paths.addAll(this.simulatorUserPath);
        if (this.simulatorWalkSpeedMultiplier != null) {
            cpp.initializeSimulator(paths, this.simulatorWalkSpeedMultiplier);
        } else {
            cpp.initializeSimulator(paths);
        }


    }

    /**
     * Passes device, login, app version and screen details to the core.
     */
    private void configureDevice (Common.Device DEVICE_TYPE, Context CONTEXT, DeviceInfo DEVICE_INFO) {
        cpp.setDeviceType(DEVICE_TYPE, this.userId, getOsBuildVersion());
        cpp.setHardwareInfo(Build.MANUFACTURER, Build.MODEL);
        AuthLogin.Request authLogin = AuthenticationManager.getInstance(CONTEXT).getAuthLoginRequest();
        if(authLogin != null){
            cpp.setLoginEmail(authLogin.email);
        }

        try{
            String PACKAGE_NAME = CONTEXT.getPackageName();
            // getPackageInfo throws a checked exception for an unknown package. Any exception here
            // skips only the app version; the screen and carrier steps still run.
            String APP_VERSION = CONTEXT.getPackageManager().getPackageInfo(PACKAGE_NAME, 0).versionName;
            cpp.setMobileAppVersion(PACKAGE_NAME, APP_VERSION);
        } catch (Exception e){
        }

        DeviceInfo.ScreenRes screenRes = DEVICE_INFO.getScreenRes();
        cpp.setScreenResolution(screenRes.widthPixel, screenRes.heightPixel, screenRes.pixelPerInch);
        // The carrier name is wrapped as a one-element vector.
        cpp.setServiceProviders(new StringVector(new String[]{DEVICE_INFO.getCarrierName ()}));
    }

    /**
     * Sets the package name and version on the core from the worker thread.
     */
    final void updateMobileAppVersion (String PACKAGE_NAME, String APP_VERSION) {
        Runnable runnable = () -> {
            applyMobileAppVersion(PACKAGE_NAME, APP_VERSION);
        };

        // As with the other queued calls, the task is dropped when the worker is absent or shut
        // down, and any rejection from execute is ignored.
        if(this.mExecutorService != null && !this.mExecutorService.isShutdown()){
            try {
                mExecutorService.execute(runnable);
            } catch (Exception e){
            }
        }
    }

    private void applyMobileAppVersion (String PACKAGE_NAME, String APP_VERSION) {
        // Reads the field once into a local, so the null check and the call use the same
        // reference.
        CalvitiaPositioningCpp cppReference = this.cpp;
        if(cppReference != null) cppReference.setMobileAppVersion(PACKAGE_NAME, APP_VERSION);
    }

    /**
     * Overridable; configureDevice passes its result to the core.
     */
    protected int getOsBuildVersion () {
        return Build.VERSION.SDK_INT;
    }

    public ValidBlueDotErrorType getValidBlueDotErrorType() {
        // kNoError is reported once the core is gone.
        return cpp != null ? cpp.getValidBlueDotErrorType() : ValidBlueDotErrorType.kNoError;
    }

    /**
     * Use this to listen for when Calvitia is able to collect/refine the users position for a valid Blue Dot. This will only provide
     * updates when the state changes. You still need to poll {@link CoreApi.LocationManager#getLastPosition()} directly to
     * get the "last" known position.
     *
     * @param callback callback to set.
     * @return whether the caller has been successfully added as a ValidBlueDotCallback
     */
    public boolean addValidBlueDotStatusListener(ValidBlueDotCallback callback) {
        // CopyOnWriteArrayList.add always returns true, so this is true even for a listener
        // already registered, which will then be notified twice per change.
        return this.validBlueDotCallbacks.add(callback);
    }

    /**
     * Remove a callback that was previously registered with {@link
     * #addValidBlueDotStatusListener(ValidBlueDotCallback)}.
     *
     * @param callback Callback to remove from notification.
     * @see #addValidBlueDotStatusListener(ValidBlueDotCallback)
     */
    public boolean removeValidBlueDotStatusListener(ValidBlueDotCallback callback) {
        // Removes one occurrence and returns false if the listener was not registered.
        return this.validBlueDotCallbacks.remove(callback);
    }

    @Override
    public void onValidBlueDotStateChange(ValidBlueDotErrorType state) {
        // Listeners run in registration order on the calling thread; an exception from one stops
        // the rest for that change.
        this.validBlueDotCallbacks.forEach(validBlueDotCallback -> notifyValidBlueDotState(state, validBlueDotCallback));
    }

    private static void notifyValidBlueDotState(ValidBlueDotErrorType state, ValidBlueDotCallback validBlueDotCallback) {
        validBlueDotCallback.onValidBlueDotStateChange(state);
    }

    //##################################################################################################################
    //#endregion END LIFE CYCLE PARTS.
    //##################################################################################################################


    //##################################################################################################################
    //#region APPLICATION GETTER PARTS.
    //##################################################################################################################

    /**
     * Get the mode of the SDK, whether it is a Navigation or Calibration SDK.
     * @return the SdkMode value of the underlying CPP libraries
     */
    public SdkMode getSdkMode() {
        // Navigation mode is reported when the core is gone.
        return cpp != null ? cpp.getSdkMode() : SdkMode.SDK_NAVIGATION;
    }

    public String getUserId() {
        // Computed on demand when called before initializeCalvitiaPrivateApi has set it.
        if (this.userId == null) {
            this.userId = DeviceInfoUtils.getDeviceInfo(mContext).getUserId();
        }
        return this.userId;
    }

    /**
     * @return whether or not the core has been initialized.
     */
    final boolean isInitialized () {
        return this.mIsInitialized.get();
    }

    /**
     * Get a copy of the nearby Property IDs list.
     *
     * @return HashSet&lt;Integer&gt; containing all property IDs nearby.
     */
    final HashSet<Integer> getNearbyPropertyIds () {
        // After onDestroy a new empty set is returned instead of null.
        return (mCalvitiaPositioning != null) ? mCalvitiaPositioning.getNearbyProperties() :
                new HashSet<>();
    }

    //##################################################################################################################
    //#endregion END APPLICATION GETTER PARTS.
    //##################################################################################################################


    //##################################################################################################################
    //#region APPLICATION SINGLETON PARTS.
    //##################################################################################################################

    /**
     * @return the C++ core positioning instance, or null once destroyed.
     */
    public CalvitiaPositioningCpp getCpp () {
        return this.cpp;
    }

    /**
     * @return the fused location manager, null until {@link #getLocationOneShot} has been called.
     */
    public FusedGpsLocationManager getFusedLocationManager () {
        return this.fusedLocationManager;
    }

    /**
     * Each call confirms that the core still has a routing manager, but the wrapper is built only
     * once and then reused. The first build may also create the metadata repository.
     */
    public RoutingManager getRoutingManager () {
        if (this.cpp == null) {
            return null;
        }

        if (this.cpp.getRoutingManager() == null) {
            return null;
        }

        if (this.routingManager == null) {
            this.routingManager = new RoutingManager(this.cpp.getRoutingManager(), getMetadataRepository());
        }

        return this.routingManager;
    }

    public MapDataManager getMapDataManager() {
        if (cpp == null) {
            return null;
        }
        return this.cpp.getMapDataManager();
    }

    public MobileAnalyticsManager getMobileAnalyticsManager() {
        if (cpp == null) {
            return null;
        }
        return this.cpp.getMobileAnalyticsManager();
    }

    //##################################################################################################################
    //#endregion END APPLICATION SINGLETON PARTS.
    //##################################################################################################################

    //##################################################################################################################
    //#region CalvitiaWireless PARTS.
    //##################################################################################################################
    public void getLocationOneShot(Context context,
                                   FusedGpsLocationManager.Listener listener,
                                   boolean getCached) {
        // The manager keeps the first caller's context; later calls with another context reuse it.
        if (this.fusedLocationManager == null) {
            this.fusedLocationManager = new FusedGpsLocationManager(context);
        }

        // The permission check comes after creation, so the manager exists even when this call
        // throws SecurityException, and no location is requested in that case.
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Missing Manifest.permission.ACCESS_FINE_LOCATION permission");
        }
        this.fusedLocationManager.oneShotLocation(listener, getCached);
    }

    //##################################################################################################################
    //#endregion END CalvitiaWireless PARTS.
    //##################################################################################################################

    //##################################################################################################################
    //#region LOCATION PART.
    //##################################################################################################################

    /**
     * this method adds a property change listener.
     *
     * @param callback contains the listener that is constantly updated whenever the property has
     *                 changed.
     */
    public void addNearbyPropertyChangeListener (CoreApi.LocationManager.NearbyPropertiesChangedListener callback) {
        // Silently ignored once onDestroy has released the positioning module.
        if (mCalvitiaPositioning != null)
            mCalvitiaPositioning.addNearbyPropertyChangeListener(callback);
    }

    /**
     * this method removes a property change listener.
     *
     * @param callback listener to remove from the update.
     */
    public void removeNearbyPropertyChangeListener (CoreApi.LocationManager.NearbyPropertiesChangedListener callback) {
        if (mCalvitiaPositioning != null)
            mCalvitiaPositioning.removeNearbyPropertyChangeListener(callback);
    }


    /**
     * this method adds a position change listener.
     *
     * @param callback listener notified whenever the position has changed.
     */
    protected void addPositionListener (CoreApi.LocationManager.PositionChangeListener callback) {
        if (mCalvitiaPositioning != null)
            mCalvitiaPositioning.addPositionChangeListener(callback);
    }

    /**
     * this method removes position change listeners.
     *
     * @param callback listener to remove position changes from.
     */
    protected void removePositionListener (CoreApi.LocationManager.PositionChangeListener callback) {
        if (mCalvitiaPositioning != null)
            mCalvitiaPositioning.removePositionChangeListener(callback);
    }

    /**
     * @return the last position from Calvitia's positioning, or null if there is none.
     */
    protected Position getLastPosition () {
        return (mCalvitiaPositioning != null) ? mCalvitiaPositioning.getLastPosition() : null;
    }

    /**
     * @return the last bearing from Calvitia's positioning, returning 'null' if there isn't one.
     */
    final Float getLastBearing () {
        return (mCalvitiaPositioning != null) ? mCalvitiaPositioning.getLastBearing() : null;
    }

    /**
     * this method adds a position animation listener.
     *
     * @param listener to notify of position animation changes.
     */
    final void addPositionAnimationListener (CoreApi.LocationManager.PositionAnimationListener listener) {
        // Requires the positioning module, which exists from construction until onDestroy.
        mCalvitiaPositioning.addPositionAnimationChange(listener);
    }

    /**
     * this method removes a position animation listeners.
     *
     * @param listener to remove position animation changes.
     */
    final void removePositionAnimationListener (CoreApi.LocationManager.PositionAnimationListener listener) {
        mCalvitiaPositioning.removePositionAnimationChange(listener);
    }

    /**
     * this method adds a position visibility listener.
     *
     * @param listener update when the position has configured a new visibility state.
     */
    final void addPositionVisibilityListener (CoreApi.LocationManager.PositionVisibilityListener listener) {
        if (this.mCalvitiaPositioning != null) {
            this.mCalvitiaPositioning.addPositionVisibilityChange(listener);
        }
    }

    /**
     * this method removes a position visibility listener
     *
     * @param listener the listener to remove from position changes.
     */
    final void removePositionVisibilityListener (CoreApi.LocationManager.PositionVisibilityListener listener) {
        if (this.mCalvitiaPositioning != null) {
            this.mCalvitiaPositioning.removePositionVisibilityChange(listener);
        }
    }

    final void addBearingChangeListener (CoreApi.LocationManager.BearingChangeListener listener) {
        if (this.mCalvitiaPositioning != null) {
            this.mCalvitiaPositioning.addBearingChange(listener);
        }
    }

    final void removeBearingChangeListener (CoreApi.LocationManager.BearingChangeListener listener) {
        if (this.mCalvitiaPositioning != null) {
            this.mCalvitiaPositioning.removeBearingChange(listener);
        }
    }

    /**
     * Null when the wireless module does not exist, that is, before initialization or after
     * onDestroy.
     */
    public Integer getWifiThrottleMode () {
        if (this.calvitiaWireless != null) {
            return this.calvitiaWireless.getWifiThrottleMode();
        }

        return null;
    }

    public void addWifiThrottleModeListener (Consumer<Integer> listener) {
        // A listener added before initialization is dropped, not kept for later.
        if (this.calvitiaWireless != null) {
            this.calvitiaWireless.addWifiThrottleModeListener(listener);
        }
    }

    public void removeWifiThrottleModeListener (Consumer<Integer> listener) {
        if (this.calvitiaWireless != null) {
            this.calvitiaWireless.removeWifiThrottleModeListener(listener);
        }
    }

    //##################################################################################################################
    //#endregion END LOCATION PART.
    //##################################################################################################################

    //##################################################################################################################
    //#region INERTIAL PART.
    //##################################################################################################################

    /**
     * Sets the callback that is told which sensors are missing on the device.
     *
     * @param callback will contain which sensor is missing on the device.
     */
    final void setMissingSensorsCallback (CoreApi.SensorManager.MissingSensorsCallback callback) {
        // Before initialization the callback is not stored, because the sensor module does not
        // exist yet.
        if (calvitiaSensors != null) {
            calvitiaSensors.setMissingSensorsCallback(callback);
        }
    }

    /**
     * @param callback called to get values from the SelectNearbyEntityList once emitted
     */
    final void setSelectNearbyEntityListCallback (SelectNearbyEntityListCallback callback) {
        // A null core ignores the call. Otherwise the core's callback is replaced by a wrapper
        // around this one, so a second call replaces the first.
        if (cpp == null) {
            return;
        }

        this.cpp.setSelectNearbyEntityListCallback(selectNearbyEntityList ->
                notifySelectNearbyEntityList(callback, selectNearbyEntityList)
        );
    }

    private static void notifySelectNearbyEntityList(SelectNearbyEntityListCallback callback,
                                                     SelectNearbyEntityList selectNearbyEntityList) {
        // Null lists are dropped. The lifecycle is read on the core's calling thread, and only a
        // RESUMED owner gets the list.
        if (null != selectNearbyEntityList) {
            // only deliver to clients that are at least resumed
            if (callback.lifecyclerOwner.getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.RESUMED)) {
                // Each event gets a new main-looper Handler, so delivery happens on the UI thread.
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(() -> deliverSelectNearbyEntityList(callback, selectNearbyEntityList));
            }
        }
    }

    private static void deliverSelectNearbyEntityList(SelectNearbyEntityListCallback callback,
                                                      SelectNearbyEntityList selectNearbyEntityList) {
        callback.selectNearByEntity(selectNearbyEntityList);
    }

    //##################################################################################################################
    //#endregion END INERTIAL PARTS.
    //##################################################################################################################


    //##################################################################################################################
    //#region ZONE CHANGE CONFIRMATION PART.
    //##################################################################################################################

    final void addZoneChangeConfirmationListener(AssistedPositioningImpl.ZoneChangeConfirmationListener listener) {
        // Ignored when the core is gone; removal works regardless.
        if (cpp == null) {
            return;
        }
        this.zoneChangeConfirmationListeners.add(listener);
    }

    final void removeZoneChangeConfirmationListener(AssistedPositioningImpl.ZoneChangeConfirmationListener listener) {
        this.zoneChangeConfirmationListeners.remove(listener);
    }



    //##################################################################################################################
    //#endregion END ZONE CHANGE CONFIRMATION PART.
    //##################################################################################################################


    //##################################################################################################################
    //#region ROUTING PART.
    //##################################################################################################################

    public void requestRoute (RouteRequest request, RoutingRequestCallback callback) {
        // Does nothing when no routing manager is available, and the callback is never invoked in
        // that case.
        RoutingManager routingManager = getRoutingManager();
        if (null != routingManager) {
            routingManager.requestRouting(request, callback);
        }
    }

    public void startNavigationMode(Route route, RoutingStatusCallback routingStatusCallback) {
        RoutingManager routingManager = getRoutingManager();
        if (null != routingManager) {
            // Same rule: without a routing manager, navigation does not start and the status
            // callback never hears anything.
            routingManager.startNavigationMode(route, routingStatusCallback);
        }
    }

    public void stopNavigationMode() {
        RoutingManager routingManager = getRoutingManager();
        if (null != routingManager) {
            routingManager.stopNavigationMode();
        }
    }

    final void requestZoneEstimate(IMercatorZone route, RouteOptions requestOptions, Consumer<DistanceTime> callback) {
        // The estimate runs on the worker and the callback receives its result there. If the
        // worker is shut down, the callback is never called.
        Runnable runnable = () -> {
            estimateZoneRoute(requestOptions, route, callback);
        };
        if(this.mExecutorService != null && !this.mExecutorService.isShutdown()){
            try {
                mExecutorService.execute(runnable);
            } catch (Exception e){
            }
        }
    }

    private void estimateZoneRoute(RouteOptions requestOptions, IMercatorZone route, Consumer callback) {
        RoutingManager routingManager = getRoutingManager();
        if (routingManager != null) {
            if (requestOptions == null) {
                // default options when none are given
                requestOptions = new RouteOptions(true, true, true, true, false);
            }
            // Blocks the worker until the estimate returns, so queued data forwarding waits behind
            // it.
            DistanceTime result = routingManager.requestEstimate(route, requestOptions);
            callback.accept(result);
        } else {
            // Without a routing manager the callback still runs, with null.
            callback.accept(null);
        }
    }

    final void requestZonesEstimate(IMercatorZone source, IMercatorZone destination, RouteOptions requestOptions, Consumer<DistanceTime> callback) {
        Runnable runnable = () -> {
            estimateZonesRoute(requestOptions, source, destination, callback);
        };
        if(this.mExecutorService != null && !this.mExecutorService.isShutdown()){
            try {
                mExecutorService.execute(runnable);
            } catch (Exception e){
            }
        }
    }

    private void estimateZonesRoute(RouteOptions requestOptions, IMercatorZone source, IMercatorZone destination, Consumer callback) {

        RoutingManager routingManager = getRoutingManager();
        if (routingManager != null) {
            if (requestOptions == null) {
                // default options when none are given
                requestOptions = new RouteOptions(true, true, true, false, false);
            }
            // The two-zone default differs from the single-zone and waypoint defaults only in the
            // fourth flag, which is false here.
            DistanceTime result = routingManager.requestEstimate(source, destination, requestOptions);
            callback.accept(result);
        } else {
            callback.accept(null);
        }

    }

    final void requestWaypointEstimate(Waypoint waypoint, RouteOptions requestOptions, Consumer<DistanceTime> callback) {
        Runnable runnable = () -> {
            estimateWaypointRoute(requestOptions, waypoint, callback);
        };
        if(this.mExecutorService != null && !this.mExecutorService.isShutdown()){
            try {
                mExecutorService.execute(runnable);
            } catch (Exception e){
            }
        }
    }

    private void estimateWaypointRoute(RouteOptions requestOptions, Waypoint waypoint, Consumer callback) {
        RoutingManager routingManager = getRoutingManager();
        if (routingManager != null) {
            if (requestOptions == null) {
                // default options when none are given
                requestOptions = new RouteOptions(true, true, true, true, false);
            }
            // Waypoint estimates use the same defaults as single-zone estimates.
            DistanceTime result = routingManager.requestEstimate(waypoint, requestOptions);
            callback.accept(result);
        } else {
            callback.accept(null);
        }
    }

    //##################################################################################################################
    //#endregion END ROUTING PART.
    //##################################################################################################################

    //##################################################################################################################
    //#region INERTIAL PART.
    //##################################################################################################################

    /**
     * this method will forward sensor data to the core on the worker thread.
     *
     * @param type         (sensor data, such as accelerometer, gyroscope, and magnetometer)
     * @param timestamp    time of the reading
     * @param sensorValues containing x, y, and z, respectively
     * @param accuracy     accuracy of the reading
     */
    public void addSensorData (Common.SensorType type, double timestamp, FloatVector sensorValues, int accuracy) {
        // The early check avoids queuing work once the core is gone. The forward method checks
        // again, because onDestroy may clear the core before the queued task runs.
        if (cpp == null) {
            return;
        }

        Runnable runnable = () -> {
            forwardSensorData(type, timestamp, sensorValues, accuracy);
        };

        if(this.mExecutorService != null && !this.mExecutorService.isShutdown()){
            try {
                mExecutorService.execute(runnable);
            } catch (Exception e){
            }
        }
    }

    /**
     * Synchronized on this, the same lock onDestroy holds while it detaches, deletes and nulls the
     * core, so a forward either finishes before deletion or sees null.
     */
    private synchronized void forwardSensorData (Common.SensorType type, double timestamp, FloatVector sensorValues, int accuracy) {
        if(this.cpp != null) {
            this.cpp.addSensorData(type, timestamp, sensorValues, accuracy);
        }
    }

    //##################################################################################################################
    //#endregion END INERTIAL PART.
    //##################################################################################################################

    //##################################################################################################################
    //#region Other Forwarding PARTS.
    //##################################################################################################################

    public void addGpsCellularData (LatLng latLng, float accuracy) {
        // Same pattern as sensor data: checked here, queued, then checked again under the lock.
        if (cpp == null) {
            return;
        }

        Runnable runnable = () -> {
            forwardGpsCellularData ( latLng, accuracy );
        };

        if(this.mExecutorService != null && !this.mExecutorService.isShutdown()){
            try {
                mExecutorService.execute(runnable);
            } catch (Exception e){
            }
        }
    }

    private synchronized void forwardGpsCellularData (LatLng latLng, float accuracy) {
        if(this.cpp != null) {
            // Verbose log of each fix before it is passed on.
            Logger.vv("addGpsCellularData: latLng %s, accuracy %f", latLng, accuracy);
            cpp.addGpsCellularData(latLng, accuracy);
        }
    }

    /**
     * this will forward Wifi data to the core on the worker thread.
     *
     * @param data the Wifi scan data.
     */
    public void addWifiData (final WifiDataVector data) {
        // Unlike the other forwarders, a null core throws inside this try, so it is logged through
        // Logger.wtf instead of returning quietly.
        try {
            if (this.cpp == null) {
                throw new SdkException("Cannot process Wifi due to a null Cpp instance");
            }

            Runnable runnable = () -> {
                forwardWifiData(data);
            };

            if(this.mExecutorService != null && !this.mExecutorService.isShutdown()){
                try {
                    mExecutorService.execute(runnable);
                } catch (Exception e){
                }
            }
        } catch (Exception e){
            Logger.wtf(ErrorHelper.getError(e));
        }
    }

    private synchronized void forwardWifiData (WifiDataVector data) {
        if(this.cpp != null){
            this.cpp.addWifiData(data);
        }
    }

    public void updateThrottleStatus (ThrottleMode throttleMode) {
        // Throttle changes follow the queued, lock-checked forwarding pattern, so they reach the
        // core in order with earlier scans.
        if (this.cpp == null) {
            return;
        }

        Runnable runnable = () -> {
            forwardThrottleStatus(throttleMode);
        };

        if(this.mExecutorService != null && !this.mExecutorService.isShutdown()){
            try {
                mExecutorService.execute(runnable);
            } catch (Exception e){
            }
        }
    }

    private synchronized void forwardThrottleStatus (ThrottleMode throttleMode) {
        if(this.cpp != null){
            cpp.updateThrottleStatus(throttleMode);
        }
    }

    public void onWifiConnectivityUpdate (WifiConnectivityState wifiConnectivityState) {
        if (this.cpp == null) {
            return;
        }

        Runnable runnable = () -> {
            forwardWifiConnectivity(wifiConnectivityState);
        };

        if(this.mExecutorService != null && !this.mExecutorService.isShutdown()){
            try {
                mExecutorService.execute(runnable);
            } catch (Exception e){
            }
        }
    }

    private synchronized void forwardWifiConnectivity (WifiConnectivityState wifiConnectivityState) {
        if(this.cpp != null){
            cpp.onWifiConnectivityUpdate(wifiConnectivityState);
        }
    }

    public void addBleData (final BleDataVector data) {
        if (this.cpp == null) {
            return;
        }

        Runnable runnable = () -> {
            forwardBleData(data);
        };

        if(this.mExecutorService != null && !this.mExecutorService.isShutdown()){
            try {
                mExecutorService.execute(runnable);
            } catch (Exception e){
            }
        }
    }

    private synchronized void forwardBleData (BleDataVector data) {
        if(this.cpp != null){
            cpp.addBleData(data);
        }
    }

    /**
     * The byte array goes to the queued task by reference, so changes the caller makes before the
     * task runs change what the core receives.
     */
    public void onBleAdHocDataReady (BleAdHocProp property, byte[] opaque) {
        if (this.cpp == null) {
            return;
        }

        Runnable runnable = () -> {
            forwardBleAdHocData(property, opaque);
        };

        if(this.mExecutorService != null && !this.mExecutorService.isShutdown()){
            try {
                mExecutorService.execute(runnable);
            } catch (Exception e){
            }
        }
    }

    private synchronized void forwardBleAdHocData (BleAdHocProp property, byte[] opaque) {
        if(this.cpp != null){
            cpp.onBleAdHocDataReady(property, opaque);
        }
    }
    //##################################################################################################################
    //#endregion END Other Forwarding PARTS.
    //##################################################################################################################

    //##################################################################################################################
    //#region CATALYST PARTS.
    //##################################################################################################################

    final void setAnalyticsCollectionMode(int mode) {

        // apply writes to disk asynchronously, but the in-memory value updates at once, so
        // getAnalyticsCollectionMode sees it immediately.
        preferences
                .edit()
                .putInt("ANALYTICS_MODE", mode)
                .apply();

    }

    public int getAnalyticsCollectionMode () {
        // 0 when no mode has ever been stored.
        return preferences.getInt("ANALYTICS_MODE", 0);
    }

    public LicenceStatus getLicenceStatus() {
        // Null before initializeCalvitiaPrivateApi builds the licence module and after onDestroy
        // clears it.
        return (mCalvitiaLicence != null) ? mCalvitiaLicence.getCurrentLicenceStatus() : null;
    }

    public String getLicenceStatusCode(LicenceStatus licenceStatus) {
        // Null once the licence module is gone.
        return (mCalvitiaLicence != null) ? mCalvitiaLicence.getLicenceErrorMessage(licenceStatus) : null;
    }

    public String getLicenceId () {
        // Returns an empty string, not null, when the core or its licence manager is absent.
        // getMetadataRepository passes this value to the repository it creates.
        LicenceManager licenceManager = cpp == null
            ? null
            : cpp.getLicenceManager();
        return licenceManager != null
            ? licenceManager.getLicenceId()
            : "";
    }

    /**
     * @param point1 Mercator Point
     * @param point2 Mercator Point
     *
     * @return distance between point1 and point2
     */
    public double getDistance(IMercator point1, IMercator point2) {
        // Uses the core's distance when available; without a core, MathCalc measures the raw
        // Mercator points.
        if (this.cpp != null) {
            return cpp.getDistance(point1, point2);
        }
        return MathCalc.distance(point1, point2);
    }

    /**
     * @param point1 LatLong Point
     * @param point2 LatLong Point
     *
     * @return distance between point1 and point2
     */
    public double getDistance(LatLng point1, LatLng point2) {
        if (this.cpp != null) {
            return cpp.getDistance(point1, point2);
        }

        // Without a core, both points are projected to Mercator with MapCalc and measured there.
        Mercator mercator1 = MapCalc.toMercator(point1.getLatitude(), point1.getLongitude());
        Mercator mercator2 = MapCalc.toMercator(point2.getLatitude(), point2.getLongitude());

        return MathCalc.distance(mercator1, mercator2);
    }

    public boolean isCalibration() {
        // False once the core is gone, whatever mode it had.
        return cpp != null && cpp.getSdkMode() == SdkMode.SDK_CALIBRATION;
    }

    final boolean isPointInPolygon(IPoint point1, MercatorVector polygon) {
        // False without a core, so a caller cannot tell outside from no core.
        return this.cpp != null && this.cpp.isPointInPolygon(point1, polygon);
    }

    public IZone findPropertyAndBuilding(IPoint position) {
        return (this.cpp != null)
            ? cpp.findPropertyAndBuilding(position)
            : null;
    }

    final boolean isPointWithinFloor(IPoint point1, int floorNumber) {
        // Likewise false without a core.
        return (this.cpp == null)
                ? false
                : this.cpp.isPointWithinFloorBoundary(point1, floorNumber);
    }

    final double getDistanceToPolygon(IPoint point1, MercatorVector polygon) {
        if (this.cpp != null) {
            return this.cpp.getDistFromPointToPolygon(point1, polygon);
        }

        // fall back to the distance from the polygon's centroid
        Mercator mercator = new Mercator(point1.getX(), point1.getY());

        // Objects.requireNonNull throws NullPointerException when no centroid is produced, instead
        // of passing null on.
        return MathCalc.distance(mercator, Objects.requireNonNull(MathCalc.centroid(polygon)));
    }

    final double getCppTimestampMs() {
        // 0 when there is no core.
        return this.cpp != null
                ? this.cpp.getTimestampMs()
                : 0;
    }

    static List<ISearchable> filterSearchables(final String constraint, final Collection<? extends ISearchable> items) {
        return SearchFilterHelpers.filterAndSortSearchables(constraint, items);
    }

    final void registerMarketingEventCallback(MarketingEventCallback callback) {
        // Each registration adds the listener to the marketing module and hands that module to the
        // core again. Unregistering leaves the core's callback in place.
        if(this.mCalvitiaMarketing != null) {
            this.mCalvitiaMarketing.registerMarketingEventListener(callback);
            if (this.cpp != null) {
                this.cpp.setMarketingEventCallback(this.mCalvitiaMarketing);
            }
        }
    }

    final void unregisterMarketingEventCallback(MarketingEventCallback callback) {
        if(this.mCalvitiaMarketing != null) {
            this.mCalvitiaMarketing.unRegisterMarketingEventListener(callback);
        }
    }

    final void registerAlertEventCallback(AlertEventCallback callback) {
        // Alert registration follows the same pattern as marketing.
        if (this.mCalvitiaAlert != null) {
            this.mCalvitiaAlert.registerAlertEventListener(callback);
            if (this.cpp != null) {
                this.cpp.setAlertEventCallback(this.mCalvitiaAlert);
            }
        }
    }

    final void unregisterAlertEventCallback(AlertEventCallback callback) {
        if (this.mCalvitiaAlert != null) {
            this.mCalvitiaAlert.unRegisterAlertEventListener(callback);
        }
    }

    public void setAssistPosSelectedCurrentLocation(final AssistPosInputType inputType, MercatorZone mapZone) {
        if (this.cpp != null) {
            this.cpp.setAssistPosSelectedCurrentLocation(inputType, mapZone);
        }
    }

    public void setAssistPosSelectedFloor(final int floorNumber) {
        if (this.cpp != null) {
            this.cpp.setAssistPosSelectedFloorEvent(floorNumber);
        }
    }

    /**
     * Passes the wrapper's native entity; a null entity throws NullPointerException when the core
     * exists.
     */
    public void setAssistPosSelectedNearbyEntity(EntityZone entity) {
        if (this.cpp != null) {
            this.cpp.setAssistPosSelectedNearbyEntity(entity.cppEntityZone);
        }
    }

    public void setAssistPosZoneChangeConfirmationResponse(ZoneChangeConfirmationResponse response) {
        if (null != this.cpp) {
            this.cpp.setAssistPosZoneChangeConfirmation(response);
        }
    }

    public SelectNearbyEntityList getSelectNearbyEntityList(final int floorNumber) {
        // Null without a core.
        return this.cpp != null
                ? cpp.getSelectNearbyEntityList(floorNumber)
                : null;
    }

    //##################################################################################################################
    //#endregion END CATALYST PARTS.
    //##################################################################################################################

    /**
     * this part is responsible for removing all thread and all services when the application
     * terminates.
     */
    protected void onDestroy () {
        /* mIsInitialized = false so nothing new is forwarded to core when values are nulled out. */
        mIsInitialized.set(false);

        // Holds the same lock as the synchronized forward methods and initializeCore, so no
        // forward can use the core while it is detached and deleted.
        synchronized (this) {
        if (this.cpp != null) {
            if (this.cpp != null) {
                // Every core callback is cleared before delete, including geofence, calibration
                // and test-module callbacks that the wiring does not set.
                this.cpp.setAlertEventCallback(null);
                this.cpp.setAnalyticsCallback(null);
                this.cpp.setAnalyticsSessionCallback(null);
                this.cpp.setSelectNearbyEntityListCallback(null);
                this.cpp.setZoneChangeConfirmationCallback(null);
                this.cpp.setBearingCallback(null);
                this.cpp.setBleAdHocCallback(null);
                this.cpp.setCalibrationCallback(null);
                this.cpp.setCppInternalStateCallback(null);
                this.cpp.setDatabaseCallback(null);
                this.cpp.setGeofenceCallback(null);
                this.cpp.setInertialSensorCallback(null);
                this.cpp.setLicenceRetrievalCallback(null);
                this.cpp.setLicenceStatusCallback(null);
                this.cpp.setInitializationCallback(null);
                this.cpp.setMarketingEventCallback(null);
                this.cpp.setNearbyLocationChangeCallback(null);
                this.cpp.setNetworkCallback(null);
                this.cpp.setPositioningCallback(null);
                this.cpp.setTestModuleCallback(null);
                this.cpp.setWirelessCallback(null);
            }

            // Frees the native object; any reference still held elsewhere is not usable after
            // this.
            this.cpp.delete();
        }
        // From here on, every method guarded by a cpp check becomes a no-op or returns its no-core
        // default. A later initializeCalvitiaPrivateApi call reports error 9102, because the core
        // is not created again.
        this.cpp = null;
        }

        // Released before the core-dependent modules; the field itself is nulled further down.
        if (this.routingManager != null) {
            this.routingManager.onDestroy();
        }

        if (syncManager != null) {
            syncManager.onDestroy();
            syncManager = null;
        }

        if (this.metadataRepository != null) {
            this.metadataRepository.onDestroy();
            this.metadataRepository = null;
        }

        if (this.propertyDownloadManager != null) {
            this.propertyDownloadManager.cancelAll();
            this.propertyDownloadManager = null;
        }

        // Pairs with the setPrivateApi registration in the constructor.
        CalvitiaAnalyticsApi.onDestroy();

        if (calvitiaSensors != null) {
            calvitiaSensors.unRegisterListeners();
            calvitiaSensors = null;
        }

        if (calvitiaWireless != null) {
            calvitiaWireless.onDestroy();
            calvitiaWireless = null;
        }

        if (calvitiaNetwork != null) {
            calvitiaNetwork.cancel();
            calvitiaNetwork = null;
        }

        // The listener sets are emptied, so clients are no longer held or notified.
        this.zoneChangeConfirmationListeners.clear();
        this.validBlueDotCallbacks.clear();

        this.routingManager = null;
        mCalvitiaDatabase = null;
        mCalvitiaPositioning = null;
        mCalvitiaBleAdHoc = null;
        mCalvitiaAnalytics = null;
        mCalvitiaMarketing = null;
        mCalvitiaAlert = null;
        mCalvitiaLicence = null;

        backgroundManager.stop();

        if (this.mExecutorService != null && !this.mExecutorService.isShutdown()) {
            // shutdownNow interrupts a running task and discards queued ones, so callbacks of
            // pending estimates never run and queued data is never forwarded.
            this.mExecutorService.shutdownNow();
        }

        if (this.mExecutorScheduleService != null && !this.mExecutorScheduleService.isShutdown()) {
            // Ends the periodic state check.
            this.mExecutorScheduleService.shutdownNow();
        }

        // Requests garbage collection and finalization as the last step; the JVM treats the gc
        // request as a hint.
        System.gc();
        System.runFinalization();
    }

    /**
     * Does nothing in this class; overridable.
     */
    public void reset(){}

    public boolean isDeveloperOptionsEnabled(){
        // Always false in this class.
        return false;
    }

    public MetadataRepository getMetadataRepository() {
        // Created on first use with the current context, user id and licence id. A licence id read
        // before the core has one stays for the repository's lifetime, because it is rebuilt only
        // after onDestroy nulls it.
        if (this.metadataRepository == null) {
            this.metadataRepository = new MetadataRepository(mContext, getUserId(), getLicenceId());
        }

        return metadataRepository;
    }

    /**
     * Only stored here. Positioning reads it during initializeCalvitiaPrivateApi, so a change takes
     * effect on the next initialize.
     */
    public void enablePostUserPosition(boolean enable) {
        preferences
                .edit()
                .putBoolean("enablePostUserPosition", enable)
                .apply();
    }

    public boolean getEnablePostUserPosition () {
        // Defaults to true when never stored.
        return preferences.getBoolean("enablePostUserPosition", true);
    }

    public PropertyDownloadManager getPropertyDownloadManager () {

        // After onDestroy, the next call creates a new manager.
        if (this.propertyDownloadManager == null) {
            this.propertyDownloadManager = new PropertyDownloadManager(this.mContext, this);
        }

        return this.propertyDownloadManager;
    }

    /**
     * Empty here. initializeCore calls it with the core before wiring.
     */
    protected void setupDeveloperOptionInitialization(Context context, CalvitiaPositioningCpp calvitiaPositioningCpp) {

    }

    public void addAlert(String alertJson) {
        if (this.cpp != null) {
            // The JSON string is passed to the core unchanged; nothing happens without a core.
            this.cpp.addAlert(alertJson);
        }
    }

    public void deleteAlert(int alertType, String geofenceKey) {
        if (this.cpp != null) {
            this.cpp.deleteAlert(alertType, geofenceKey);
        }
    }

    public void deleteAlerts(int alertType) {
        if (this.cpp != null) {
            this.cpp.deleteAlerts(alertType);
        }
    }

    public Pair<List<Integer>, List<Integer>> loadPropertiesFromCms(PropertyInfoMap openCampaigns) {
        // A null map gives two empty lists.
        if (null == openCampaigns) {
            return new Pair<>(new ArrayList<>(), new ArrayList<>());
        }

        PropertyInfoMapIterator iterator = openCampaigns.getIterator();
        List<Integer> propertyIds = new ArrayList<>();

        while (iterator.hasNext()) {
            // next advances first, so getValue reads the entry just moved to. Only non-null values
            // contribute their property id.
            iterator.next();
            CppPropertyInfo propInfo = iterator.getValue();
            if (propInfo != null) {
                propertyIds.add(propInfo.getPropertyId());
            }
        }

        // Blocks the calling thread until the repository finishes loading.
        Future<List<Integer>> propertyFuture = getMetadataRepository().loadProperties(propertyIds);
        List<Integer> loadedProperties = new ArrayList<>();
        try {
            loadedProperties = propertyFuture.get();
        } catch (ExecutionException | InterruptedException e) {
            // keep the empty list
            if (e instanceof InterruptedException) {
                // Restores the interrupt flag that get cleared, then falls through with the empty
                // list.
                Thread.currentThread().interrupt();
            }
            Logger.wtf(ErrorHelper.getError(e));
        }

        // Missing ids are the requested ids not among the loaded ones. Example: requested [1,2,3],
        // loaded [1,3] gives ([1,3],[2]). A failed load gives ([], all requested ids).
        List<Integer> missingPropertyIds = new ArrayList<>(propertyIds);
        // removeAll drops every occurrence, so duplicate requested ids disappear together once
        // loaded.
        missingPropertyIds.removeAll(loadedProperties);

        missingPropertyIds = new ArrayList<>(missingPropertyIds);

        return new Pair<>(loadedProperties, missingPropertyIds);
    }

    public void setSensorAvailability(Common.SensorType sensor, boolean available) {
        // Used by initializeCore for each sensor absent on the device; ignored without a core.
        if (this.cpp != null) {
            cpp.setSensorAvailability(sensor, available);
        }
    }

    public CalvitiaWireless getCalvitiaWireless(){
        // Null before initialization and after onDestroy.
        return calvitiaWireless;
    }

    public CalvitiaSensors getCalvitiaSensorsService() {
        return this.calvitiaSensors;
    }

    public CalvitiaNetwork getNetworkCallback() {
        return this.calvitiaNetwork;
    }

    /**
     * Restrict off premise background location scanning. When enabled, GPS/cellular listening is
     * stopped while the app is in the background with no nearby property, and resumed when the app
     * returns to the foreground.
     *
     * @param restrict whether to restrict the off-premise scanning or not
     */
    public void restrictOffPremiseBackgroundLocationScanning(boolean restrict) {
        // Takes effect at the next foreground/background transition or scheduled re-check; nothing
        // is started or stopped immediately.
        this.restrictOffPremiseScanning = restrict;
    }

    /**
     * Add listener to notify about magnetometer accuracy estimate changes
     *
     * @param listener to add
     */
    public void addMagnetometerAccuracyListener(CoreApi.SensorManager.MagnetometerAccuracyListener listener) {
        // Before initialization the listener is dropped, because the sensor module does not exist
        // yet.
        if (null != calvitiaSensors) {
            calvitiaSensors.addMagnetometerAccuracyListener(listener);
        }
    }

    /**
     * Remove listener to notify about magnetometer accuracy estimate changes
     *
     * @param listener to remove
     */
    public void removeMagnetometerAccuracyListener(CoreApi.SensorManager.MagnetometerAccuracyListener listener) {
        if (null != calvitiaSensors) {
            calvitiaSensors.removeMagnetometerAccuracyListener(listener);
        }
    }

    /**
     * Get the visibility state of the last position.
     */
    public boolean getLastPositionVisibility () {
        // Requires the positioning module, which exists from construction until onDestroy.
        return mCalvitiaPositioning.getLastPositionVisibility();
    }

    public boolean addGeofence (final int clientId, final CppGeofenceTrigger geofenceTrigger) {
        // False without a core, which looks the same as the core refusing the geofence.
        return (this.cpp != null) && this.cpp.addGeofence (clientId, geofenceTrigger);
    }

    public boolean addGeofences (final int clientId, final CppGeofenceTriggers geofences) {
        return (this.cpp != null) && this.cpp.addGeofences (clientId, geofences);
    }

    public boolean removeGeofence (final int clientId, final String geofenceKey) {
        return (this.cpp != null) && this.cpp.removeGeofence (clientId, geofenceKey);
    }

    public boolean removeAllGeofences (final int clientId) {
        return (this.cpp != null) && this.cpp.removeAllGeofences (clientId);
    }

    public boolean setGeofenceCallback (final GeofenceCallback geofenceCallback) {
        // Returns whether the callback reached the core. onDestroy later clears it.
        if (this.cpp != null) {
            this.cpp.setGeofenceCallback (geofenceCallback);
            return true;
        }
        return false;
    }
}
