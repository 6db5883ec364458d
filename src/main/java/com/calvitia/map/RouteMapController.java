package com.calvitia.map;

import android.content.Context;
import android.content.res.Resources;
import android.os.Handler;
import android.os.HandlerThread;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.graphics.Color;
import com.carto.styles.LineJoinType;
import com.carto.styles.LineStyle;
import com.carto.styles.LineStyleBuilder;
import com.carto.styles.MarkerStyle;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.Marker;
import com.calvitia.corepositioning.cppObjects.swig.Mercator;
import com.calvitia.corepositioning.cppObjects.swig.MercatorVector;
import com.calvitia.corepositioning.cppObjects.swig.RouteSegmentType;
import com.calvitia.corepositioning.cppObjects.swig.Zone;
import com.calvitia.map.listeners.CalvitiaMapNotification;
import com.calvitia.map.models.CalvitiaMapManager;
import com.calvitia.map.models.layers.BuildingLayers;
import com.calvitia.map.models.layers.FloorLayer;
import com.calvitia.map.models.layers.MapLayer;
import com.calvitia.map.models.layers.PropertyLayers;
import com.calvitia.map.models.layers.VectorElementMapLayer;
import com.calvitia.map.position.UpdateMapEvent;
import com.calvitia.map.utils.Colours;
import com.calvitia.map.utils.MapHelper;
import com.calvitia.map.utils.PlotHelper;
import com.calvitia.positioning.CoreApi;
import com.calvitia.positioning.SdkPermissionsWrapper;
import com.calvitia.positioning.coreObjects.Route;
import com.calvitia.positioning.coreObjects.RouteNode;
import com.calvitia.positioning.coreObjects.RouteSegment;
import com.calvitia.positioning.coreObjects.RouteUserProgress;
import com.calvitia.positioning.coreObjects.RoutingResponse;
import com.calvitia.positioning.coreObjects.RoutingStatusCallback;
import com.calvitia.positioning.coreObjects.Waypoint;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * A map controller associated with routes on the map.
 */
class RouteMapController {
    private final CalvitiaMapApi mapApi;
    private final CoreApi coreApi;
    private final CalvitiaMapManager mapManager;
    private final Resources resources;
    private LineStyle routeStyle;
    private LineStyle passedRouteStyle;
    private MarkerStyle startMarkerStyle;
    private MarkerStyle destinationMarkerStyle;
    private RoutingResponse routingResponse = null;
    private RouteNode startRouteNode = null;
    private Route activeRoute;

    private RouteUserProgress userProgress;

    /** The instruction navigation shows now; null until navigation gives one. */
    private RouteNode currentInstruction;

    /**
     * @param mapApi CalvitiaMapApi instance
     */
    public RouteMapController(final CalvitiaMapApi mapApi, final Resources resources) {
        this.mapApi = mapApi;
        this.coreApi = mapApi.getCoreApi();
        this.mapManager = mapApi.getCalvitiaMapManager();
        this.resources = resources;
    }

