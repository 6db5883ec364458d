/*
 * Tests that request routes through CalvitiaMapApi and inspect the routing layers those requests
 * fill. start() resets process state, sets the core detail, and only then starts the server, the
 * activity and the map. That order lets a test put a simulated walk in place before the map
 * exists. Three helpers turn async APIs into blocking calls by polling a reference until it is
 * set: place() for a search entity looked up by name, request() for a RouteRequest, and answer()
 * for the routing result. The of, only, poses and assertAt helpers compare layer contents with the
 * route's Mercator paths.
 */
package com.calvitia.map;

import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.downloadWithTheMap;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.mapHostActivity;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.resetMapProcessState;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.selectSampleProperty;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.startMapBehindLicence;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.startServer;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.waitAsTimePasses;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AppCompatActivity;

import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.vectorelements.Line;
import com.carto.vectorelements.Marker;
import com.carto.vectorelements.VectorElement;
import com.carto.vectorelements.VectorElementVector;
import com.calvitia.corepositioning.cppObjects.swig.CppRouteResponse;
import com.calvitia.corepositioning.cppObjects.swig.Mercator;
import com.calvitia.corepositioning.cppObjects.swig.MercatorVector;
import com.calvitia.corepositioning.cppObjects.swig.MercatorZone;
import com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport;
import com.calvitia.map.models.layers.VectorElementMapLayer;
import com.calvitia.positioning.CalvitiaCoreDetail;
import com.calvitia.positioning.coreObjects.Route;
import com.calvitia.positioning.coreObjects.RouteNode;
import com.calvitia.positioning.coreObjects.RouteOptions;
import com.calvitia.positioning.coreObjects.RouteRequest;
import com.calvitia.positioning.coreObjects.RouteSegment;
import com.calvitia.positioning.coreObjects.RouteUserProgress;
import com.calvitia.positioning.coreObjects.RoutingRequestCallback;
import com.calvitia.positioning.coreObjects.RoutingResponse;
import com.calvitia.positioning.coreObjects.RoutingStatusCallback;
import com.calvitia.positioning.coreObjects.SearchEntity;
import com.calvitia.positioning.coreObjects.Waypoint;
import com.calvitia.positioning.coreObjects.WaypointHelper;
import com.calvitia.stubs.server.StubServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Routes on the map through CalvitiaMapApi, behind the licence, on the sample property: a route
 * request draws each segment's line on the routing layer of its floor (or of the property, for
 * the way outdoors) with start and destination pins; segments and routes are switched to, routes
 * cleared, and a navigation along a simulated walk shows the instruction and the way walked.
 */
@RunWith(RobolectricTestRunner.class)
public class MapRoutesTest {
    private StubServer server;
    private AppCompatActivity activity;
    private CalvitiaMapApi mapApi;

    /**
     * A null detail leaves the core without a custom setting; the navigation test passes a
     * simulated user path instead. tearDown relies on this method having set mapApi and server.
     */
    private void start(CalvitiaCoreDetail detail) throws Exception {
        resetMapProcessState();
        CalvitiaCoreDetail.set(detail);
        server = startServer();
        activity = mapHostActivity();
        mapApi = startMapBehindLicence(activity, new SdkTestSupport.MapInitRecord());
        downloadWithTheMap(mapApi, activity, 1);
        selectSampleProperty(mapApi);
    }

    @After
    public void tearDown() {
        mapApi.onDestroy();
        server.stop();
    }

