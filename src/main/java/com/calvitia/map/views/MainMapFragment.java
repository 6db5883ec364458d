package com.calvitia.map.views;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.carto.core.ScreenBounds;
import com.carto.core.ScreenPos;
import com.calvitia.corepositioning.cppObjects.bridge_interfaces.BearingCallback;
import com.calvitia.corepositioning.cppObjects.swig.Common;
import com.calvitia.corepositioning.cppObjects.swig.Mercator;
import com.calvitia.corepositioning.cppObjects.swig.Position;
import com.calvitia.map.CalvitiaMapApi;
import com.calvitia.map.events.MapListener;
import com.calvitia.map.events.CalvitiaMapEventManager;
import com.calvitia.map.events.VectorElementListener;
import com.calvitia.map.events.VectorTileClickListener;
import com.calvitia.map.models.events.UpdateMapViewEvent;
import com.calvitia.map.models.interfaces.MapDataSelection;
import com.calvitia.map.models.interfaces.OnScreenPropertiesAndBuildingsListener;
import com.calvitia.map.models.layers.BuildingLayers;
import com.calvitia.map.models.layers.PropertyLayers;
import com.calvitia.map.position.MapPlotter;
import com.calvitia.map.position.UpdateMapEvent;
import com.calvitia.map.utils.PlotHelper;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.core.listeners.CalvitiaPositionNotification;
import com.calvitia.positioning.core.utils.Logger;
import com.calvitia.positioning.interfaces.OnPositionChangeListener;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * This is the Fragment that contains the Map display object.
 * MainMapFragment extends BaseMapFragment and wires the map plotter, the map pin and the
 * map event listeners to the map view.
 */