    /**
     * Plots the routes of a routing response onto the map.
     *
     * @param routingResponse the response that will be drawn onto the map
     * @param suppressMessages if true, error messages will not be shown
     */
    public final synchronized void onRoutingResponse(final RoutingResponse routingResponse, final boolean suppressMessages) {
        if (routingResponse == null) {
            if (!suppressMessages) CalvitiaMapNotification.post(CalvitiaMapNotification.Type.routingFailed);
            return;
        }

        if (!routingResponse.isSuccessful()) {
            if (!suppressMessages)
                CalvitiaMapNotification.post(CalvitiaMapNotification.Type.routingFailed, routingResponse);
            return;
        }

        // Clear before storing the new response: clearRouting uses the old routingResponse to find
        // which layers to wipe, then sets the field to null.
        clearRouting();
        this.routingResponse = routingResponse;

        final List<Route> routeOptions = routingResponse.getRoutes();
        // The old route is already cleared and the new response stored here, so an empty route
        // list leaves the map with no route drawn and no notification.
        if (routeOptions == null || routeOptions.isEmpty()) {
            return;
        }

        final Route curRoute = this.routingResponse.getCurRoute();
        // A missing current route always posts routingFailed, even when suppressMessages is true.
        if (curRoute == null) {
            clearRouting();
            CalvitiaMapNotification.post(CalvitiaMapNotification.Type.routingFailed);
            return;
        }

        mapApi.deselectEntity();

        //set start RouteNode
        startRouteNode = curRoute.getStartRouteNode();

        // DISPLAY ROUTE
        drawRoute(routeOptions.get(0));

        // FOCUS START FLOOR
        final Set<Integer> visitedBuildingIds = new HashSet<>(); // KEEP TRACK OF VISITED BUILDING IDS
        final List<Integer> startSegmentsForBuildingsIndices = new ArrayList<>(); // KEEP TRACK OF INDICES OF SEGMENTS THAT START NEW BUILDING

        for (int i = 0; i < curRoute.getSegments().size(); i++) {
            final RouteSegment segment = curRoute.getSegments().get(i);
            if (segment == null) continue;

            // ONLY GET FIRST SEGMENT FOR EACH BUILDING
            final int bId = segment.getBuildingId();
            if (!visitedBuildingIds.contains(bId)) {
                visitedBuildingIds.add(bId);

                //draw the current route
                drawRoute(curRoute);
                startSegmentsForBuildingsIndices.add(i);
            }
        }

        // Walks the first-segment-per-building indices backwards, so the last focusSegment call is
        // for index 0. The map ends on the start floor of the first building. For indices [0, 4,
        // 9], focus order is 9, 4, 0.
        for (int i = startSegmentsForBuildingsIndices.size() - 1; i >= 0; i--) {
            final Integer startSegmentIndex = startSegmentsForBuildingsIndices.get(i);
            final RouteSegment startSegment = curRoute.getSegments().get(startSegmentIndex.intValue());
            focusSegment(startSegment);
        }

        // FOCUS CURRENT FLOOR (IF USER IS INSIDE)
        if (!suppressMessages || !curRoute.isStartAtUserLocation()) {
            if (userProgress != null && mapManager.isInRoutingNavigationMode()) moveToSegment(userProgress.getCurrentSegment());
        }

        // With no start node, -1 is passed as the property id; a null PropertyLayers result is
        // tolerated.
        final int propertyId = startRouteNode != null ? startRouteNode.getPropertyId() : -1;
        final PropertyLayers propertyLayers = mapApi.getPropertyLayer(propertyId);
        if (propertyLayers != null) {
            propertyLayers.onRoutingResponse(routingResponse);
        }
    }

    /**
     * Draws the start marker, end marker, and full route path
     *
     * @param route Route object to draw
     */
    private synchronized void drawRoute(final Route route) {
        if (route == null) return;

        final RouteSegment lastSegment = route.getLastRouteSegment();
        final RouteSegment firstSegment = route.getStartRouteSegment();

        //add a marker at the start of the route
        if (!route.isStartAtUserLocation()) {
            // A start pin is drawn only when the route does not begin at the user; it sits on the
            // first point of the first segment.
            final VectorElementMapLayer routingLayer = getRoutingLayer(firstSegment, false);
            if (routingLayer != null) {
                final Mercator startMapPoint = firstSegment.getPath().get(0);
                final Marker startPin = new Marker(PlotHelper.convert(startMapPoint), startMarkerStyle);
                startPin.setVisible(true);
                routingLayer.add(startPin);
            }
        }

        //add a marker to the end route
        final VectorElementMapLayer routingLayer = getRoutingLayer(lastSegment, false);
        if (routingLayer != null) {
            final MercatorVector path = lastSegment.getPath();
            // The destination pin uses the last point of the last segment: for a 5-point path,
            // index 4.
            final MapPos endMapPoint = PlotHelper.convert(path.get(path.size() - 1));
            final Marker endPin = new Marker(endMapPoint, destinationMarkerStyle);
            endPin.setVisible(true);
            routingLayer.add(endPin);
        }

        final List<RouteSegment> segments = route.getSegments();
        for (final RouteSegment routeSegment : segments) {
            this.drawSegment(routeSegment, routeStyle);
        }
    }