    @Test
    public void aRouteIsDrawnSegmentBySegmentSwitchedToAndCleared() throws Exception {
        start(null);
        // The route starts at one shop, not at the user, and goes to another shop.
        RoutingResponse response = (RoutingResponse) answer(request(place("Maple Threads"), "Gadget Loft"));
        Route route = response.getCurRoute();
        // North Hall's ground floor, the square, South Hall's ground and first floors.
        VectorElementMapLayer northGround = floorRouting(101, 1011);
        VectorElementMapLayer square = mapApi.getPropertyLayer(1).getRoutingLayer();
        VectorElementMapLayer southGround = floorRouting(102, 1021);
        VectorElementMapLayer southFirst = floorRouting(102, 1022);
        // Listed in segment order: layer i must hold segment i's line. The loop below checks only
        // as many segments as there are layers.
        List<VectorElementMapLayer> layers = Arrays.asList(northGround, square, southGround, southFirst);

        // Each segment once, as a line along its path; a start pin (the route does not start at
        // the user) and the destination pin at the ends.
        for (int i = 0; i < layers.size(); i++) {
            RouteSegment segment = route.getSegments().get(i);
            // only() also asserts that each layer holds exactly one line.
            List<MapPos> line = poses(only(layers.get(i), Line.class));
            assertEquals(segment.getPath().size(), line.size());
            assertAt(segment.getPath().get(0), line.get(0));
            assertAt(segment.getPath().get(segment.getPath().size() - 1), line.get(line.size() - 1));
        }
        // A start pin is drawn because the route has an explicit start waypoint; it lies on the
        // first segment's layer.
        assertAt(route.getStartRouteSegment().getPath().get(0), only(northGround, Marker.class).getGeometry().getCenterPos());
        MercatorVector end = route.getLastRouteSegment().getPath();
        assertAt(end.get(end.size() - 1), only(southFirst, Marker.class).getGeometry().getCenterPos());
        // The outdoor square gets no pin, since neither end of the route is on it.
        assertTrue(of(square, Marker.class).isEmpty());

        // A segment switched to, once the map has gone over the route's floors (each building's
        // selection takes its plotting time): its building and floor shown.
        SdkTestSupport.pause(1500);
        // The last segment is South Hall's first floor, so the switch should select building 102
        // and floor 1022.
        mapApi.switchRouteSegment(route.getLastRouteSegment());
        // Comparing through a boxed 1022 avoids unboxing the current floor id.
        waitAsTimePasses(() -> Integer.valueOf(1022).equals(mapApi.getBuildingLayers(102).getCurrentFloorId()));
        assertEquals(102, mapApi.getSelectedLocation().getBuildingId());

        // Routes cleared by building and by property, drawn again when the route is switched to,
        // and all cleared at once.
        mapApi.clearBuildingRoutes(102);
        // Clearing building 102 empties both of its floors' routing layers.
        assertTrue(southGround.getAll().isEmpty() && southFirst.getAll().isEmpty());
        mapApi.clearPropertyRoutes(1);
        assertTrue(square.getAll().isEmpty());
        // North Hall keeps its line and the start pin, because neither clear touched building 101.
        assertEquals(2, northGround.getAll().size());
        // Asserted right after the call without waiting, so switching redraws the lines before it
        // returns. Only lines are counted.
        mapApi.switchRoute(route);
        assertEquals(1, of(southFirst, Line.class).size());
        assertEquals(1, of(square, Line.class).size());
        assertEquals(1, of(northGround, Line.class).size());
        mapApi.clearAllRoutes();
        for (VectorElementMapLayer layer : layers) {
            assertTrue(layer.getAll().isEmpty());
        }

        // A request that fails draws nothing.
        assertEquals(CppRouteResponse.SDKErrorType.NO_ROUTE_FOUND, answer(request(place("Maple Threads"))));
        for (VectorElementMapLayer layer : layers) {
            assertTrue(layer.getAll().isEmpty());
        }
    }

