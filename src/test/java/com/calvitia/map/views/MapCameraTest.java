/*
 * Camera rules of the map, tested on a real CalvitiaMapView laid out at 400 x 800 px and placed
 * straight into a MainMapFragment that is never attached. Each test hands the fragment an
 * UpdateMapEvent and reads the resulting zoom, rotation, tilt and focus, or the view's status,
 * back from the view. The expected numbers come from the world width: at zoom z the world spans
 * 256 * 2^z px.
 */
package com.calvitia.map.views;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.carto.core.MapPos;
import com.calvitia.corepositioning.cppObjects.swig.Mercator;
import com.calvitia.corepositioning.cppObjects.swig.MercatorVector;
import com.calvitia.corepositioning.cppObjects.swig.Position;
import com.calvitia.map.models.events.UpdateMapViewEvent;
import com.calvitia.map.position.UpdateMapEvent;
import com.calvitia.map.utils.MapHelper;
import com.calvitia.positioning.CoreApi;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * The camera rules of the map: how MainMapFragment carries out an UpdateMapEvent (view commands,
 * bounds with their zoom rules, focus) and the status it reports.
 */
@RunWith(RobolectricTestRunner.class)
public class MapCameraTest {
    /**
     * Length of the equator in spherical Mercator metres; log2(WORLD / 256) is the zoom at which
     * one pixel covers one metre.
     */
    private static final double WORLD = 2 * Math.PI * 6378137.0;

    private CalvitiaMapView mapView;
    private MainMapFragment fragment;

    @Before
    public void setUp() {
        Context context = RuntimeEnvironment.getApplication();
        mapView = new CalvitiaMapView(context);
        // Gives the view a 400 px wide and 800 px tall size, which the fitting and status
        // expectations depend on.
        mapView.layout(0, 0, 400, 800);
        fragment = new MainMapFragment();
        // Sets the fragment's map view directly, so onUpdateMapEvent acts on this view without a
        // fragment lifecycle.
        fragment.mMapView = mapView;
    }

    @Test
    public void smallBoundsThatAvoidFarZoomOutAreZoomedInOnTheirCentre() {
        // Area under 1000 goes to zoom 21, under 3000 to 20, under 6000 to 19.
        assertEquals(21f, zoomAfterFitting(square(30), 10f), 0);
        // Example: square(50) has an area of 2500, under 3000 but not under 1000, so the zoom
        // becomes 20.
        assertEquals(20f, zoomAfterFitting(square(50), 10f), 0);
        assertEquals(19f, zoomAfterFitting(square(70), 10f), 0);
        // The last fit, square(70), leaves the focus on its centre (35, 35).
        assertEquals(35, mapView.getFocusPos().getX(), 1e-9);
        assertEquals(35, mapView.getFocusPos().getY(), 1e-9);

        // A view already closer in keeps its zoom and its focus.
        mapView.setFocusPos(new MapPos(-1, -1), 0);
        // Starting at 21.5, already closer than the 21 a 900 square metre box would give, neither
        // zoom nor focus changes.
        assertEquals(21.5f, zoomAfterFitting(square(30), 21.5f), 0);
        assertEquals(-1, mapView.getFocusPos().getX(), 0);
    }

    @Test
    public void largerBoundsAreFittedOnScreen() {
        // 6000 square metres or more are fitted: a 400 m wide box in a 400 px wide view takes
        // 1 m per pixel, the zoom of 256 * 2^z px across the world.
        CalvitiaMapBounds bounds = square(400);
        // A 400 m box in a 400 px wide view needs 1 m per pixel, which is reached when 256 * 2^z
        // equals WORLD.
        double expected = Math.log(WORLD / 256) / Math.log(2);
        assertEquals(expected, zoomAfterFitting(bounds, 10f), 1e-4);
        assertEquals(200, mapView.getFocusPos().getX(), 1e-9);

        // Without avoidFarZoomOut a small box is fitted too.
        UpdateMapEvent event = new UpdateMapEvent();
        event.setMapBounds(MapHelper.Zooms.toMapBounds(points(0, 0, 40, 40)));
        fragment.onUpdateMapEvent(event);
        // Without avoidFarZoomOut a 40 m box is fitted like any other: it is ten times smaller
        // than the 400 m box, so the zoom is log2(10), about 3.32, higher.
        assertEquals(expected + Math.log(10) / Math.log(2), mapView.getZoom(), 1e-4);
    }

    @Test
    public void viewCommandsRunInOrderThenTheFocusMoves() {
        UpdateMapEvent event = new UpdateMapEvent();
        // Two ZOOM commands: the later 18 overrides the earlier 12, which shows the commands are
        // applied in list order.
        event.setUpdateMapViewEvents(new ArrayList<>(Arrays.asList(
                new UpdateMapViewEvent(UpdateMapViewEvent.ZOOM, 12f),
                new UpdateMapViewEvent(UpdateMapViewEvent.ROTATE, 45f),
                new UpdateMapViewEvent(UpdateMapViewEvent.TILT, 60f),
                new UpdateMapViewEvent(UpdateMapViewEvent.ZOOM, 18f))));
        event.setNewMapPos(new Mercator(-8188000, 5700000));
        fragment.onUpdateMapEvent(event);

        assertEquals(18f, mapView.getZoom(), 0);
        assertEquals(45f, mapView.getMapRotation(), 0);
        assertEquals(60f, mapView.getTilt(), 0);
        assertEquals(-8188000, mapView.getFocusPos().getX(), 0);
        assertEquals(5700000, mapView.getFocusPos().getY(), 0);

        // Zoom stays within the view's zoom range.
        fragment.onUpdateMapEvent(zoomTo(30f));
        // A requested zoom of 30 ends at 24, the top of the view's zoom range.
        assertEquals(24f, mapView.getZoom(), 0);
    }

