/*
 * Checks routing on the sample property under Robolectric: routes across floors and buildings,
 * estimates of distance and time, navigation along a simulated walk, and the error type returned
 * for each failure. Each test calls start, or builds the SDK by hand, to get a stub server, an SDK
 * behind the licence with property 1 downloaded, and a name-to-place index. tearDown then cleans
 * up. The helpers turn callbacks into return values: answer waits for a routing response or an
 * error type, route insists on success, and estimate waits for one distance and time. instructions
 * and instructionTypes read the key points of a route in order.
 */
package com.calvitia.positioning;

import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.download;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.hostForegroundService;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.initialize;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.startBehindLicence;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.startServer;
import static com.calvitia.corepositioning.cppObjects.swig.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.calvitia.corepositioning.cppObjects.swig.AssistPosInputType;
import com.calvitia.corepositioning.cppObjects.swig.CppRouteResponse;
import com.calvitia.corepositioning.cppObjects.swig.CppWaypoint;
import com.calvitia.corepositioning.cppObjects.swig.InstructionType;
import com.calvitia.corepositioning.cppObjects.swig.Mercator;
import com.calvitia.corepositioning.cppObjects.swig.MercatorZone;
import com.calvitia.corepositioning.cppObjects.swig.RouteSegmentType;
import com.calvitia.positioning.coreObjects.DistanceTime;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/** Behind the licence: routes over the sample's routing graphs, estimates, navigation along a simulated walk, and routing errors. */
@RunWith(RobolectricTestRunner.class)
public class RoutingTest {
    /**
     * The y coordinate of North Hall's ground-floor corridor, shared by the first three points of
     * the simulated walk.
     */
    private static final double CORRIDOR_Y = 5700909.8;

    /**
     * The Robolectric application context, which route nodes need to build their instruction text
     * and icon.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Places indexed by name. putIfAbsent keeps the first entity when a name appears more than
     * once.
     */
    private final Map<String, SearchEntity> places = new HashMap<>();
    private StubServer server;
    private CoreApi coreApi;

    @After
    public void tearDown() {
        coreApi.onDestroy();
        server.stop();
    }

    /**
     * detail may be null for the default setup. The navigation test passes one carrying the
     * simulated walk.
     */
    private void start(CalvitiaCoreDetail detail) throws Exception {
        server = startServer();
        coreApi = startBehindLicence(detail);
        // The sample is downloaded before any route is asked for. The search list is then awaited,
        // because its callback may come back later.
        download(coreApi, 1);
        AtomicReference<List<SearchEntity>> all = new AtomicReference<>();
        coreApi.propertyManager().getSearchEntityListByPropertyId(1, all::set);
        waitFor(() -> all.get() != null);
        all.get().forEach(place -> places.putIfAbsent(place.getName(), place));
    }

    private Waypoint at(String place) {
        return WaypointHelper.from(places.get(place));
    }

    /** The request's answer: a RoutingResponse, or the error type. */
    private Object answer(Waypoint start, RouteOptions options, String... destinations) {
        // A null start means the route starts at the user's position. Destinations are added in
        // the order given, and zero destinations is allowed; that case is answered with
        // NO_ROUTE_FOUND.
        RouteRequest.Builder request = new RouteRequest.Builder().setRouteOptions(options).setStartWaypoint(start);
        for (String destination : destinations) {
            request.addDestinationWaypoint(at(destination));
        }
        return answer(request.build());
    }

    private Object answer(RouteRequest request) {
        // Holds either a RoutingResponse or an SDKErrorType, so one wait covers both callbacks.
        // The error's alert ids are not kept.
        AtomicReference<Object> answer = new AtomicReference<>();
        coreApi.routingManager().requestRouting(request, new RoutingRequestCallback() {
            @Override
            public void onSuccess(RoutingResponse response) {
                answer.set(response);
            }

            @Override
            public void onError(CppRouteResponse.SDKErrorType errorType, List<String> alertIds) {
                answer.set(errorType);
            }
        });
        waitFor(() -> answer.get() != null);
        return answer.get();
    }