    @Test
    public void navigationShowsTheInstructionAndTheWayWalkedUntilItStops() throws Exception {
        // The user walks North Hall's corridor west, out of its door, across the square to South Hall.
        double corridor = 5700909.8;
        // The walk's points are zones of property 1. Legs in building 101 or 102 give their
        // floors, and the two legs on the square give -1 for both building and floor. The walk
        // speed is multiplied by 4.
        start(new CalvitiaCoreDetail.Builder(RuntimeEnvironment.getApplication())
                .setSimulatorUserPath(Arrays.asList(
                        new MercatorZone(1, 101, 1011, -8189438.71, corridor, 0),
                        new MercatorZone(1, 101, 1011, -8189510.04, corridor, 0),
                        new MercatorZone(1, 101, 1011, -8189515.75, corridor, 0),
                        new MercatorZone(1, -1, -1, -8189524.31, corridor, 0),
                        new MercatorZone(1, -1, -1, -8189524.31, 5700802.8, 0),
                        new MercatorZone(1, 102, 1021, -8189515.75, 5700802.8, 0),
                        new MercatorZone(1, 102, 1021, -8189474.38, 5700806.36, 0)))
                .setSimulatorWalkSpeedMultiplier(4f)
                .build());
        // The route below has no start waypoint, so the core needs a fix before it can start the
        // route at the user.
        waitAsTimePasses(() -> mapApi.getCoreApi().locationManager().getLastKnownPosition() != null);
        // Passing null as the start leaves the start waypoint unset, so the route begins at the
        // user's location.
        Route route = ((RoutingResponse) answer(request(null, "Green Bowl Salads"))).getCurRoute();
        assertTrue(route.isStartAtUserLocation());

        // Copy-on-write lists let the callbacks append while the test's polls read them.
        List<RouteNode> instructions = new CopyOnWriteArrayList<>();
        List<RouteUserProgress> progress = new CopyOnWriteArrayList<>();
        mapApi.startNavigation(route, new RoutingStatusCallback() {
            @Override
            public void onRoutingStatus(boolean success, Route route) {
            }

            @Override
            public void onRouteSegmentReached(RouteSegment segment, List<RouteSegment> passed, List<RouteSegment> remaining) {
            }

            @Override
            public void onRouteInstruction(RouteNode shown, RouteNode next) {
                instructions.add(shown);
            }

            @Override
            public void onUserProgressAlongRoute(RouteUserProgress userProgress) {
                progress.add(userProgress);
            }

            @Override
            public void onRouteRecalculation(Route route) {
            }

            @Override
            public void onDestinationReached(Waypoint destination) {
            }
        });
        assertTrue(mapApi.getCalvitiaMapManager().isInRoutingNavigationMode());
        // Waits for more than one instruction and more than two progress updates, so the last ones
        // are from well into the walk.
        waitAsTimePasses(() -> instructions.size() > 1 && progress.size() > 2);
        // Same instance, not just an equal one: the map's current instruction is the one most
        // recently delivered.
        assertSame(instructions.get(instructions.size() - 1), mapApi.getCurNavigationInstruction());

        // On the segment walked, the way behind the user and the way ahead meet where the user is.
        RouteUserProgress now = progress.get(progress.size() - 1);
        RouteSegment segment = now.getCurrentSegment();
        // A building id above 0 means an indoor segment on that building's floor; otherwise the
        // segment is on the property's outdoor layer.
        VectorElementMapLayer layer = segment.getBuildingId() > 0
                ? floorRouting(segment.getBuildingId(), segment.getFloorId()) : mapApi.getPropertyLayer(1).getRoutingLayer();
        // While navigating, the current segment is drawn as two lines, the way behind and the way
        // ahead.
        waitAsTimePasses(() -> of(layer, Line.class).size() == 2);
        List<Line> lines = of(layer, Line.class);
        // The first line is taken as the way behind and the second as the way ahead. The last
        // point of one must match the first point of the other within 1e-6.
        List<MapPos> behind = poses(lines.get(0));
        MapPos meeting = poses(lines.get(1)).get(0);
        assertEquals(behind.get(behind.size() - 1).getX(), meeting.getX(), 1e-6);
        assertEquals(behind.get(behind.size() - 1).getY(), meeting.getY(), 1e-6);

        // The way still ahead, in South Hall, ends at the destination's pin, drawn once.
        assertEquals(1, of(floorRouting(102, 1021), Marker.class).size());

        mapApi.stopNavigation();
        assertFalse(mapApi.getCalvitiaMapManager().isInRoutingNavigationMode());
        // After a 300 ms settle, the count is taken and then must not change over the next 600 ms,
        // showing that progress updates stop along with navigation.
        SdkTestSupport.pause(300);
        int heard = progress.size();
        SdkTestSupport.pause(600);
        assertEquals(heard, progress.size());
    }