    /**
     * Draws a RouteSegment onto the map with the specified LineStyle.
     *
     * @param routeSegment the RouteSegment to draw onto the map
     * @param style        a LineStyle to decorate the path
     */
    private synchronized void drawSegment(final RouteSegment routeSegment, final LineStyle style) {
        final VectorElementMapLayer routingLayer = getRoutingLayer(routeSegment, false);
        if (routingLayer == null) return;
        final MapPosVector path = PlotHelper.convert(routeSegment.getPath());
        // Segments whose converted path is empty draw nothing.
        if (!path.isEmpty()) routingLayer.add(new Line(path, style));
    }

    /**
     * Focuses the route progress drawn on the map.
     *
     * @param currentSegment the segment being traversed
     * @param userProgress   a user's progress along the route
     */
    private synchronized void drawProgress(final RouteSegment currentSegment, final RouteUserProgress userProgress) {
        final VectorElementMapLayer routingLayer = getRoutingLayer(currentSegment, false);
        if (routingLayer == null) {
            return;
        }

        final MercatorVector completedPathPoints = currentSegment.getVisitedPath(userProgress);
        final MercatorVector upcomingPathPoints = currentSegment.getUpcomingPath(userProgress);

        final MapPosVector completedPath =
                PlotHelper.convert(completedPathPoints);
        final MapPosVector upcomingPath =
                PlotHelper.convert(upcomingPathPoints);

        // Redraws only when the user has both passed and remaining points. clear() empties the
        // whole layer, including pins and other segments' lines on the same floor or property,
        // leaving just these two lines.
        if (!completedPath.isEmpty() && !upcomingPath.isEmpty()) {
            routingLayer.clear();
            routingLayer.add(new Line(completedPath, passedRouteStyle));
            routingLayer.add(new Line(upcomingPath, routeStyle));
        }
    }

    /**
     * Gets the layer onto which to draw the specified route segment.
     * Segments within a property use the property's routing layer,
     * segments within a building use the routing layer of their floor.
     *
     * @param routeSegment the route segment to draw
     * @param clear if true, clear the current layer
     * @return the routing layer for the segment, or null if there is none
     */
    private synchronized VectorElementMapLayer getRoutingLayer(final RouteSegment routeSegment,
                                                               final boolean clear) {
        // Segment types other than property or building get no layer, and callers skip them.
        VectorElementMapLayer routingLayer = null;

        //if segment is inside property
        if (routeSegment.getSegmentType() == RouteSegmentType.ROUTE_WITHIN_PROPERTY) {
            //route outdoors
            final int pId = routeSegment.getPropertyId();
            final PropertyLayers propertyLayers = mapApi.getPropertyLayer(pId);
            if (propertyLayers != null) {
                // Clearing inside a property also empties its pin layer; floors clear only their
                // routing layer.
                if (clear) {
                    propertyLayers.clearRoutingLayer();
                    propertyLayers.clearPinLayer();
                }
                routingLayer = propertyLayers.getRoutingLayer();
            }
        } else if (routeSegment.getSegmentType() == RouteSegmentType.ROUTE_WITHIN_BUILDING) {
            //route indoors
            final int bId = routeSegment.getBuildingId();
            final int fId = routeSegment.getFloorId();
            final BuildingLayers buildingLayers = mapApi.getBuildingLayers(bId);
            // A building without loaded layers yields no floor layer and hence no routing layer.
            final FloorLayer floorLayer = buildingLayers != null ? buildingLayers.getFloorLayer(fId) : null;
            if (floorLayer != null) {
                if (clear) {
                    floorLayer.clearRoutingLayer();
                }
                routingLayer = floorLayer.getRoutingLayer();
            }
        }

        return routingLayer;
    }

    /**
     * Clear the current route from the map
     */
    final synchronized void clearRouting() {
        // Clears the layers of every route in the response, not only the current one.
        if (routingResponse != null && routingResponse.getRoutes() != null) {
            routingResponse.getRoutes().forEach(this::clearRouteLayers);
        }

        routingResponse = null;
        startRouteNode = null;
        // The reset is sent to the selected property's layers, which may differ from the property
        // the route started in.
        final Number selectedPropertyId = mapApi.getSelectedPropertyId();
        final PropertyLayers propertyLayers = selectedPropertyId != null ?
            mapApi.getPropertyLayer(selectedPropertyId.intValue()) : null;
        if (propertyLayers != null) propertyLayers.onRoutingResponse(null);
    }