    private Route route(Waypoint start, RouteOptions options, String... destinations) {
        // The cast throws, and so fails the test, if an error type came back instead of a
        // response.
        RoutingResponse response = (RoutingResponse) answer(start, options, destinations);
        assertTrue(response.isSuccessful());
        assertEquals(1, response.getRoutes().size());
        return response.getCurRoute();
    }

    private static RouteOptions options(boolean elevators, boolean escalators, boolean stairs, boolean accessibility) {
        // Elevators, escalators, stairs and accessibility are chosen by the caller, and the fourth
        // flag is always false here.
        return new RouteOptions(elevators, escalators, stairs, false, accessibility);
    }

    /**
     * Texts of key-point nodes only, walked segment by segment and node by node, so the list
     * follows the route's order.
     */
    private List<String> instructions(Route route) {
        List<String> texts = new ArrayList<>();
        for (RouteSegment segment : route.getSegments()) {
            for (RouteNode node : segment.getRouteNodes()) {
                if (node.isKeyPoint()) {
                    texts.add(node.getInstruction(context).text);
                }
            }
        }
        return texts;
    }

    private List<InstructionType> instructionTypes(Route route) {
        List<InstructionType> types = new ArrayList<>();
        for (RouteSegment segment : route.getSegments()) {
            for (RouteNode node : segment.getRouteNodes()) {
                if (node.isKeyPoint() && node.getInstruction(context).instructionType != null) {
                    types.add(node.getInstruction(context).instructionType);
                }
            }
        }
        return types;
    }

    /**
     * The caller passes a request that takes the answer callback. A separate answered flag is
     * needed because the estimate itself may be null, as when there is no position yet.
     */
    private static DistanceTime estimate(Consumer<Consumer<DistanceTime>> request) {
        AtomicReference<DistanceTime> estimate = new AtomicReference<>();
        AtomicReference<Boolean> answered = new AtomicReference<>(false);
        request.accept(distanceTime -> {
            estimate.set(distanceTime);
            answered.set(true);
        });
        waitFor(answered::get);
        return estimate.get();
    }