    private VectorElementMapLayer floorRouting(int buildingId, int floorId) {
        return mapApi.getBuildingLayers(buildingId).getFloorLayer(floorId).getRoutingLayer();
    }

    /**
     * The entity list arrives through a callback, so it is polled until set. Each call queries
     * again, and an unknown name fails with an AssertionError.
     */
    private SearchEntity place(String name) {
        AtomicReference<List<SearchEntity>> all = new AtomicReference<>();
        mapApi.getCoreApi().propertyManager().getSearchEntityListByPropertyId(1, all::set);
        waitAsTimePasses(() -> all.get() != null);
        return all.get().stream().filter(p -> p.getName().equals(name)).findFirst().orElseThrow(AssertionError::new);
    }

    /**
     * A null start adds no start waypoint. Each destination name is resolved through place(), in
     * the order given.
     */
    private RouteRequest request(SearchEntity start, String... destinations) {
        RouteRequest.Builder builder = new RouteRequest.Builder().setRouteOptions(new RouteOptions());
        if (start != null) {
            builder.setStartWaypoint(WaypointHelper.from(start));
        }
        for (String destination : destinations) {
            builder.addDestinationWaypoint(WaypointHelper.from(place(destination)));
        }
        return builder.build();
    }

    /** What the map's route request answered: the response, or the error type. */
    private Object answer(RouteRequest request) {
        // Holds either a RoutingResponse or an SDKErrorType; callers cast the value or compare it
        // with an error type.
        AtomicReference<Object> answer = new AtomicReference<>();
        mapApi.requestRouting(request, new RoutingRequestCallback() {
            @Override
            public void onSuccess(RoutingResponse response) {
                answer.set(response);
            }

            @Override
            public void onError(CppRouteResponse.SDKErrorType errorType, List<String> alertIds) {
                answer.set(errorType);
            }
        });
        waitAsTimePasses(() -> answer.get() != null);
        return answer.get();
    }

    /**
     * Keeps the layer's order, which the navigation check relies on to tell the way behind from
     * the way ahead.
     */
    private static <T extends VectorElement> List<T> of(VectorElementMapLayer layer, Class<T> type) {
        List<T> found = new ArrayList<>();
        VectorElementVector all = layer.getAll();
        for (int i = 0; i < all.size(); i++) {
            if (type.isInstance(all.get(i))) {
                found.add(type.cast(all.get(i)));
            }
        }
        return found;
    }

    /**
     * Fails unless the layer holds exactly one element of the type.
     */
    private static <T extends VectorElement> T only(VectorElementMapLayer layer, Class<T> type) {
        List<T> found = of(layer, type);
        assertEquals(1, found.size());
        return found.get(0);
    }

    /** The positions a line was drawn through. */
    private static List<MapPos> poses(Line line) {
        MapPosVector vector = line.getPoses();
        List<MapPos> poses = new ArrayList<>();
        for (int i = 0; i < vector.size(); i++) {
            poses.add(vector.get(i));
        }
        return poses;
    }

    /**
     * Both coordinates must match within 1e-6, so a drawn point has to equal the route's Mercator
     * point.
     */
    private static void assertAt(Mercator expected, MapPos pos) {
        assertEquals(expected.getX(), pos.getX(), 1e-6);
        assertEquals(expected.getY(), pos.getY(), 1e-6);
    }
}
