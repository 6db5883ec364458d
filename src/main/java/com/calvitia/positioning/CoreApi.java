/*
 * Declares the SDK's public contract as one root interface with nested manager interfaces.
 * Start-up results come through CoreInitCallback, and the lifecycle hooks are named after an
 * Activity's own. Lookups either return a value directly or answer through a Consumer or listener,
 * and most listeners come in add/remove pairs.
 */
package com.calvitia.positioning;

import android.content.Context;
import android.net.Uri;

import com.calvitia.corepositioning.cppObjects.bridge_interfaces.AlertEventCallback;
import com.calvitia.corepositioning.cppObjects.bridge_interfaces.GeofenceCallback;
import com.calvitia.corepositioning.cppObjects.bridge_interfaces.MarketingEventCallback;
import com.calvitia.corepositioning.cppObjects.bridge_interfaces.ValidBlueDotCallback;
import com.calvitia.corepositioning.cppObjects.swig.AnalyticsBundleContent;
import com.calvitia.corepositioning.cppObjects.swig.CppGeofenceTrigger;
import com.calvitia.corepositioning.cppObjects.swig.CppGeofenceTriggers;
import com.calvitia.corepositioning.cppObjects.swig.IMercator;
import com.calvitia.corepositioning.cppObjects.swig.IMercatorZone;
import com.calvitia.corepositioning.cppObjects.swig.IPoint;
import com.calvitia.corepositioning.cppObjects.swig.IZone;
import com.calvitia.corepositioning.cppObjects.swig.LatLng;
import com.calvitia.corepositioning.cppObjects.swig.LicenceStatus;
import com.calvitia.corepositioning.cppObjects.swig.MarketingEventType;
import com.calvitia.corepositioning.cppObjects.swig.MarketingInteractionType;
import com.calvitia.corepositioning.cppObjects.swig.MercatorVector;
import com.calvitia.corepositioning.cppObjects.swig.Position;
import com.calvitia.corepositioning.cppObjects.swig.ValidBlueDotErrorType;
import com.calvitia.positioning.core.map_download.PropertyDownloadManager;
import com.calvitia.positioning.core.models.beans.DeviceInfo;
import com.calvitia.positioning.core.models.internal.DownloadStatus;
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
import com.calvitia.positioning.cppObjects.modules.wireless.FusedGpsLocationManager;
import com.calvitia.positioning.deeplink.DeeplinkProcessor;
import com.calvitia.positioning.interfaces.AppForegroundBackgroundListener;
import com.calvitia.positioning.interfaces.PropertyDataDownloadListener;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

/**
 * The public face of the positioning SDK. {@link CalvitiaCoreApi#newInstance(Context)} makes one;
 * {@link #initialize} starts the core, then the managers serve what it knows.
 */
public interface CoreApi {

    /**
     * coreDetails comes from CalvitiaCoreDetail.Builder. The outcome arrives on the callback
     * rather than as a return value, so callers wait for onSuccess before relying on the managers.
     */
    void initialize(CalvitiaCoreDetail coreDetails, CoreInitCallback callback);

    boolean isInitialized();

    /**
     * These three hooks share the Activity callbacks' names, for the host to forward from its own.
     */
    void onResume();

    void onPause();

    void onDestroy();

    SensorManager sensorManager();

    PropertyManager propertyManager();

    BuildingManager buildingManager();

    Utilities utilities();

    LocationManager locationManager();

    MarketingManager marketingManager();

    Config config();

    RoutingManager routingManager();

    AnalyticsManager analyticsManager();

    LicenceManager licenceManager();

    /**
     * Named set rather than add and has no remove counterpart, unlike the listener pairs in the
     * managers.
     */
    void setAppForegroundBackgroundListener(AppForegroundBackgroundListener listener);

    void restrictOffPremiseBackgroundLocationScanning(boolean restrict);

    boolean processDeeplink(Uri uri, DeeplinkProcessor.Callback callback);

    /** Thrown when the foreground service that holds the core is not bound or not ready. */
    class CalvitiaServiceNotInitException extends Exception {
        /**
         * A checked exception, so any method declaring it forces callers to catch or rethrow.
         */
        public CalvitiaServiceNotInitException(String message) {
            super(message);
        }
    }

    /**
     * Carries the same onSuccess, onFailure and onMessage as CalvitiaInitCallback, without its
     * core and map initialised steps.
     */
    interface CoreInitCallback {
        void onSuccess();

        void onFailure(SdkError error);

        void onMessage(MessageType type, String message);
    }

    /**
     * Blue-dot status can be polled with getValidBlueDotStatus or pushed to listeners. The
     * blue-dot add/remove methods return a boolean, while the magnetometer ones return nothing.
     */
    interface SensorManager {
        void setMissingSensorsCallback(MissingSensorsCallback callback);

        void addMagnetometerAccuracyListener(MagnetometerAccuracyListener listener);

        void removeMagnetometerAccuracyListener(MagnetometerAccuracyListener listener);

        ValidBlueDotErrorType getValidBlueDotStatus();