    @Test
    public void routesCrossFloorsAndBuildingsFollowTheOptionsAndOrderTheStops() throws Exception {
        start(null);
        // Default options allow every kind of link, and with them the elevator is taken.
        RouteOptions all = new RouteOptions();

        // From a shop on North Hall's ground floor to one on South Hall's first floor.
        Route route = route(at("Maple Threads"), all, "Gadget Loft");
        // A waypoint is given as the start, so the route does not start at the user's location.
        assertFalse(route.isStartAtUserLocation());
        assertEquals("Maple Threads", route.getStartName());
        assertEquals("Gadget Loft", route.getDestinationName());
        // Each segment is shown as building/floor. -1/-1 marks the outdoor stretch between the
        // halls, which is typed ROUTE_WITHIN_PROPERTY rather than ROUTE_WITHIN_BUILDING.
        assertEquals(Arrays.asList("101/1011", "-1/-1", "102/1021", "102/1022"), route.getSegments().stream()
                .map(s -> s.getBuildingId() + "/" + s.getFloorId()).collect(Collectors.toList()));
        assertEquals(Arrays.asList(RouteSegmentType.ROUTE_WITHIN_BUILDING, RouteSegmentType.ROUTE_WITHIN_PROPERTY,
                        RouteSegmentType.ROUTE_WITHIN_BUILDING, RouteSegmentType.ROUTE_WITHIN_BUILDING),
                route.getSegments().stream().map(RouteSegment::getSegmentType).collect(Collectors.toList()));
        assertEquals(Arrays.asList("Start at Maple Threads", "Exit North Hall", "Enter South Hall",
                "Take the elevator up to Level 1", "Arrive at Gadget Loft"), instructions(route));
        // The start node has an icon as well as its text.
        assertNotEquals(0, route.getStartRouteNode().getInstruction(context).drawableResId);
        // The route ends at the destination's point; the walk is timed at 1.2 m/s.
        MercatorZone gadgetLoft = places.get("Gadget Loft").getLocations().get(0);
        // The last point of the last segment's path.
        Mercator end = route.getLastRouteSegment().getPath().get(route.getLastRouteSegment().getPath().size() - 1);
        assertEquals(gadgetLoft.getX(), end.getX(), 1e-6);
        assertEquals(gadgetLoft.getY(), end.getY(), 1e-6);
        DistanceTime whole = route.requestEstimate();
        // The length: the segments' paths on the ground, and the elevator's 4.5 m between floors.
        double ground = 0;
        // Sums the distance between each pair of consecutive path points in every segment. A
        // segment with one point adds nothing.
        for (RouteSegment segment : route.getSegments()) {
            for (int i = 1; i < segment.getPath().size(); i++) {
                ground += coreApi.utilities().getDistance(segment.getPath().get(i - 1), segment.getPath().get(i));
            }
        }
        // Worked example: with 100 m on the ground, the route measures 104.5 m, and its time is
        // 104.5 / 1.2 / 60 ≈ 1.451 minutes.
        assertEquals(ground + 4.5, whole.getDistanceMeters(), 0.01);
        assertEquals(whole.getDistanceMeters() / 1.2 / 60, whole.getTimeMinutes(), 1e-4);
        // Each key point carries the walk that leads to it: together, the route.
        double steps = route.getSegments().stream().flatMap(s -> s.getKeyPointDistanceTimes().values().stream())
                .mapToDouble(DistanceTime::getDistanceMeters).sum();
        assertEquals(whole.getDistanceMeters(), steps, 0.01);
        // The floor number comes back as text. Floor 1022 is "1".
        assertEquals("1", route.getLastRouteSegment().getFloorNumber());

        // Options take links out: no elevators means the stairs; accessibility keeps the elevator;
        // with neither, South Hall's first floor can't be reached.
        assertEquals(Arrays.asList(InstructionType.EXIT_BUILDING, InstructionType.ENTER_BUILDING, InstructionType.STAIRS_UP),
                instructionTypes(route(at("Maple Threads"), options(false, true, true, false), "Gadget Loft")));
        assertEquals(InstructionType.ELEVATOR_UP,
                instructionTypes(route(at("Maple Threads"), options(true, true, true, true), "Gadget Loft")).get(2));
        assertEquals(CppRouteResponse.SDKErrorType.NO_ROUTE_FOUND,
                answer(at("Maple Threads"), options(false, true, true, true), "Gadget Loft"));
        // Down one floor of North Hall: the stairs are nearest; without them the escalator runs
        // down; accessibility takes the elevator.
        assertEquals(Arrays.asList(InstructionType.STAIRS_DOWN),
                instructionTypes(route(at("Noodle House"), all, "Circuit Corner")));
        assertEquals(Arrays.asList(InstructionType.ESCALATOR_DOWN),
                instructionTypes(route(at("Noodle House"), options(true, true, false, false), "Circuit Corner")));
        assertEquals(Arrays.asList(InstructionType.ELEVATOR_DOWN),
                instructionTypes(route(at("Noodle House"), options(true, true, true, true), "Circuit Corner")));
        // Emergency routing with the stairs turned off still goes down by escalator.
        RouteOptions emergency = new RouteOptions();
        emergency.setEmergency(true);
        emergency.setIncludeStairs(false);
        assertEquals(Arrays.asList(InstructionType.ESCALATOR_DOWN),
                instructionTypes(route(at("Noodle House"), emergency, "Circuit Corner")));

        // Two stops: in the order given, or in the order that walks less.
        Route given = route(at("Maple Threads"), all, "Gadget Loft", "Noodle House");
        assertEquals("Noodle House", given.getDestinationName());
        assertTrue(instructions(given).contains("Arrive at Gadget Loft"));
        RouteOptions optimized = new RouteOptions();
        optimized.setOptimizeRoute(true);
        // With optimisation, Noodle House, upstairs in North Hall, is visited first and Gadget
        // Loft becomes the destination. The instructions show the detour up and back down before
        // the halls are crossed.
        Route shorter = route(at("Maple Threads"), optimized, "Gadget Loft", "Noodle House");
        assertEquals("Gadget Loft", shorter.getDestinationName());
        assertEquals(Arrays.asList("Start at Maple Threads", "Take the stairs up to Level 1", "Arrive at Noodle House",
                "Take the stairs down to Ground floor", "Exit North Hall", "Enter South Hall",
                "Take the elevator up to Level 1", "Arrive at Gadget Loft"), instructions(shorter));
        assertTrue(shorter.requestEstimate().getDistanceMeters() < given.requestEstimate().getDistanceMeters());
    }