public class MainMapFragment extends BaseMapFragment
        implements BearingCallback, OnScreenPropertiesAndBuildingsListener,
        CalvitiaPositionNotification.Listener, OnPositionChangeListener {
    //**************************
    // All member variables
    //**************************
    private MapPlotter mapPlotter;
    private CoreApi coreApi;
    private MapPin mapPin;

    private MapListener mapListener = null;  // the central listener for logical map events
    private VectorElementListener vectorElementListener = null;// vector element clicked events
    private VectorTileClickListener vectorTileClickListener = null;// vector tile clicked events

    private boolean mapMoved = false; // whether the map has already been notified of a move once

    public MainMapFragment() {
        super();
    }

    /**
     * Create a new MainFragment object
     *
     * @param context the context used to set up the map
     * @param mapApi The CalvitiaMapApi
     * @return the new MainMapFragment
     */
    public static MainMapFragment newInstance(Context context, CalvitiaMapApi mapApi) {
        // create the Map fragment
        MainMapFragment mainMapFragment = new MainMapFragment();
        // Fields are assigned directly rather than through arguments. setRetainInstance(true) in
        // onCreate keeps this instance, and so these fields, across configuration changes.
        mainMapFragment.mapApi = mapApi;
        mainMapFragment.coreApi = mapApi.getCoreApi();//extract CoreApi form CalvitiaMapApi
        mainMapFragment.calvitiaMapManager = mapApi.getCalvitiaMapManager();// extract CalvitiaMapManager from CalvitiaMapApi
        //Monitor CalvitiaPositionNotification
        CalvitiaPositionNotification.addListener(mainMapFragment);
        mainMapFragment.initMap(context);
        /***********************************************************************************
         * Bring all System Manager fo the Map to live and to work with one another.
         ***********************************************************************************/
        //create map plotter and create a new MapPlotter object
        mainMapFragment.mapPlotter = new MapPlotter(mainMapFragment, context, mapApi);
        // map pin for basic geoloc map locating pin
        mainMapFragment.mapPin = new MapPin(mapApi);

        // Without a map view the three listeners stay null. registerListener checks mMapView and
        // onPositionChanged checks mapListener for this reason.
        if (null != mainMapFragment.mMapView) {
            // build the map listener if the map is actually there
            mainMapFragment.mapListener = new MapListener(mainMapFragment, mainMapFragment.mapApi);
            // build the vector listeners
            mainMapFragment.vectorElementListener = new VectorElementListener();
            mainMapFragment.vectorTileClickListener = new VectorTileClickListener();
            // designate MapListener to listen to the Map basic events
            mainMapFragment.mMapView.setMapEventListener(mainMapFragment.mapListener);
            // listen to building vector element changes
            mainMapFragment.mapPlotter.buildingPlotter().setVectorElementListener(mainMapFragment.vectorElementListener);
            // listen to building vector tile clicks
            mainMapFragment.mapPlotter.buildingPlotter().setVectorTileClickedListener(mainMapFragment.vectorTileClickListener);
            // listen to property vector element changes
            mainMapFragment.mapPlotter.propertyPlotter().setVectorElementListener(mainMapFragment.vectorElementListener);
            // listen to property vector tile clicks
            mainMapFragment.mapPlotter.propertyPlotter().setVectorTileClickedListener(mainMapFragment.vectorTileClickListener);
            mainMapFragment.mapListener.registerOnScreenPropertiesAndBuildingsListener(mainMapFragment);
        }

        // Show the current PositionVisibility
        mainMapFragment.setPositionVisibility(mainMapFragment.coreApi.locationManager().getLastPositionVisibility());

        return mainMapFragment;
    }

    /**
     * Gets the MapPlotter in the MainMapFragment
     *
     * @return the MapPlotter
     */
    public MapPlotter getMapPlotter() {
        return this.mapPlotter;
    }

    /**
     * Gets the MapPin in the MainMapFragment
     *
     * @return the MapPin
     */
    public MapPin getMapPin() {
        return this.mapPin;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (null == getContext() && null == getActivity()) {
            Logger.wtf("onCreate: Cannot get context and activity from onCreate in MainMapFragment. This is not possible.");
        }

        setRetainInstance(true);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // This relies on calvitiaMapManager having been set by newInstance.
        calvitiaMapManager.registerObservers();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        // Unregistered first so no position notification reaches updateView while the managers
        // below are being torn down.
        CalvitiaPositionNotification.removeListener(this);
        if (calvitiaMapManager != null) {
            calvitiaMapManager.onDestroy();
        }
        if (null != this.mapListener) {
            this.mapListener.onDestroy();
        }
        if (null != this.mapPlotter) {
            this.mapPlotter.onDestroy();

        }

        super.onDestroyView();
    }


    /**
     * The master control for the map. Takes a commanded action [by way of UpdateMapEvent] to move the map in some way.
     * <p>
     * ALL events that wish to control the map must post to here.
     *
     * @param updateMapEvent the requested map update
     */
    public void onUpdateMapEvent(UpdateMapEvent updateMapEvent) {
        // Steps run in a fixed order: zone, view commands, bounds, focus position, redraw. A later
        // step can override the camera set by an earlier one.
        if (null == this.mMapView) {
            return;
        }

        Logger.vv("onUpdateMapEvent: %s", updateMapEvent);
        if (null != updateMapEvent.getNewZone()) {
            // note that zone does not always have a floorId provided.
            int newPropertyIdFromUpdateMapEvent = updateMapEvent.getNewZone().getPropertyId();
            int newBuildingIdFromUpdateMapEvent = updateMapEvent.getNewZone().getBuildingId();
            final int newFloorIdFromUpdateMapEvent = updateMapEvent.getNewZone().getFloorId();
            // A floor switch needs all three ids positive. A positive property with a negative
            // floor shows the whole property. Any other combination, such as floor 0, changes no
            // zone.
            if ((newPropertyIdFromUpdateMapEvent > 0) && (newBuildingIdFromUpdateMapEvent > 0) && (newFloorIdFromUpdateMapEvent > 0)) {
                // floor information provided in event. Go to the building and set it to see the desired floor.

                // check to see if the building presently selected is the building being requested in the new zone constraints
                boolean needToLoadIntoNewMapCache = (mapApi.getSelectedLocation().getBuildingId() != newBuildingIdFromUpdateMapEvent);

                if (needToLoadIntoNewMapCache) {
                    // tile cache loading is needed. Await until tiles are loaded, then go to the floor of interest
                    mapApi.selectBuildingAndDrawIfNeeded(newBuildingIdFromUpdateMapEvent, new MapDataSelection.Listener() {
                        // onMapDataCached can fire more than once. The floor is switched only on
                        // the first call.
                        private boolean cached;

                        @Override
                        public final void onMapDataPlotted(Common.MapDataType clusterMapDataType, int dataId, boolean isFirstPlotting) {
                        }

                        @Override
                        public final void onMapDataCached(Common.MapDataType clusterMapDataType, int dataId, boolean isAlreadyCached) {
                            if (!cached) {
                                BuildingLayers buildingLayers = mapApi.getBuildingLayers(newBuildingIdFromUpdateMapEvent);
                                if (null != buildingLayers) {
                                    // go to the floor requested by the new zone request
                                    buildingLayers.switchFloor(newFloorIdFromUpdateMapEvent);
                                }
                                cached = true;
                            }
                        }
                    });
                } else {
                    // tile cache loading is not needed. The building of interest is already selected. Simply go to the floor of interest.
                    BuildingLayers buildingLayers = mapApi.getBuildingLayers(newBuildingIdFromUpdateMapEvent);
                    if (null != buildingLayers) {
                        // jump to the floor stipulated in the UpdateMapEvent
                        buildingLayers.switchFloor(newFloorIdFromUpdateMapEvent);
                    }
                }

            } else if ((newPropertyIdFromUpdateMapEvent > 0) && (newFloorIdFromUpdateMapEvent < 0)) {
                // This is a request to look at the whole property
                if (mapApi.getSelectedLocation().getPropertyId() != newPropertyIdFromUpdateMapEvent) {
                    // a different property Id is being requested: make the requested property visible
                    mapApi.selectPropertyAndDrawIfNeeded(newPropertyIdFromUpdateMapEvent, null);
                }
            }
        }


        if (null != updateMapEvent.getUpdateMapViewEvents()) {
            for (UpdateMapViewEvent updateMapViewEvent : updateMapEvent.getUpdateMapViewEvents()) {
                // since these mapview commands can overlap, you need to click through them all
                switch (updateMapViewEvent.getType()) {
                    // Types 0 to 3 are handled. Any other type is ignored.
                    case 0: // rotation
                        mMapView.setMapRotation(updateMapViewEvent.getValue(), updateMapViewEvent.getDurationSeconds());
                        break;
                    case 1: // zoom
                        mMapView.setZoom(updateMapViewEvent.getValue(), updateMapViewEvent.getDurationSeconds());
                        break;
                    case 2: // tilt
                        mMapView.setTilt(updateMapViewEvent.getValue(), updateMapViewEvent.getDurationSeconds());
                        break;
                    case 3: // focus on the user position
                        Position newPosition = coreApi.locationManager().getLastKnownPosition();
                        // This return leaves the whole method, so later commands, bounds, focus
                        // and redraw in this event are skipped until a position exists.
                        if (null == newPosition) {
                            // could happen if this is hit before first position update
                            return;
                        }

                        // This fills the event's newMapPos, so the focus step further down moves
                        // to the user position again, using the event duration or 0.2 s.
                        updateMapEvent.setMapPosToUserPosition(coreApi);
                        if (null != updateMapEvent.getNewMapPos()) {
                            mMapView.setFocusPos(updateMapEvent.getNewMapPos(), updateMapViewEvent.getDurationSeconds());
                            if ((newPosition.getBuildingId() > 0) && (newPosition.getFloorId() > 0)) {
                                BuildingLayers buildingLayers = mapApi.getBuildingLayers(newPosition.getBuildingId());
                                if (null != buildingLayers) {
                                    // jump to the floor of the user position
                                    buildingLayers.switchFloor(newPosition.getFloorId());
                                }
                            }
                        }
                        break;
                    default:  // unsupported update view event
                        break;
                }
            }
        }

        if (null != updateMapEvent.getMapBounds()) {
            // bounds is set. Set zoom and position...
            final float duration = (null != updateMapEvent.getDuration()) ? updateMapEvent.getDuration() : 0.2f;

            CalvitiaMapBounds bounds = updateMapEvent.getMapBounds();
            double boundsArea = bounds.getArea();

            float currentZoomLevel = mMapView.getZoom();

            // small bounds that avoid far zoom out are zoomed in and centered on their centroid
            if ((bounds.isAvoidFarZoomOut()) && (boundsArea < 1000)) {
                if (currentZoomLevel < 21.0f) {
                    mMapView.setZoom(21.0f, duration);
                    mMapView.setFocusPos(PlotHelper.convert(bounds.getCentroid()), duration);
                }
            } else if ((bounds.isAvoidFarZoomOut()) && (boundsArea < 3000)) {
                if (currentZoomLevel < 20.0f) {
                    mMapView.setZoom(20.0f, duration);
                    mMapView.setFocusPos(PlotHelper.convert(bounds.getCentroid()), duration);
                }
            } else if ((bounds.isAvoidFarZoomOut()) && (boundsArea < 6000)) {
                if (currentZoomLevel < 19.0f) {
                    mMapView.setZoom(19.0f, duration);
                    mMapView.setFocusPos(PlotHelper.convert(bounds.getCentroid()), duration);
                }
            } else {
                // get coordinates of our view
                ScreenBounds screenBounds = new ScreenBounds(new ScreenPos(0, 0), new ScreenPos(mMapView.getWidth(), mMapView.getHeight()));
                mMapView.moveToFitBounds(updateMapEvent.getMapBounds(), screenBounds, false, duration);
            }
        }

        if (null != updateMapEvent.getNewMapPos()) {
            float duration = ((null != updateMapEvent.getDuration())) ? updateMapEvent.getDuration() : 0.2f; // use the duration provided, or a default of 0.2 seconds
            mMapView.setFocusPos(updateMapEvent.getNewMapPos(), duration);
        }

        if (updateMapEvent.getIfRedrawMap()) {
            updateMap();
        }
    }


    /**
     * Updates the property plotter to the set of cached properties, if any.
     */
    public void updateMap() {
        Set<Integer> cachedPropertyIds = coreApi.propertyManager().getCachedPropertyIds();
        // An empty cache leaves the plotted properties unchanged.
        if (cachedPropertyIds.size() > 0) {
            mapPlotter.propertyPlotter().updateMapToNewPropertySet(cachedPropertyIds);
        }
    }

    /**
     * Registers an outside listener so that it also gets the map events.
     *
     * @param calvitiaMapEventManager the listener to register
     */
    public void registerListener(CalvitiaMapEventManager calvitiaMapEventManager) {
        // The listeners exist only when mMapView was present during newInstance. Otherwise the
        // registration is silently skipped.
        if (null != this.mMapView
                && null != mapPlotter) {

            this.mapListener.registerCalvitiaMapEventListener(calvitiaMapEventManager);
            this.vectorElementListener.registerCalvitiaVectorElementListener(calvitiaMapEventManager);
            this.vectorTileClickListener.setVectorTileClickedListener(calvitiaMapEventManager);
        }
    }

    @Override
    public void onScreenPropertiesAndBuildingUpdate(HashSet<Integer> onScreenPropertyIds,
                                                    HashSet<Integer> onScreenBuildingIds,
                                                    int closestToCenterPropertyId,
                                                    int closestToCenterBuildingId,
                                                    float zoom) {
        Logger.vv("onScreenPropertiesAndBuildingUpdate: onScreenPropertyIds=%s, onScreenBuildingIds=%s, closestToCenterPropertyId=%s, closestToCenterBuildingId=%s, zoom=%s,  ",
                onScreenPropertyIds, onScreenBuildingIds, closestToCenterPropertyId, closestToCenterBuildingId, zoom);
        // The plotter is updated even for an empty set. handleZoom runs only when both properties
        // and buildings are on screen.
        mapPlotter.propertyPlotter().updateMapToNewPropertySet(onScreenPropertyIds);
        if ((onScreenPropertyIds.size() > 0) && (onScreenBuildingIds.size() > 0)) {
            // apply "handleZoom" to the closest to center property
            PropertyLayers propertyLayers = mapApi.getPropertyLayer(closestToCenterPropertyId);
            if (null != propertyLayers) {
                // set the new set of on screen buildings and set the closest to center building
                propertyLayers.handleZoom(onScreenBuildingIds, closestToCenterBuildingId, zoom, true);
                // with no user following and no selected entity, select the closest to center building
                if (!mapApi.isCameraFollowUser() && (null == mapApi.getSelectedEntity())) {
                    // Ids of 0 or less mean there is no closest building.
                    if (closestToCenterBuildingId > 0) {
                        mapApi.setSelectedBuilding(closestToCenterBuildingId);
                    }
                }
            }
        }
    }

    /**
     * Handles notifications from CoreApi.
     *
     * @param type The CalvitiaPositionNotification.Type of event that happened in CoreApi
     * @param data The optional CalvitiaPositionNotification.Data
     */
    @Override
    public void onCalvitiaPositionNotification(CalvitiaPositionNotification.Type type, Object data) {
        // All other notification types are ignored.
        switch (type) {
            case startListening:
            case licenseStatusChanged:
                updateView();
                break;
        }
    }

    @Override
    public void onPositionChanged(Position position) {
        // Fires at most once per fragment instance. Until at least one property is cached, every
        // position retries the check.
        if (!mapMoved && mapListener != null && coreApi.propertyManager().getNumCachedProperties() > 0) {
            // notify the map listener once, when properties are cached
            mapMoved = true;
            mapListener.onMapMoved();
        }
        // Positions outside the selected property are not plotted, followed or used for routing.
        if (mapApi.getSelectedLocation().getPropertyId() == position.getPropertyId()) {
            this.mapPlotter.propertyPlotter().onPositionChanged(position);
            this.mapPlotter.buildingPlotter().onPositionChanged(position);
            this.mapPlotter.currentPlotter().onPositionChanged(position);
            if (MapParams.cameraFollowUser.get()) {
                // the follow user is turned on . follow along!
                UpdateMapEvent updateMapEvent = new UpdateMapEvent();
                updateMapEvent.setNewMapPos(Mercator.clone(position));
                // The camera follows with a 0.6 s animation.
                updateMapEvent.setDuration(0.6f);
                mapApi.onUpdateMapEvent(updateMapEvent);
            }

            if (calvitiaMapManager.isInRoutingNavigationMode()) {
                mapApi.setSelectedBuilding(position.getBuildingId());
            }
        }

    }

    @Override
    public void onPositionAnimationChanged(Position position) {
        this.mapPlotter.currentPlotter().onPositionAnimationChanged(position);
    }

    /**
     * Uses mapPlotter, so it must not run before newInstance has created it.
     */
    @Override
    public void setPositionVisibility(boolean positionVisibility) {
        this.mapPlotter.currentPlotter().setPositionVisibility(positionVisibility);
    }

    @Override
    public void onUserBearingChange(float degreeBearing) {
        if (MapParams.cameraFollowUser.get()) {
            // the follow user is turned on . follow along!
            UpdateMapEvent updateMapEvent = new UpdateMapEvent();
            UpdateMapViewEvent updateMapViewEvent = null;
            ArrayList<UpdateMapViewEvent> updateMapViewEventList = new ArrayList<UpdateMapViewEvent>();
            // rotate the map opposite to the user bearing
            updateMapViewEvent = new UpdateMapViewEvent((short) 0, -degreeBearing, 0.6f);

            updateMapViewEventList.add(updateMapViewEvent);
            updateMapEvent.setUpdateMapViewEvents(updateMapViewEventList);
            mapApi.onUpdateMapEvent(updateMapEvent);
        }

        this.mapPlotter.currentPlotter().onUserBearingChange(degreeBearing);
    }

    /**
     * pass in the key field (eg. tag) and the view. The view is only added if no view with the tag exists yet.
     *
     * @param key       tag associated with the View
     * @param viewToAdd the view to add
     * @return the key
     */
    public String addView(String key, View viewToAdd) {
        // If a view already carries this tag, viewToAdd is not added, but the key is still
        // returned, so the caller cannot tell the two cases apart.
        View fieldWithSameTag = this.mMainView.findViewWithTag(key);
        if (null == fieldWithSameTag) {
            viewToAdd.setTag(key);
            this.mMainView.addView(viewToAdd);
        }
        return key;
    }

    public View getViewOnMap(String key) {
        return this.mMainView.findViewWithTag(key);
    }

    /**
     * Removes the view tagged with the given key from the map, if present.
     *
     * @param key the key that identifies the view to remove
     */
    public void removeFromMap(String key) {
        View fieldToRemove = this.mMainView.findViewWithTag(key);
        // A key with no matching view is ignored.
        if (null == fieldToRemove) {
            return;
        } else {
            this.mMainView.removeView(fieldToRemove);
        }
    }
}
