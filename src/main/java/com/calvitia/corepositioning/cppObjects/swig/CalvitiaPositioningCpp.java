package com.calvitia.corepositioning.cppObjects.swig;

import com.calvitia.corepositioning.cppObjects.bridge_interfaces.AlertEventCallback;
import com.calvitia.corepositioning.cppObjects.bridge_interfaces.AnalyticsCallback;
import com.calvitia.corepositioning.cppObjects.bridge_interfaces.AnalyticsSessionCallback;
import com.calvitia.corepositioning.cppObjects.bridge_interfaces.BearingCallback;
import com.calvitia.corepositioning.cppObjects.bridge_interfaces.BleAdHocCallback;
import com.calvitia.corepositioning.cppObjects.bridge_interfaces.CalibrationCallback;
import com.calvitia.corepositioning.cppObjects.bridge_interfaces.CalvitiaInitializationCallback;
import com.calvitia.corepositioning.cppObjects.bridge_interfaces.CppInternalStateCallback;
import com.calvitia.corepositioning.cppObjects.bridge_interfaces.DatabaseCallback;
import com.calvitia.corepositioning.cppObjects.bridge_interfaces.GeofenceCallback;
import com.calvitia.corepositioning.cppObjects.bridge_interfaces.InertialSensorCallback;
import com.calvitia.corepositioning.cppObjects.bridge_interfaces.LicenceRetrievalCallback;
import com.calvitia.corepositioning.cppObjects.bridge_interfaces.LicenceStatusCallback;
import com.calvitia.corepositioning.cppObjects.bridge_interfaces.MarketingEventCallback;
import com.calvitia.corepositioning.cppObjects.bridge_interfaces.MobileAnalyticsCallback;
import com.calvitia.corepositioning.cppObjects.bridge_interfaces.NearbyEntityListCallback;
import com.calvitia.corepositioning.cppObjects.bridge_interfaces.NearbyLocationChangeCallback;
import com.calvitia.corepositioning.cppObjects.bridge_interfaces.NetworkCallback;
import com.calvitia.corepositioning.cppObjects.bridge_interfaces.PositioningCallback;
import com.calvitia.corepositioning.cppObjects.bridge_interfaces.TestModuleCallback;
import com.calvitia.corepositioning.cppObjects.bridge_interfaces.ValidBlueDotCallback;
import com.calvitia.corepositioning.cppObjects.bridge_interfaces.WirelessCallback;
import com.calvitia.corepositioning.cppObjects.bridge_interfaces.ZoneChangeConfirmationCallback;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The positioning core. The Java modules hand it their data and callbacks; it checks the licence,
 * reads the map data, estimates positions and calls back with the results. Its work runs on its
 * own thread.
 */