    @Test
    public void estimatesFromTheUserAndBetweenZonesAreTheRoutesLengths() throws Exception {
        start(null);
        CoreApi.RoutingManager routing = coreApi.routingManager();
        MercatorZone gadgetLoft = places.get("Gadget Loft").getLocations().get(0);
        // No position yet: nothing to estimate from.
        assertNull(estimate(answer -> routing.getDistanceTimeEstimate(gadgetLoft, null, answer)));

        MercatorZone mapleThreads = places.get("Maple Threads").getLocations().get(0);
        ((CalvitiaCoreApi) coreApi).assistedPositioning().setAssistPosSelectedCurrentLocation(AssistPosInputType.kUser, mapleThreads);
        waitFor(() -> coreApi.locationManager().getLastKnownPosition() != null);
        Route fromUser = route(null, new RouteOptions(), "Gadget Loft");
        assertTrue(fromUser.isStartAtUserLocation());
        // A route from the user starts with the bare text "Start at", with no place name.
        assertEquals("Start at", fromUser.getStartRouteNode().getInstruction(context).text);
        float metres = fromUser.requestEstimate().getDistanceMeters();

        // The user stands at Maple Threads, so each estimate below must match the route's length.
        // The time again follows from 1.2 m/s: for example, 60 m gives 60 / 1.2 / 60 = 0.8333
        // minutes.
        DistanceTime toZone = estimate(answer -> routing.getDistanceTimeEstimate(gadgetLoft, null, answer));
        assertEquals(metres, toZone.getDistanceMeters(), 0.01);
        assertEquals(metres / 1.2 / 60, toZone.getTimeMinutes(), 1e-4);
        // The destination can also be given as the search entity itself, with the two-flag
        // options.
        assertEquals(metres, estimate(answer -> routing.getDistanceTimeEstimate(places.get("Gadget Loft"),
                new RouteOptions(true, false), answer)).getDistanceMeters(), 0.01);
        // An explicit start zone that equals the user's position gives the same length.
        assertEquals(metres, estimate(answer -> routing.getDistanceTimeEstimate(mapleThreads, gadgetLoft,
                new RouteOptions(), answer)).getDistanceMeters(), 0.01);
        // Options count: the stairs are farther than the elevator.
        assertTrue(estimate(answer -> routing.getDistanceTimeEstimate(mapleThreads, gadgetLoft,
                new RouteOptions(false, true, true, false, false), answer)).getDistanceMeters() > metres);
        // A bare map point is placed in the property that holds it: the outdoor square.
        MercatorZone square = new MercatorZone.Builder().setMercator(new Mercator(-8189474.38, 5700856.3)).build();
        DistanceTime toSquare = estimate(answer -> routing.getDistanceTimeEstimate(square, null, answer));
        // The square lies between the halls, so the estimate to it is positive but shorter than
        // the whole way to Gadget Loft.
        assertTrue(toSquare.getDistanceMeters() > 0 && toSquare.getDistanceMeters() < metres);
    }

    /** What a navigation heard, in order. */
    private static class Heard implements RoutingStatusCallback {
        /**
         * Written by the callbacks while the test polls them, hence the copy-on-write lists and
         * the volatile field. events mixes Boolean for routing status, RouteSegment, RouteNode and
         * Route for recalculation, all in the order they arrived.
         */
        final List<Object> events = new CopyOnWriteArrayList<>();
        final List<RouteUserProgress> progress = new CopyOnWriteArrayList<>();
        volatile Waypoint arrived;

        @Override
        public void onRoutingStatus(boolean success, Route route) {
            events.add(success);
        }

        @Override
        public void onRouteSegmentReached(RouteSegment segment, List<RouteSegment> passed, List<RouteSegment> remaining) {
            events.add(segment);
        }

        @Override
        public void onRouteInstruction(RouteNode displayedNode, RouteNode nextNode) {
            events.add(displayedNode);
        }