        boolean addValidBlueDotStatusListener(ValidBlueDotCallback listener);

        boolean removeValidBlueDotStatusListener(ValidBlueDotCallback listener);

        /** Receives the names of the sensors the device lacks. */
        interface MissingSensorsCallback extends Consumer<List<String>> {
        }

        /** Receives the magnetometer's accuracy (a SensorManager.SENSOR_STATUS_* value). */
        interface MagnetometerAccuracyListener {
            /**
             * Takes a primitive int, so no null accuracy can reach it, unlike the Integer LiveData
             * the compass dialog observes.
             */
            void accept(int accuracy);
        }
    }

    /**
     * Pairs direct reads of what is held (getCached, getCachedEntity, getCachedPropertyIds) with
     * forms that answer through a Consumer. The two getEntity overloads show both styles.
     */
    interface PropertyManager {
        PropertyInfo getInfo(int propertyId);

        /**
         * Optional-returning counterpart of getInfo, letting an unknown id be handled without a
         * null check.
         */
        Optional<PropertyInfo> getInfoOptional(int propertyId);

        Map<Integer, PropertyInfo> getInfos();

        List<PropertyInfo> getAll();

        Set<Integer> getAllIds();

        Set<Integer> getCachedPropertyIds();

        int getNumCachedProperties();

        Entity getCachedEntity(EntityZone zone);

        void getEntity(EntityZone zone, Consumer<Entity> consumer);

        Entity getEntity(int propertyId, int buildingId, int floorId, int entityId);

        void searchPoi(int propertyId, PoiFilter poiFilter, Consumer<List<? extends ISearchable>> consumer);

        void getCategories(int propertyId, Consumer<CategoriesResult> consumer);

        /**
         * Reports to a PropertyDataDownloadListener instead of a Consumer, unlike
         * downloadAndCache.
         */
        void deserializePropertyDataAsync(int propertyId, PropertyDataDownloadListener listener);

        PropertyData getCached(int propertyId);

        void downloadAndCache(int propertyId, Consumer<PropertyData> consumer);

        void delete(int propertyId);

        void unload(int propertyId);

        /**
         * The listener type is nested in CalvitiaCoreApi, not in this interface.
         */
        void addPropertyDataListener(CalvitiaCoreApi.PropertyDataListener listener);

        void removePropertyDataListener(CalvitiaCoreApi.PropertyDataListener listener);

        /**
         * Progress goes to the PropertyDownloadManager.Listener passed here. stopDownload and
         * getDownloadStatus address the download by property id alone.
         */
        void startDownload(int propertyId, PropertyDownloadManager.Listener updateListener);

        void stopDownload(int propertyId);

        DownloadStatus getDownloadStatus(int propertyId);

        void getSearchEntityListByPropertyId(int propertyId, Consumer<List<SearchEntity>> consumer);

        void findEntityByName(String name, int propertyId, Consumer<List<SearchEntity>> consumer);

        /**
         * Returns the same int id that setSelectedPropertyId takes.
         */
        int getSelectedProperty();

        void setSelectedPropertyId(int propertyId);
    }

    /**
     * Follows PropertyManager's split: getCachedBuildingData and getBuildingInfo return directly,
     * while downloadAndCache and getBuildingData answer through a Consumer.
     */
    interface BuildingManager {
        BuildingData getCachedBuildingData(int buildingId);

        void downloadAndCache(int buildingId, Consumer<BuildingData> consumer);

        void getBuildingData(int buildingId, Consumer<BuildingData> consumer);

        BuildingInfo getBuildingInfo(int buildingId);
    }

    /**
     * Each position, animation, visibility and bearing stream has its own add/remove pair.
     * Position, bearing and visibility also have a last-known getter.
     */
    interface LocationManager {
        boolean getLastPositionVisibility();

        void addNearbyPropertyChangeListener(NearbyPropertiesChangedListener listener);

        void removeNearbyPropertyChangeListener(NearbyPropertiesChangedListener listener);

        void addPositionChangeListener(PositionChangeListener listener);

        void removePositionChangeListener(PositionChangeListener listener);

        Position getLastKnownPosition();

        void addPositionAnimationListener(PositionAnimationListener listener);

        void removePositionAnimationListener(PositionAnimationListener listener);

        /**
         * Named without "Listener", but registers a PositionVisibilityListener like the other
         * pairs.
         */
        void addPositionVisibilityChange(PositionVisibilityListener listener);

        void removePositionVisibilityChange(PositionVisibilityListener listener);

        void addBearingChangeListener(BearingChangeListener listener);

        void removeBearingChangeListener(BearingChangeListener listener);

        /**
         * A boxed Float, so it can return null where a float could not.
         */
        Float getLastKnownBearing();

        boolean hasInit();

        IZone getCurrentUserZone();

        Set<Integer> getNearbyProperties();

        void getNearByEntities(Consumer<List<EntityZoneDistance>> consumer);

