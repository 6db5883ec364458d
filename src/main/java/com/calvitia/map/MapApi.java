/*
 * Declares the operations a host app calls on the map: setup and lifecycle, selection of property,
 * building, floor and entity, entity highlights by hex colour, icons, views placed over the map by
 * tag, camera and style, and routing and navigation. Results that arrive later come back through
 * callbacks passed in, namely MapInitCallback, SelectPropertyListener,
 * PropertyDownloadManager.Listener, MapDataSelection.Listener, RoutingRequestCallback and
 * RoutingStatusCallback, or through LiveData that callers observe. Selection changes go to
 * MapSelectionChangeListener instances that callers add and remove.
 */
package com.calvitia.map;

import android.content.Context;
import android.view.View;

import androidx.lifecycle.LiveData;

import com.calvitia.corepositioning.cppObjects.swig.IMercatorZone;
import com.calvitia.corepositioning.cppObjects.swig.MercatorZone;
import com.calvitia.map.listeners.MapTopNotificationBarHeightListener;
import com.calvitia.map.map_overlay.datasource.MapOverlayRepository;
import com.calvitia.map.models.CalvitiaMapManager;
import com.calvitia.map.models.MapInitializationDetails;
import com.calvitia.map.models.events.MapClickEvent;
import com.calvitia.map.models.events.MapEvent;
import com.calvitia.map.models.interfaces.MapDataSelection;
import com.calvitia.map.models.layers.BuildingLayers;
import com.calvitia.map.models.layers.LayerManager;
import com.calvitia.map.models.plotting.SmallIcon;
import com.calvitia.map.models.selection.SelectedLocation;
import com.calvitia.map.position.UpdateMapEvent;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.MessageType;
import com.calvitia.positioning.SdkError;
import com.calvitia.positioning.core.map_download.PropertyDownloadManager;
import com.calvitia.positioning.coreObjects.Entity;
import com.calvitia.positioning.coreObjects.Route;
import com.calvitia.positioning.coreObjects.RouteNode;
import com.calvitia.positioning.coreObjects.RouteRequest;
import com.calvitia.positioning.coreObjects.RouteSegment;
import com.calvitia.positioning.coreObjects.RoutingRequestCallback;
import com.calvitia.positioning.coreObjects.RoutingStatusCallback;

import java.util.List;

/** The map SDK's public face: map setup, camera, style, selection, highlights, routing and events; CalvitiaMapApi is its implementation. */
public interface MapApi {
    /**
     * Returns nothing; success or failure is reported only through the MapInitCallback.
     */
    void initializeCalvitiaMapApi(MapInitializationDetails mapInitializationDetails, MapInitCallback mapInitCallback);

    void refreshMap();

    boolean hasSetup();

    void selectEntity(Entity entity);

    boolean isEnableEntitySelection();

    void enableEntitySelection(boolean isEnable);

    void selectMapPositionLocation(IMercatorZone mercatorZone);

    void deselectEntity();

    Entity getSelectedEntity();

    /**
     * Colours are hex strings. removeEntityHighlightsByColor takes the same string form, together
     * with a property id.
     */
    void highlightEntities(List<Entity> entities, String hexColor);

    void highlightEntity(Entity entity, String hexColor);

    /**
     * Scoped to a property by id, unlike the entity-based removals that follow.
     */
    void removeAllEntityHighlights(int propertyId);

    void removeEntityHighlight(Entity entity);

    void removeEntityHighlight(List<Entity> entities);

    void removeEntityHighlightsByColor(int propertyId, String hexColor);

    void addIcons(Context context, List<SmallIcon> icons);

    void removeIcons(List<SmallIcon> icons);

    LiveData<MapEvent> getMapEvents();

    LiveData<MapClickEvent> getMapClickEvent();

    float getZoom();

    void hideUserPositionMarkerOnMap();

    void onUpdateMapEvent(UpdateMapEvent event);

    void switchFloor(int buildingId, int floorId);

    SelectedLocation getSelectedLocation();

    String[] getSelectedLocationName();