        @Override
        public void onUserProgressAlongRoute(RouteUserProgress userProgress) {
            progress.add(userProgress);
        }

        @Override
        public void onRouteRecalculation(Route route) {
            events.add(route);
        }

        @Override
        public void onDestinationReached(Waypoint destination) {
            arrived = destination;
        }

        <T> List<T> of(Class<T> type) {
            // Keeps the events of one type, in order. For example, of(Route.class) gives only the
            // recalculated routes.
            return events.stream().filter(type::isInstance).map(type::cast).collect(Collectors.toList());
        }
    }

    @Test
    public void navigationFollowsASimulatedWalkToTheDestination() throws Exception {
        // The walk: along North Hall's corridor, out of its door, across the square, into South
        // Hall and to Green Bowl Salads, at 20 times walking speed.
        List<MercatorZone> walk = Arrays.asList(
                new MercatorZone(1, 101, 1011, -8189438.71, CORRIDOR_Y, 0),
                new MercatorZone(1, 101, 1011, -8189510.04, CORRIDOR_Y, 0),
                new MercatorZone(1, 101, 1011, -8189515.75, CORRIDOR_Y, 0),
                new MercatorZone(1, -1, -1, -8189524.31, 5700909.8, 0),
                new MercatorZone(1, -1, -1, -8189524.31, 5700802.8, 0),
                new MercatorZone(1, 102, 1021, -8189515.75, 5700802.8, 0),
                new MercatorZone(1, 102, 1021, -8189474.38, 5700802.8, 0),
                new MercatorZone(1, 102, 1021, -8189474.38, 5700806.36, 0),
                new MercatorZone(1, 102, 1021, -8189474.38, 5700818.85, 0));
        // The simulator walks the user along these points at 20 times walking speed, so positions
        // arrive without any test input.
        start(new CalvitiaCoreDetail.Builder(context).setSimulatorUserPath(walk).setSimulatorWalkSpeedMultiplier(20f).build());
        // A null start: the route begins at the simulated user's position.
        Route route = route(null, new RouteOptions(), "Green Bowl Salads");
        Heard heard = new Heard();
        coreApi.routingManager().startNavigation(route, heard);

        waitFor(() -> heard.arrived != null);
        assertEquals("Green Bowl Salads", heard.arrived.getName());
        assertEquals(Integer.valueOf(102), heard.arrived.getBuildingId());
        // The arrival waypoint carries the destination's entity zone, entity 2102 in building 102.
        assertEquals(2102, heard.arrived.getEntityZones().get(0).getEntityId());
        // Started, then each key point of the route shown in turn as the user passes the one
        // before, and each segment reached in turn, without leaving the route.
        assertEquals(Boolean.TRUE, heard.events.get(0));
        assertEquals(instructions(route), heard.of(RouteNode.class).stream()
                .map(n -> n.getInstruction(context).text).collect(Collectors.toList()));
        assertEquals("Start at", instructions(route).get(0));
        assertTrue(instructions(route).containsAll(Arrays.asList("Enter South Hall", "Arrive at Green Bowl Salads")));
        // Segments are reached in exactly the route's order. No recalculation means the user never
        // left the route.
        assertEquals(route.getSegments(), heard.of(RouteSegment.class));
        assertTrue(heard.of(Route.class).isEmpty());
        // The way left only shrinks, down to the destination; a segment's path is split at the user.
        List<Float> left = heard.progress.stream().map(p -> p.getDistanceTimeToEndOfRoute().getDistanceMeters())
                .collect(Collectors.toList());
        // Each progress report's distance to the end is at most the one before it.
        for (int i = 1; i < left.size(); i++) {
            assertTrue(left.get(i) <= left.get(i - 1));
        }
        // The last report is within 3 m of the destination.
        assertTrue(left.get(left.size() - 1) < 3);
        // A report halfway through the list. The current segment's path splits at the user: the
        // visited part starts at the path's first point, the upcoming part starts where the
        // visited part ends, and it runs to the path's last point.
        RouteUserProgress middle = heard.progress.get(heard.progress.size() / 2);
        List<Mercator> path = middle.getCurrentSegment().getPath();
        List<Mercator> visited = middle.getCurrentSegment().getVisitedPath(middle);
        List<Mercator> upcoming = middle.getCurrentSegment().getUpcomingPath(middle);
        assertEquals(path.get(0), visited.get(0));
        assertEquals(visited.get(visited.size() - 1).toString(), upcoming.get(0).toString());
        assertEquals(path.get(path.size() - 1), upcoming.get(upcoming.size() - 1));

        // Once the walk is over, navigating again: the user turns up on North Hall's first floor,
        // off the route, which is computed again from there. Once navigation stops, positions are
        // no longer followed.
        MercatorZone end = walk.get(walk.size() - 1);
        // Waits for the simulated walk's exact last point, so the simulator no longer moves the
        // user before navigation starts again.
        waitFor(() -> coreApi.locationManager().getLastKnownPosition().getX() == end.getX()
                && coreApi.locationManager().getLastKnownPosition().getY() == end.getY());
        Heard again = new Heard();
        coreApi.routingManager().startNavigation(route, again);
        MercatorZone noodleHouse = places.get("Noodle House").getLocations().get(0);
        ((CalvitiaCoreApi) coreApi).assistedPositioning().setAssistPosSelectedCurrentLocation(AssistPosInputType.kUser, noodleHouse);
        // Both a recalculated route and a progress report must arrive before the new route is
        // checked.
        waitFor(() -> !again.of(Route.class).isEmpty() && !again.progress.isEmpty());
        Route recalculated = again.of(Route.class).get(0);
        assertTrue(recalculated.isStartAtUserLocation());
        assertEquals("Green Bowl Salads", recalculated.getDestinationName());
        // From North Hall's first floor the new route goes down the stairs, out and into South
        // Hall, with no further change of floor.
        assertEquals(Arrays.asList(InstructionType.STAIRS_DOWN, InstructionType.EXIT_BUILDING, InstructionType.ENTER_BUILDING),
                instructionTypes(recalculated));
        coreApi.routingManager().stopNavigation();
        // After stopNavigation the user is moved to Gadget Loft on floor 1022. Once that position
        // is known, the progress count must not have grown.
        int heardBefore = again.progress.size();
        ((CalvitiaCoreApi) coreApi).assistedPositioning().setAssistPosSelectedCurrentLocation(AssistPosInputType.kUser,
                places.get("Gadget Loft").getLocations().get(0));
        waitFor(() -> coreApi.locationManager().getLastKnownPosition().getFloorId() == 1022);
        assertEquals(heardBefore, again.progress.size());
    }