    /**
     * Clears all LineElements for a given route
     *
     * @param route the route to clear from the respective outdoor and indoor layers
     */
    synchronized void clearRouteLayers(final Route route) {
        if (route == null || route.getSegments() == null) return;

        for (int i = 0; i < route.getSegments().size(); i++) {
            final RouteSegment curSegment = route.getSegments().get(i);
            if (curSegment == null) continue;
            getRoutingLayer(curSegment, true);
        }
    }

    /**
     * Show the route on the map
     */
    public final synchronized void showRoute(final Route route) {
        // Without routing permission the call is ignored and the previous route stays drawn.
        if (!SdkPermissionsWrapper.getInstance().isRouting())
            return;

        //first, cleanup old route
        if (activeRoute != null) {
            clearRouteLayers(activeRoute);
        } else {
            clearRouteLayers(route);
        }

        //draw and set active route
        drawRoute(route);
        activeRoute = route;
        //show start segment
        final List<RouteSegment> segments = route.getSegments();
        if (segments != null) {
            // The camera always moves to the first segment of the newly shown route.
            moveToSegment(segments.get(0));
        }
    }

    /**
     * Show the route on the map (at given segment)
     */
    public final synchronized void focusSegment(final RouteSegment segment) {
        if (!SdkPermissionsWrapper.getInstance().isRouting())
            return;

        moveToSegment(segment);
    }

    /**
     * Focus a route segment. Update floor on the map and move zoom in on the path.
     *
     * @param segment a route segment
     */
    private synchronized void moveToSegment(final RouteSegment segment) {
        if (segment == null) return;
        final MapLayer routingLayer = getRoutingLayer(segment, false);
        if (routingLayer == null) return;

        //start segment will always be visible
        routingLayer.setVisible(true);

        //move map to the segment's path
        MercatorVector path = segment.getPath();

        //Update map
        final UpdateMapEvent updateEvent = new UpdateMapEvent();
        // The camera fits the segment's whole path, and the zone switch selects that segment's
        // property, building and floor.
        updateEvent.setMapBounds(MapHelper.Zooms.toMapBounds(path));
        updateEvent.setNewZone(new Zone(
            segment.getPropertyId(),
            segment.getBuildingId(),
            segment.getFloorId()
        ));
        mapApi.onUpdateMapEvent(updateEvent);
    }

