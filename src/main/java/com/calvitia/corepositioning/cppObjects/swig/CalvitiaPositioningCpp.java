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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The positioning core. The Java modules hand it their data and callbacks; it checks the licence,
 * reads the map data, estimates positions and calls back with the results. Its work runs on its
 * own thread.
 */
public class CalvitiaPositioningCpp {
    /** A simulated user walks at this speed (m/s), times the multiplier given. */
    static final double WALK_SPEED = 1.2;
    static final long SIMULATOR_TICK_MS = 200;

    private final ScheduledExecutorService core = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "CalvitiaCore");
        thread.setDaemon(true);
        return thread;
    });
    private final LicenceManager licenceManager = new LicenceManager();
    private final Map<Common.SensorType, Boolean> sensorAvailability = new EnumMap<>(Common.SensorType.class);
    private volatile SdkMode sdkMode = SdkMode.SDK_NAVIGATION;
    private final PositionEngine engine = new PositionEngine(this);
    private final CppRoutingManager routingManager = new CppRoutingManager(this);
    private final AlertEngine alerts = new AlertEngine(this);
    private final MobileAnalyticsManager analytics = new MobileAnalyticsManager(this, core);
    /** When the user's position was last advertised to nearby devices. */
    private long advertisedAt;
    private MercatorZoneVector simulatorPath;
    private float simulatorSpeed = 1;
    private ScheduledFuture<?> simulatorWalk;
    private ValidBlueDotErrorType validBlueDot;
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
    /** Set while the app is in the background, so that the foreground wakes only rested sensors. */
    private final AtomicBoolean sensorsResting = new AtomicBoolean(false);
    private NetworkCallback networkCallback;
    private DatabaseCallback databaseCallback;
    volatile PositioningCallback positioningCallback;
    volatile BearingCallback bearingCallback;
    volatile NearbyLocationChangeCallback nearbyLocationChangeCallback;
    volatile BleAdHocCallback bleAdHocCallback;
    volatile AnalyticsSessionCallback analyticsSessionCallback;
    volatile MobileAnalyticsCallback mobileAnalyticsCallback;
    volatile AnalyticsCallback analyticsCallback;
    volatile CppInternalStateCallback cppInternalStateCallback;
    private CalvitiaInitializationCallback initializationCallback;
    volatile MarketingEventCallback marketingEventCallback;
    private final Map<Integer, Object> marketingContent = new ConcurrentHashMap<>();
    volatile AlertEventCallback alertEventCallback;
    private LicenceRetrievalCallback licenceRetrievalCallback;
    private LicenceStatusCallback licenceStatusCallback;
    volatile ZoneChangeConfirmationCallback zoneChangeConfirmationCallback;
    private ValidBlueDotCallback validBlueDotCallback;
    volatile NearbyEntityListCallback nearbyEntityListCallback;
    volatile GeofenceCallback geofenceCallback;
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

    /** Starts the core with a simulated user who walks the path instead of the radios positioning the real one. */
    public void initializeSimulator(MercatorZoneVector path) {
        initializeSimulator(path, 1);
    }

    public void initializeSimulator(MercatorZoneVector path, float walkSpeedMultiplier) {
        simulatorPath = path;
        simulatorSpeed = walkSpeedMultiplier;
        sdkMode = SdkMode.SDK_SIMULATOR;
        initialize();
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
            startPositioning();
        });
    }

    /** The simulated user starts walking, or the radios and sensors start feeding the estimate. */
    private void startPositioning() {
        reportValidBlueDot();
        Map<String, Object> state = new LinkedHashMap<>();
        state.put("sdkMode", sdkMode);
        state.put("validBlueDot", getValidBlueDotErrorType());
        state.put("sensorAvailability", sensorAvailability);
        state.put("appVersion", appVersion);
        analytics.onSessionStart(state);
        if (simulatorPath != null && !simulatorPath.isEmpty()) {
            double[] walked = {0};
            simulatorWalk = core.scheduleWithFixedDelay(() -> {
                walked[0] += WALK_SPEED * simulatorSpeed * SIMULATOR_TICK_MS / 1000.0;
                if (!walkTo(walked[0])) {
                    simulatorWalk.cancel(false);
                }
            }, 0, SIMULATOR_TICK_MS, TimeUnit.MILLISECONDS);
            return;
        }
        WirelessCallback wireless = wirelessCallback;
        if (wireless != null) {
            wireless.startListeningWifi();
            wireless.startListeningWifiConnectivity();
            wireless.startListeningBle();
            wireless.startListeningGpsCellular();
        }
        InertialSensorCallback sensors = inertialSensorCallback;
        if (sensors != null) {
            sensors.startListening();
        }
        BleAdHocCallback bleAdHoc = bleAdHocCallback;
        if (bleAdHoc != null) {
            bleAdHoc.startListeningBleAdHoc();
        }
    }

    /**
     * Each position the core reports: navigation, alerts, geofences and analytics follow it, and
     * an indoor position is advertised to nearby devices (at most every 5 s) so they can position
     * themselves by it.
     */
    void onPosition(Position position) {
        routingManager.onPosition(position);
        alerts.onPosition(position);
        analytics.onPosition(position);
        BleAdHocCallback bleAdHoc = bleAdHocCallback;
        long now = System.currentTimeMillis();
        byte[] advertisement = position.getFloorId() >= 0 ? PositionEngine.encodePeerPosition(position) : null;
        if (bleAdHoc != null && advertisement != null && now - advertisedAt > 5000) {
            advertisedAt = now;
            bleAdHoc.startAdvertisingBleAdHoc(advertisement);
        }
    }

    String getUserId() {
        return userId;
    }

    /**
     * Places the simulated user the given distance (metres) along the path; a point takes the floor
     * of the path vertex it walks from, so the floor changes on arriving at a vertex of another
     * floor. Returns false once the path's end is reached.
     */
    private boolean walkTo(double metres) {
        for (int i = 1; i < simulatorPath.size(); i++) {
            MercatorZone from = simulatorPath.get(i - 1);
            MercatorZone to = simulatorPath.get(i);
            double length = Geo.distance(from, to);
            if (metres < length) {
                double f = metres / length;
                locateSimulated(from, from.getX() + f * (to.getX() - from.getX()), from.getY() + f * (to.getY() - from.getY()));
                return true;
            }
            metres -= length;
        }
        MercatorZone end = simulatorPath.get(simulatorPath.size() - 1);
        locateSimulated(end, end.getX(), end.getY());
        return false;
    }

    private void locateSimulated(IZone zone, double x, double y) {
        float variance = (float) Math.pow(PositionEngine.MIN_ERROR_METRES / Geo.metresPerUnit(y), 2);
        synchronized (engine) {
            engine.locate(zone.getPropertyId(), zone.getBuildingId(), zone.getFloorId(), x, y, variance, variance, 0,
                    System.currentTimeMillis());
        }
    }

    /** Without accelerometer, magnetometer or gyroscope the heading can't be followed; without a barometer, floor changes can't be sensed. */
    private void reportValidBlueDot() {
        ValidBlueDotErrorType state = getValidBlueDotErrorType();
        if (state != validBlueDot) {
            validBlueDot = state;
            ValidBlueDotCallback callback = validBlueDotCallback;
            if (callback != null) {
                callback.onValidBlueDotStateChange(state);
            }
        }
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
        engine.onSensor(type, values);
    }

    public void addWifiData(WifiDataVector data) {
        engine.onWifi(data);
    }

    public void addBleData(BleDataVector data) {
        engine.onBle(data);
    }

    public void addGpsCellularData(LatLng latLng, float accuracy) {
        engine.onGps(latLng, accuracy);
    }

    /** The connected network tells the estimate nothing the scans don't. */
    public void onWifiConnectivityUpdate(WifiConnectivityState state) {
    }

    /** Scans are used as they come, whatever their rate. */
    public void updateThrottleStatus(ThrottleMode throttleMode) {
    }

    /** A nearby device's advertised position: it is heard like a beacon standing there. */
    public void onBleAdHocDataReady(BleAdHocProp property, byte[] data) {
        engine.onPeer(property, data);
    }

    /** The heading is followed again, if the sensors were rested. */
    public void onForeground() {
        InertialSensorCallback sensors = inertialSensorCallback;
        if (sensors != null && sdkMode != SdkMode.SDK_SIMULATOR && sensorsResting.compareAndSet(true, false)) {
            sensors.startListening();
        }
    }

    /** Nobody sees the heading in the background: the inertial sensors rest. */
    public void onBackground() {
        InertialSensorCallback sensors = inertialSensorCallback;
        if (sensors != null) {
            sensorsResting.set(true);
            sensors.stopListening();
        }
    }

    //endregion

    //region assisted positioning

    public void setAssistPosSelectedCurrentLocation(AssistPosInputType inputType, MercatorZone zone) {
        engine.onUserLocation(zone);
    }

    /** The UI passes the chosen floor's id. */
    public void setAssistPosSelectedFloorEvent(int floorId) {
        engine.onUserFloor(floorId);
    }

    public void setAssistPosSelectedNearbyEntity(CppEntityZone entityZone) {
        engine.onUserEntity(entityZone);
    }

    public void setAssistPosZoneChangeConfirmation(ZoneChangeConfirmationResponse response) {
        engine.onZoneChangeConfirmation(response);
    }

    public SelectNearbyEntityList getSelectNearbyEntityList(int buildingId) {
        return engine.getSelectNearbyEntityList(buildingId);
    }

    //endregion

    //region alerts and geofences

    /**
     * An alert: {"alertType": int, "geofenceKey": "…", "url": "…", "propertyId": int,
     * "buildingId": int or -1, "floorId": int or -1, "polygon": [[x, y], …], "marketing": optional
     * event info, "blocking": optional, true when routes may not cross its zone}. Entering (1) and
     * leaving (2) its zone is told to the alert listeners, and to the marketing listeners when it
     * carries marketing content (entering also asks them for content: getMarketingContent). An
     * alert of the same type and key replaces the earlier one; JSON that is no alert is ignored.
     */
    public void addAlert(String alertJson) {
        alerts.addAlert(alertJson);
    }

    /** The keys of the blocking alerts whose zones the route crosses. */
    List<String> blockingAlerts(CppRouteResponse.CppRoute route) {
        return alerts.blocking(route);
    }

    /** Removes the alert of that property with that key. */
    public void deleteAlert(int propertyId, String geofenceKey) {
        alerts.deleteAlert(propertyId, geofenceKey);
    }

    public void deleteAlerts(int alertType) {
        alerts.deleteAlerts(alertType);
    }

    /**
     * The app's answer to the content request made on entering a marketing alert's zone (request
     * type: the alert's type); null while none is available.
     */
    public Object getMarketingContent(int requestType) {
        return marketingContent.get(requestType);
    }

    void onMarketingDataReady(int requestType, boolean available, Object data) {
        if (available && data != null) {
            marketingContent.put(requestType, data);
        } else {
            marketingContent.remove(requestType);
        }
    }

    /** False when the client already has a geofence with that key. */
    public boolean addGeofence(int clientId, CppGeofenceTrigger trigger) {
        return alerts.addGeofence(clientId, trigger);
    }

    /** False when any of them was already there (the others are added). */
    public boolean addGeofences(int clientId, CppGeofenceTriggers triggers) {
        boolean all = true;
        for (CppGeofenceTrigger trigger : triggers) {
            all &= alerts.addGeofence(clientId, trigger);
        }
        return all;
    }

    public boolean removeGeofence(int clientId, String geofenceKey) {
        return alerts.removeGeofence(clientId, geofenceKey);
    }

    public boolean removeAllGeofences(int clientId) {
        return alerts.removeAllGeofences(clientId);
    }

    //endregion

    //region geometry

    /** Ground distance in metres. */
    public double getDistance(IMercator from, IMercator to) {
        return Geo.distance(from, to);
    }

    /** Ground distance in metres. */
    public double getDistance(LatLng from, LatLng to) {
        return Geo.distance(from, to);
    }

    public boolean isPointInPolygon(IPoint point, MercatorVector polygon) {
        return CppPolygon.contains(polygon, point.getX(), point.getY());
    }

    /**
     * The property (and building, else -1) whose loaded map data holds the point, floor -1; null
     * when the point is in no property.
     */
    public IZone findPropertyAndBuilding(IPoint point) {
        MapDataManager mapData = MapDataManager.getInstance();
        for (CppPropertyInfo property : mapData.getPropertyInfos().values()) {
            CppPropertyData data = mapData.getCachedPropertyData(property.getPropertyId());
            if (data != null && CppPolygon.contains(data.getPropertyBoundary().getBoundary(), point.getX(), point.getY())) {
                for (int buildingId : property.getBuildingInfoMap().keySet()) {
                    CppBuildingData building = mapData.getCachedBuildingDataUi(buildingId);
                    if (building != null && CppPolygon.contains(building.getBuildingBoundary().getBoundary(), point.getX(), point.getY())) {
                        return new Zone(property.getPropertyId(), buildingId, -1);
                    }
                }
                return new Zone(property.getPropertyId(), -1, -1);
            }
        }
        return null;
    }

    public boolean isPointWithinFloorBoundary(IPoint point, int floorId) {
        MapDataManager mapData = MapDataManager.getInstance();
        for (CppPropertyInfo property : mapData.getPropertyInfos().values()) {
            for (CppBuildingInfo info : property.getBuildingInfoMap().values()) {
                if (info.getFloorInfoMap().containsKey(floorId)) {
                    CppBuildingData building = mapData.getCachedBuildingDataUi(info.getBuildingId());
                    IMercatorPolygon floor = building != null ? building.getFloorBoundary(floorId) : null;
                    return floor != null && CppPolygon.contains(floor.getBoundary(), point.getX(), point.getY());
                }
            }
        }
        return false;
    }

    /** 0 inside the polygon, else the ground distance in metres to its nearest edge. */
    public double getDistFromPointToPolygon(IPoint point, MercatorVector polygon) {
        return CppPolygon.distance(polygon, point.getX(), point.getY()) * Geo.metresPerUnit(point.getY());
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
        if (!isAvailable(Common.SensorType.kAccelerometer) || !isAvailable(Common.SensorType.kMagnetometer)
                || !isAvailable(Common.SensorType.kGyroscope)) {
            return ValidBlueDotErrorType.kMissingInertialSensors;
        }
        return isAvailable(Common.SensorType.kBarometer) ? ValidBlueDotErrorType.kNoError : ValidBlueDotErrorType.kMissingBarometer;
    }

    private boolean isAvailable(Common.SensorType sensor) {
        return sensorAvailability.getOrDefault(sensor, true);
    }

    public LicenceManager getLicenceManager() {
        return licenceManager;
    }

    public MapDataManager getMapDataManager() {
        return MapDataManager.getInstance();
    }

    public MobileAnalyticsManager getMobileAnalyticsManager() {
        return analytics;
    }

    public CppRoutingManager getRoutingManager() {
        return routingManager;
    }

    /** The user's position as the core reports it (routing follows it). */
    Position getPosition() {
        return engine.getPosition();
    }

    //endregion
}