    @Test
    public void routingErrorsAreAnsweredWithTheirType() throws Exception {
        // Without a verified licence routing is not permitted.
        server = startServer();
        hostForegroundService();
        coreApi = CalvitiaCoreApi.newInstance(context);
        initialize(coreApi);
        // Even an empty request gets the permission error, not a routing one.
        assertEquals(CppRouteResponse.SDKErrorType.NO_ROUTING_PERMISSIONS, answer(new RouteRequest.Builder().build()));
        coreApi.onDestroy();
        server.stop();

        start(null);
        // No known position to start from.
        assertEquals(CppRouteResponse.SDKErrorType.UNKNOWN_USER_POSITION_WAYFINDING, answer(null, new RouteOptions(), "Gadget Loft"));
        // A floor the options leave no way to, a place outside the property, no destination at all.
        assertEquals(CppRouteResponse.SDKErrorType.NO_ROUTE_FOUND,
                answer(at("Circuit Corner"), options(false, false, false, false), "Noodle House"));
        // A point at map origin (0, 0) with -1, outside the sample property.
        Waypoint nowhere = new Waypoint("Null Island", new CppWaypoint(new MercatorZone.Builder().setMercator(new Mercator(0, 0)).build(), -1));
        assertEquals(CppRouteResponse.SDKErrorType.NO_ROUTE_FOUND, answer(new RouteRequest.Builder()
                .setStartWaypoint(at("Circuit Corner")).addDestinationWaypoint(nowhere).build()));
        // No destination at all.
        assertEquals(CppRouteResponse.SDKErrorType.NO_ROUTE_FOUND, answer(at("Circuit Corner"), new RouteOptions()));
    }
}