    void centerPropertyInMap();

    void rotateToAlignNorth();

    BuildingLayers getBuildingLayers(int buildingId);

    void applyMapStyle(int mapStyle, Context context);

    int getMapStyle();

    void applyMapPerspective(int perspective);

    int getMapPerspective();

    boolean isCameraFollowUser();

    void setCameraFollowUser(boolean shouldFollow);

    void setSelectedBuilding(int buildingId);

    /**
     * Same as the single-argument overload, but also passes a listener for callers that need the
     * outcome of the selection.
     */
    void setSelectedBuilding(int buildingId, MapDataSelection.Listener listener);

    void deselectBuilding();

    BuildingLayers getSelectedBuildingLayers();

    /**
     * Returns a boxed Integer, so callers should check for null before unboxing.
     */
    Integer getSelectedPropertyId();

    void startPropertyDownload(Context context, int propertyId, PropertyDownloadManager.Listener downloadListener);

    /**
     * Both SelectPropertyListener callbacks carry the property id, so one listener can serve
     * requests for several properties.
     */
    void selectPropertyAndDrawIfNeeded(int propertyId, MapApi.SelectPropertyListener selectedListener);

    void removePropertyFromMap(int targetPropertyId);

    RouteNode getCurNavigationInstruction();

    void switchRoute(Route route);

    void switchRouteSegment(RouteSegment routeSegment);

    void stopNavigation();

    void startNavigation(Route route, RoutingStatusCallback callback);

    void requestRouting(RouteRequest routeRequest, RoutingRequestCallback routingRequestCallback);

    /**
     * There are three clearing scopes: every route, one building's routes, and one property's
     * routes.
     */
    void clearAllRoutes();

    void clearBuildingRoutes(int buildingId);

    void clearPropertyRoutes(int propertyId);

    void setLanguageCode(String appLanguageCode);

    void onResume();

    void onPause();

    void onDestroy();

    /**
     * The tag is the key shared by getViewOnMap and removeViewFromMap, so the same tag must be
     * used to find or remove the view.
     */
    String addViewToMapFragment(String tag, View view);

    View getViewOnMap(String tag);

    void removeViewFromMap(String tag);

    CoreApi getCoreApi();

    CalvitiaMapManager getCalvitiaMapManager();

    LayerManager getLayerManager();

    MercatorZone getMapFocusZone();

    void addMapSelectionChangeListener(MapSelectionChangeListener mapSelectionChangeListener);

    void removeMapSelectionChangeListener(MapSelectionChangeListener mapSelectionChangeListener);

    /**
     * These return a boolean, unlike the void add and remove pair for MapSelectionChangeListener
     * above.
     */
    boolean addTopNotificationBarHeightListener(MapTopNotificationBarHeightListener topNotificationBarHeightListener);

    boolean removeTopNotificationBarHeightListener(MapTopNotificationBarHeightListener topNotificationBarHeightListener);

    int getTopNotificationBarHeight();

    MapOverlayRepository mapOverLayRepository();

    /** Hears how the map's setup goes. */
    interface MapInitCallback {
        /** The core is up; the map is set up next. */
        void onCoreInitiated();

        /**
         * Gives the message text together with a MessageType for telling kinds of message apart.
         */
        void onMessage(MessageType messageType, String message);

        void onSuccess();

        /**
         * Failure is described by an SdkError rather than by an exception.
         */
        void onFailure(SdkError sdkError);
    }

    /** Hears whether a selected property's map data is cached and then plotted. */
    interface SelectPropertyListener {
        void onCached(boolean cached, int propertyId);

        void onPlotted(boolean plotted, int propertyId);
    }

    /** A SelectPropertyListener that does nothing; override the callbacks of interest. */
    class DefaultSelectPropertyListener implements SelectPropertyListener {
        /**
         * Both bodies are empty, so a subclass that overrides only one callback silently ignores
         * the other.
         */
        @Override
        public void onCached(boolean cached, int propertyId) {
        }

        @Override
        public void onPlotted(boolean plotted, int propertyId) {
        }
    }
}