    /**
     * Start route navigation
     *
     * @param route Route object to navigate
     * @param callback Callback to be called when navigation status is changed
     */
    public final synchronized void startNavigation(final Route route,
                                                   final RoutingStatusCallback callback) {
        // Navigation needs both routing and positioning permissions; without either, this returns
        // with no callback.
        if (!SdkPermissionsWrapper.getInstance().isRouting() ||
            !SdkPermissionsWrapper.getInstance().isPositioning()) {
            return;
        }

        // The full route is drawn before navigation mode starts, so the path is on the map before
        // any progress updates arrive.
        drawRoute(route); // RESET PATH
        // START NAVIGATION MODE
        mapManager.setIsInRoutingNavigationMode(true);
        mapManager.startFollowingUser(true);

        coreApi.routingManager().startNavigation(route, new RoutingStatusCallback() {
            @Override
            public final void onRoutingStatus(final boolean success, final Route route) {
                // On failure navigation is stopped first, and the caller's callback is still told
                // of the status.
                if (!success) stopNavigation();

                callback.onRoutingStatus(success, route);
            }

            @Override
            public final void onRouteSegmentReached(final RouteSegment segment,
                                                    final List<RouteSegment> passedSegments, final List<RouteSegment> remainingSegments) {
                //redraw completed and remaining route
                drawSegment(segment, routeStyle);
                for (final RouteSegment s : passedSegments) {
                   drawSegment(s, passedRouteStyle);
                }
                for (final RouteSegment s : remainingSegments) {
                    drawSegment(s, routeStyle);
                }

                callback.onRouteSegmentReached(segment, passedSegments, remainingSegments);
            }

            @Override
            public final void onRouteInstruction(final RouteNode routeNodeDisplayed, final RouteNode nextNode) {
                currentInstruction = routeNodeDisplayed;
                CalvitiaMapNotification.post(CalvitiaMapNotification.Type.routingInstruction);
                callback.onRouteInstruction(routeNodeDisplayed, nextNode);
            }

            @Override
            public final void onUserProgressAlongRoute(final RouteUserProgress progress) {
                userProgress = progress;
                final RouteSegment currentSegment = progress.getCurrentSegment();
                drawProgress(currentSegment, progress);
                callback.onUserProgressAlongRoute(progress);
            }

            @Override
            public final void onRouteRecalculation(final Route route) {
                //save current routing response
                final RoutingResponse respCopy = routingResponse;
                //Clear old routes
                clearRouting();
                //add delay or user navigation may immediately stop
                HandlerThread mHandlerThread = new HandlerThread("RECALCULATING_ROUTE_DELAY_THREAD");
                mHandlerThread.start();
                new Handler(mHandlerThread.getLooper()).postDelayed(() -> {
                    //re-apply the saved routing response without showing messages
                    onRoutingResponse(respCopy, true);
                    mHandlerThread.quitSafely();
                }, 2000);
                callback.onRouteRecalculation(route);
            }

            @Override
            public final void onDestinationReached(final Waypoint destination) {
                // Leaves navigation mode and clears the layers of the route given to
                // startNavigation, not of the route passed to later callbacks.
                mapManager.setIsInRoutingNavigationMode(false);
                clearRouteLayers(route);
                callback.onDestinationReached(destination);
            }
        });
    }

    /**
     * Hides the start node unless both routing and positioning permissions are granted.
     */
    public final RouteNode getStartRouteNode() {
        if (!SdkPermissionsWrapper.getInstance().isRouting() ||
            !SdkPermissionsWrapper.getInstance().isPositioning()) {
            return null;
        }

        return startRouteNode;
    }

    /**
     * The instruction navigation shows now; like the start node, hidden unless both routing and
     * positioning permissions are granted.
     */
    public final RouteNode getCurrentNavigationInstruction() {
        if (!SdkPermissionsWrapper.getInstance().isRouting() ||
            !SdkPermissionsWrapper.getInstance().isPositioning()) {
            return null;
        }

        return currentInstruction;
    }

    /**
     * Stop navigation
     */
    public final synchronized void stopNavigation() {
        if (!SdkPermissionsWrapper.getInstance().isRouting() ||
            !SdkPermissionsWrapper.getInstance().isPositioning()) {
            return;
        }

        mapManager.setIsInRoutingNavigationMode(false);
        mapApi.rotateToAlignNorth();
        coreApi.routingManager().stopNavigation();
    }

    /**
     * Must run before any drawing, since every style field stays null until set here. One builder
     * is reused, so the grey style sets every property again rather than relying on the blue one's
     * values.
     */
    public final void initStyles(final Context context) {
        final LineStyleBuilder lineStyleBuilder = new LineStyleBuilder();
        lineStyleBuilder.setColor(new Color(Colours.Calvitia.PATH_COLOR_BLUE));
        lineStyleBuilder.setWidth(6f);
        lineStyleBuilder.setStretchFactor(2);
        lineStyleBuilder.setLineJoinType(LineJoinType.LINE_JOIN_TYPE_ROUND);
        this.routeStyle = lineStyleBuilder.buildStyle();

        lineStyleBuilder.setColor(new Color(Colours.Calvitia.PATH_COLOR_GRAY));
        lineStyleBuilder.setWidth(6f);
        lineStyleBuilder.setStretchFactor(2);
        lineStyleBuilder.setLineJoinType(LineJoinType.LINE_JOIN_TYPE_ROUND);
        this.passedRouteStyle = lineStyleBuilder.buildStyle();

        this.startMarkerStyle =
            PlotHelper.getMarkerStyle(context, R.drawable.ic_map_my_location, 30);

        this.destinationMarkerStyle =
            PlotHelper.getMarkerStyle(context, R.drawable.ic_map_destination, 30);
    }
}