    @Test
    public void theUsersPositionIsFocusedOnlyOnceItIsKnown() {
        UpdateMapEvent event = new UpdateMapEvent();
        // With no last known position the event's new map position stays null.
        event.setMapPosToUserPosition(coreApiWithLastPosition(null));
        assertNull(event.getNewMapPos());

        event.setNewMapPos(new Mercator(1, 2));
        // A known position replaces the map position set before, (1, 2), with the user's (300,
        // 400).
        event.setMapPosToUserPosition(coreApiWithLastPosition(new Position(1, 10, 100, 300, 400, 0, 1f, 0d)));
        assertEquals(300, event.getNewMapPos().getX(), 0);
        assertEquals(400, event.getNewMapPos().getY(), 0);
    }

    @Test
    public void statusGivesTheCameraAndTheBoundsOnScreen() {
        // At this zoom one pixel spans 1 m: the 400 x 800 px view shows 400 x 800 m around the focus.
        double oneMetrePerPixel = Math.log(WORLD / 256) / Math.log(2);
        // Example: at 1 m per pixel, the 400 x 800 px view around (1000, 2000) covers x from 800
        // to 1200 and y from 1600 to 2400.
        mapView.setZoom((float) oneMetrePerPixel, 0);
        mapView.setFocusPos(new MapPos(1000, 2000), 0);
        CalvitiaMapViewStatus status = mapView.getStatus();
        assertEquals(1000, status.getFocusPosition().getX(), 0);
        assertEquals(800, status.getMapBounds().getMin().getX(), 1e-3);
        assertEquals(1600, status.getMapBounds().getMin().getY(), 1e-3);
        assertEquals(1200, status.getMapBounds().getMax().getX(), 1e-3);
        assertEquals(2400, status.getMapBounds().getMax().getY(), 1e-3);
        assertTrue(status.getMapBounds().contains(new Mercator(1199, 2399)));

        // Turned a quarter, the view shows 800 m across and 400 m up.
        mapView.setMapRotation(90, 0);
        status = mapView.getStatus();
        assertEquals(90f, status.getMapRotation(), 0);
        assertEquals(600, status.getMapBounds().getMin().getX(), 1e-3);
        assertEquals(1800, status.getMapBounds().getMin().getY(), 1e-3);
    }

    /**
     * Sets the starting zoom with no animation, marks the bounds avoidFarZoomOut, sends them in an
     * event with a 0.6 duration, and returns the zoom the view reports right afterwards.
     */
    private float zoomAfterFitting(CalvitiaMapBounds bounds, float zoom) {
        mapView.setZoom(zoom, 0);
        bounds.setAvoidFarZoomOut(true);
        UpdateMapEvent event = new UpdateMapEvent();
        event.setMapBounds(bounds);
        event.setDuration(0.6f);
        fragment.onUpdateMapEvent(event);
        return mapView.getZoom();
    }

    private static UpdateMapEvent zoomTo(float zoom) {
        UpdateMapEvent event = new UpdateMapEvent();
        event.setUpdateMapViewEvents(new ArrayList<>(Arrays.asList(new UpdateMapViewEvent(UpdateMapViewEvent.ZOOM, zoom))));
        return event;
    }

    private static CalvitiaMapBounds square(double side) {
        return MapHelper.Zooms.toMapBounds(points(0, 0, side, side));
    }

    private static MercatorVector points(double... xy) {
        MercatorVector points = new MercatorVector();
        for (int i = 0; i < xy.length; i += 2) {
            points.add(new Mercator(xy[i], xy[i + 1]));
        }
        return points;
    }

    /** A core whose location manager knows only the last position; every other call gives null. */
    private static CoreApi coreApiWithLastPosition(Position position) {
        // A dynamic proxy answers getLastKnownPosition with the given position and every other
        // LocationManager call with null.
        CoreApi.LocationManager locationManager = (CoreApi.LocationManager) Proxy.newProxyInstance(
                CoreApi.class.getClassLoader(), new Class<?>[]{CoreApi.LocationManager.class},
                (proxy, method, args) -> method.getName().equals("getLastKnownPosition") ? position : null);
        // The CoreApi proxy returns only the location manager above; every other method gives
        // null.
        return (CoreApi) Proxy.newProxyInstance(CoreApi.class.getClassLoader(), new Class<?>[]{CoreApi.class},
                (proxy, method, args) -> method.getName().equals("locationManager") ? locationManager : null);
    }
}