        /**
         * Unlike the other members, takes a Context and reports to a
         * FusedGpsLocationManager.Listener rather than one of the nested listener types.
         */
        void getQuickRoughEstimate(Context context, FusedGpsLocationManager.Listener listener);

        /**
         * These four listener types extend Consumer, so a lambda taking a Position, Boolean or
         * Float fits each.
         */
        interface PositionChangeListener extends Consumer<Position> {
        }

        interface PositionAnimationListener extends Consumer<Position> {
        }

        interface PositionVisibilityListener extends Consumer<Boolean> {
        }

        interface BearingChangeListener extends Consumer<Float> {
        }

        /**
         * Has two abstract methods, so it is not a functional interface; it needs an implementing
         * or anonymous class, not a lambda.
         */
        interface NearbyPropertiesChangedListener {
            void onAdded(Set<Integer> propertyIds);

            void onRemoved(Set<Integer> propertyIds);
        }
    }

    /**
     * Geometry and search helpers that take core types (IPoint, MercatorVector, IMercator, LatLng)
     * and return plain values.
     */
    interface Utilities {
        List<? extends ISearchable> filterAndSortSearchables(String searchText, List<? extends ISearchable> searchables);

        boolean isPointInPolygon(IPoint point, MercatorVector polygon);

        IZone findPropertyAndBuilding(IPoint point);

        boolean isPointWithinFloorBoundary(IPoint point, int floorId);

        /**
         * Milliseconds come back as a double rather than a long.
         */
        double getTimestampMs();

        /**
         * One overload measures between Mercator points, the one below between LatLng pairs; both
         * return a double.
         */
        double getDistance(IMercator mercator1, IMercator mercator2);

        double getDistance(LatLng latLng1, LatLng latLng2);

        double getDistFromPointToPolygon(IPoint point, MercatorVector polygon);
    }

    /**
     * addAlert takes the alert as a JSON string. Removal is by property id and alert id, or by
     * request id.
     */
    interface CoreAlerts {
        void addAlertEventListener(AlertEventCallback listener);

        void removeAlertEventListener(AlertEventCallback listener);

        void addAlert(String alertJson);

        void removeAlert(int propertyId, String alertId);

        void removeAlerts(int requestId);
    }

    /**
     * Every method returns a boolean. Geofences are added under a requestId, which both removal
     * methods take again.
     */
    interface CoreGeofences {
        boolean addGeofence(int requestId, CppGeofenceTrigger geofence);

        boolean addGeofences(int requestId, CppGeofenceTriggers geofences);

        boolean removeGeofence(int requestId, String geofenceId);

        boolean removeAllGeofences(int requestId);

        /**
         * Takes a single callback, unlike the add/remove listener pairs elsewhere.
         */
        boolean setGeofenceCallback(GeofenceCallback callback);
    }

    interface MarketingManager {
        void addMarketingEventListener(MarketingEventCallback listener);

        void removeMarketingEventListener(MarketingEventCallback listener);
    }

    /**
     * getDeviceInfo needs a Context; the language code is a plain String with a setter and a
     * getter.
     */
    interface Config {
        DeviceInfo getDeviceInfo(Context context);

        void setLanguageCode(String languageCode);

        String getLanguageCode();
    }

    /**
     * startNavigation takes a Route and reports on a RoutingStatusCallback. requestRouting answers
     * through a RoutingRequestCallback, and stopNavigation takes no arguments.
     */
    interface RoutingManager {
        void startNavigation(Route route, RoutingStatusCallback callback);

        void stopNavigation();

        void requestRouting(RouteRequest routeRequest, RoutingRequestCallback callback);

        /**
         * Three overloads each answer through a Consumer of DistanceTime. This one has no
         * destination parameter, the next takes both ends, and the last takes a SearchEntity.
         */
        void getDistanceTimeEstimate(IMercatorZone from, RouteOptions options, Consumer<DistanceTime> consumer);

        void getDistanceTimeEstimate(IMercatorZone from, IMercatorZone to, RouteOptions options, Consumer<DistanceTime> consumer);

        void getDistanceTimeEstimate(SearchEntity searchEntity, RouteOptions options, Consumer<DistanceTime> consumer);
    }

    /**
     * updateScreen has a plain form and one carrying AnalyticsBundleContent.
     * setAnalyticsCollectionMode takes a raw int.
     */
    interface AnalyticsManager {
        void updateScreen(String screenName);

        void updateScreen(String screenName, AnalyticsBundleContent bundleContent);

        void addSearchEvent(String searchString, String intentId, String searchRequestId, AnalyticsBundleContent searchData);

        void addMarketingAnalyticsEvent(String eventTitle, MarketingEventType eventType, MarketingInteractionType interactionType);

        void enableLocationReporting(boolean enable);

        void setAnalyticsCollectionMode(int mode);
    }

    /**
     * getLicenceStatusCode turns a LicenceStatus, such as the one getLicenceStatus returns, into a
     * String.
     */
    interface LicenceManager {
        LicenceStatus getLicenceStatus();

        String getLicenceStatusCode(LicenceStatus licenceStatus);

        String getLicenceId();
    }
}