public class CalvitiaPositioningCpp {
    private final ExecutorService core = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "CalvitiaCore");
        thread.setDaemon(true);
        return thread;
    });
    private final LicenceManager licenceManager = new LicenceManager();
    private final Map<Common.SensorType, Boolean> sensorAvailability = new EnumMap<>(Common.SensorType.class);
    private volatile SdkMode sdkMode = SdkMode.SDK_NAVIGATION;
    private String privateFileDirectory;
    private Common.Device deviceType;
    private String userId;
    private int osVersion;
    private String manufacturer;
    private String model;
    private String loginEmail;
    private String appPackageName;
    private String appVersion;
    private int screenWidth;
    private int screenHeight;
    private float screenPpi;
    private StringVector serviceProviders;

    private WirelessCallback wirelessCallback;
    private InertialSensorCallback inertialSensorCallback;
    private NetworkCallback networkCallback;
    private DatabaseCallback databaseCallback;
    private PositioningCallback positioningCallback;
    private BearingCallback bearingCallback;
    private NearbyLocationChangeCallback nearbyLocationChangeCallback;
    private BleAdHocCallback bleAdHocCallback;
    private AnalyticsSessionCallback analyticsSessionCallback;
    private MobileAnalyticsCallback mobileAnalyticsCallback;
    private AnalyticsCallback analyticsCallback;
    private CppInternalStateCallback cppInternalStateCallback;
    private CalvitiaInitializationCallback initializationCallback;
    private MarketingEventCallback marketingEventCallback;
    private AlertEventCallback alertEventCallback;
    private LicenceRetrievalCallback licenceRetrievalCallback;
    private LicenceStatusCallback licenceStatusCallback;
    private ZoneChangeConfirmationCallback zoneChangeConfirmationCallback;
    private ValidBlueDotCallback validBlueDotCallback;
    private NearbyEntityListCallback nearbyEntityListCallback;
    private GeofenceCallback geofenceCallback;
    private CalibrationCallback calibrationCallback;
    private TestModuleCallback testModuleCallback;

    //region setup

    public void setPrivateFileDirectory(String privateFileDirectory) {
        this.privateFileDirectory = privateFileDirectory;
    }

    public void setDeviceType(Common.Device deviceType, String userId, int osVersion) {
        this.deviceType = deviceType;
        this.userId = userId;
        this.osVersion = osVersion;
    }

    public void setHardwareInfo(String manufacturer, String model) {
        this.manufacturer = manufacturer;
        this.model = model;
    }

    public void setLoginEmail(String loginEmail) {
        this.loginEmail = loginEmail;
    }

    public void setMobileAppVersion(String packageName, String versionName) {
        this.appPackageName = packageName;
        this.appVersion = versionName;
    }

    public void setScreenResolution(int width, int height, float ppi) {
        this.screenWidth = width;
        this.screenHeight = height;
        this.screenPpi = ppi;
    }

    public void setServiceProviders(StringVector serviceProviders) {
        this.serviceProviders = serviceProviders;
    }

    public void setSensorAvailability(Common.SensorType sensorType, boolean available) {
        sensorAvailability.put(sensorType, available);
    }

    /**
     * Starts the core on its thread: the licence is checked, then the property list is read, and
     * the initialization callback hears the outcome.
     */
    public void initialize() {
        SDKPermissions.setLicenceVerified(false);
        MapDataManager.getInstance().attach(databaseCallback, networkCallback);
        core.execute(this::checkLicence);
    }

    public void initializeSimulator(MercatorZoneVector path) {
        throw new UnsupportedOperationException("simulator");
    }

    public void initializeSimulator(MercatorZoneVector path, float walkSpeedMultiplier) {
        throw new UnsupportedOperationException("simulator");
    }

    /** Releases the core; the Java object must not be used afterwards. */
    public void delete() {
        core.shutdownNow();
        SDKPermissions.setLicenceVerified(false);
        MapDataManager.getInstance().detach();
    }

    //endregion

    //region start

    /**
     * The licence key comes from the licence file; only the licence server can verify it. Until it
     * answers, the start is reported as waiting for the licence; a refusal ends the start with the
     * licence status.
     */
    private void checkLicence() {
        LicenceRetrievalCallback retrieval = licenceRetrievalCallback;
        String key = retrieval != null ? retrieval.getLicenceFromFile() : null;
        if (key == null || key.isEmpty()) {
            refuseLicence(LicenceStatus.ERR_INCORRECT_LICENCE_FILE, "no licence file was found");
            return;
        }
        setLicenceStatus(LicenceStatus.AWAITING_VERIFICATION);
        reportFailure(Common.SDKErrorType.LICENCE_NOT_YET_VERIFIED, "The licence is being verified");
        if (retrieval.getLicenceFromServer(key)) {
            onLicenceVerified(retrieval.getLicenceFromFile());
        } else {
            refuseLicence(LicenceStatus.ERR_INVALID, "the licence server did not verify the licence key");
        }
    }

    private void refuseLicence(LicenceStatus status, String reason) {
        setLicenceStatus(status);
        reportFailure(Common.SDKErrorType.LICENCE_ERROR, "Licence " + status + ": " + reason);
    }

    /**
     * The step that follows a verified licence: the licence's features are granted, then the
     * property list is downloaded (or, offline, the stored one is used) and the start succeeds.
     */
    void onLicenceVerified(String licenceId) {
        core.execute(() -> {
            licenceManager.setLicenceId(licenceId);
            SDKPermissions.setLicenceVerified(true);
            setLicenceStatus(LicenceStatus.VERIFIED);
            NetworkCallback network = networkCallback;
            if (network != null) {
                network.downloadPropertyList();
            }
            if (MapDataManager.getInstance().loadPropertyInfos() == 0) {
                reportFailure(Common.SDKErrorType.NETWORK_ERROR, "The property list could not be downloaded");
                return;
            }
            CalvitiaInitializationCallback callback = initializationCallback;
            if (callback != null) {
                callback.onSuccess();
            }
        });
    }

    private void setLicenceStatus(LicenceStatus status) {
        LicenceStatusCallback callback = licenceStatusCallback;
        if (callback != null) {
            callback.onLicenceStatusChanged(status);
        }
    }

    private void reportFailure(Common.SDKErrorType error, String message) {
        CalvitiaInitializationCallback callback = initializationCallback;
        if (callback != null) {
            callback.onFailure(error, message);
        }
    }

    //endregion

    //region callbacks

    public void setWirelessCallback(WirelessCallback callback) {
        this.wirelessCallback = callback;
    }

    public void setInertialSensorCallback(InertialSensorCallback callback) {
        this.inertialSensorCallback = callback;
    }

    public void setNetworkCallback(NetworkCallback callback) {
        this.networkCallback = callback;
    }

    public void setDatabaseCallback(DatabaseCallback callback) {
        this.databaseCallback = callback;
    }

    public void setPositioningCallback(PositioningCallback callback) {
        this.positioningCallback = callback;
    }

    public void setBearingCallback(BearingCallback callback) {
        this.bearingCallback = callback;
    }

    public void setNearbyLocationChangeCallback(NearbyLocationChangeCallback callback) {
        this.nearbyLocationChangeCallback = callback;
    }

    public void setBleAdHocCallback(BleAdHocCallback callback) {
        this.bleAdHocCallback = callback;
    }

    public void setAnalyticsSessionCallback(AnalyticsSessionCallback callback) {
        this.analyticsSessionCallback = callback;
    }

    public void setMobileAnalyticsCallback(MobileAnalyticsCallback callback) {
        this.mobileAnalyticsCallback = callback;
    }

    public void setAnalyticsCallback(AnalyticsCallback callback) {
        this.analyticsCallback = callback;
    }

    public void setCppInternalStateCallback(CppInternalStateCallback callback) {
        this.cppInternalStateCallback = callback;
    }

    public void setInitializationCallback(CalvitiaInitializationCallback callback) {
        this.initializationCallback = callback;
    }

    public void setMarketingEventCallback(MarketingEventCallback callback) {
        this.marketingEventCallback = callback;
    }

    public void setAlertEventCallback(AlertEventCallback callback) {
        this.alertEventCallback = callback;
    }

    public void setLicenceRetrievalCallback(LicenceRetrievalCallback callback) {
        this.licenceRetrievalCallback = callback;
    }

    public void setLicenceStatusCallback(LicenceStatusCallback callback) {
        this.licenceStatusCallback = callback;
    }

    public void setZoneChangeConfirmationCallback(ZoneChangeConfirmationCallback callback) {
        this.zoneChangeConfirmationCallback = callback;
    }

    public void setValidBlueDotCallback(ValidBlueDotCallback callback) {
        this.validBlueDotCallback = callback;
    }

    public void setSelectNearbyEntityListCallback(NearbyEntityListCallback callback) {
        this.nearbyEntityListCallback = callback;
    }

    public void setGeofenceCallback(GeofenceCallback callback) {
        this.geofenceCallback = callback;
    }

    public void setCalibrationCallback(CalibrationCallback callback) {
        this.calibrationCallback = callback;
    }

    public void setTestModuleCallback(TestModuleCallback callback) {
        this.testModuleCallback = callback;
    }

    //endregion

    //region data in

    public void addSensorData(Common.SensorType type, double timestamp, FloatVector values, int accuracy) {
        throw new UnsupportedOperationException("positioning");
    }

    public void addWifiData(WifiDataVector data) {
        throw new UnsupportedOperationException("positioning");
    }

    public void addBleData(BleDataVector data) {
        throw new UnsupportedOperationException("positioning");
    }

    public void addGpsCellularData(LatLng latLng, float accuracy) {
        throw new UnsupportedOperationException("positioning");
    }

    public void onWifiConnectivityUpdate(WifiConnectivityState state) {
        throw new UnsupportedOperationException("positioning");
    }

    public void updateThrottleStatus(ThrottleMode throttleMode) {
        throw new UnsupportedOperationException("positioning");
    }

    public void onBleAdHocDataReady(BleAdHocProp property, byte[] data) {
        throw new UnsupportedOperationException("BLE ad hoc");
    }

    public void onForeground() {
        throw new UnsupportedOperationException("app state");
    }

    public void onBackground() {
        throw new UnsupportedOperationException("app state");
    }

    //endregion

    //region assisted positioning

    public void setAssistPosSelectedCurrentLocation(AssistPosInputType inputType, MercatorZone zone) {
        throw new UnsupportedOperationException("assisted positioning");
    }

    public void setAssistPosSelectedFloorEvent(int floorNumber) {
        throw new UnsupportedOperationException("assisted positioning");
    }

    public void setAssistPosSelectedNearbyEntity(CppEntityZone entityZone) {
        throw new UnsupportedOperationException("assisted positioning");
    }

    public void setAssistPosZoneChangeConfirmation(ZoneChangeConfirmationResponse response) {
        throw new UnsupportedOperationException("assisted positioning");
    }

    public SelectNearbyEntityList getSelectNearbyEntityList(int buildingId) {
        throw new UnsupportedOperationException("assisted positioning");
    }

    //endregion

    //region alerts and geofences

    public void addAlert(String alertJson) {
        throw new UnsupportedOperationException("alerts");
    }

    public void deleteAlert(int alertType, String geofenceKey) {
        throw new UnsupportedOperationException("alerts");
    }

    public void deleteAlerts(int alertType) {
        throw new UnsupportedOperationException("alerts");
    }

    public boolean addGeofence(int clientId, CppGeofenceTrigger trigger) {
        throw new UnsupportedOperationException("geofences");
    }

    public boolean addGeofences(int clientId, CppGeofenceTriggers triggers) {
        throw new UnsupportedOperationException("geofences");
    }

    public boolean removeGeofence(int clientId, String geofenceKey) {
        throw new UnsupportedOperationException("geofences");
    }

    public boolean removeAllGeofences(int clientId) {
        throw new UnsupportedOperationException("geofences");
    }

    //endregion

    //region geometry

    public double getDistance(IMercator from, IMercator to) {
        throw new UnsupportedOperationException("geometry");
    }

    public double getDistance(LatLng from, LatLng to) {
        throw new UnsupportedOperationException("geometry");
    }

    public boolean isPointInPolygon(IPoint point, MercatorVector polygon) {
        throw new UnsupportedOperationException("geometry");
    }

    public IZone findPropertyAndBuilding(IPoint point) {
        throw new UnsupportedOperationException("geometry");
    }

    public boolean isPointWithinFloorBoundary(IPoint point, int floorId) {
        throw new UnsupportedOperationException("geometry");
    }

    public double getDistFromPointToPolygon(IPoint point, MercatorVector polygon) {
        throw new UnsupportedOperationException("geometry");
    }

    /** The core's clock: unix time in milliseconds. */
    public double getTimestampMs() {
        return System.currentTimeMillis();
    }

    //endregion

    //region getters

    public SdkMode getSdkMode() {
        return sdkMode;
    }

    public ValidBlueDotErrorType getValidBlueDotErrorType() {
        throw new UnsupportedOperationException("core state");
    }

    public LicenceManager getLicenceManager() {
        return licenceManager;
    }

    public MapDataManager getMapDataManager() {
        return MapDataManager.getInstance();
    }

    public MobileAnalyticsManager getMobileAnalyticsManager() {
        throw new UnsupportedOperationException("mobile analytics");
    }

    public CppRoutingManager getRoutingManager() {
        throw new UnsupportedOperationException("routing");
    }

    //endregion
}
