/*
 * Plans a route within one property. It loads the property's RouteGraph, joins the start and every
 * stop to it, and runs Dijkstra from each joined node to all of them, so any leg can be looked up
 * as paths.get(from).get(to), with 0 for the start and 1..n for the stops in their given order.
 * The visiting order is kept as given, or is chosen by trying every permutation or by taking the
 * nearest stop next. The legs are then strung into route nodes carrying cumulative distances, stop
 * marks and floor-change instructions, and cut into one segment per zone.
 */
package com.calvitia.corepositioning.cppObjects.swig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/** Plans a route over a property's graph: its legs, stop order, segments and key points. */
final class RoutePlanner {
    /**
     * Permutations grow factorially: 8 stops already give 40320 orders, each summed over 8 legs.
     * Above this count the greedy nearestFirst is used instead.
     */
    static final int EXACT_ORDER_STOPS = 8;

    private RoutePlanner() {
    }

    /**
     * The route from the start through the stops (zones with a known property): the shortest path
     * (Dijkstra) to each stop in turn, the stops in the order given or, when asked, in the order
     * that walks the fewest metres (every order tried for up to {@value #EXACT_ORDER_STOPS} stops,
     * else the nearest stop next). A start that can't be placed on the graph is an unknown user
     * position when the start is the user's.
     */
    static CppRouteResponse plan(MercatorZone start, boolean startAtUser, List<MercatorZone> stops,
                                 List<Integer> stopIndices, Set<RouteGraph.LinkType> allowed, boolean optimizeOrder) {
        // Only the error for a start that can't be placed depends on whose position the start is;
        // every other failure is NO_ROUTE_FOUND.
        CppRouteResponse.SDKErrorType badStart = startAtUser
                ? CppRouteResponse.SDKErrorType.UNKNOWN_USER_POSITION_WAYFINDING : CppRouteResponse.SDKErrorType.NO_ROUTE_FOUND;
        RouteGraph graph = start.getPropertyId() >= 0 ? RouteGraph.load(start.getPropertyId()) : null;
        RouteGraph.Node source = graph != null ? graph.join(start.getBuildingId(), start.getFloorId(), start.getX(), start.getY()) : null;
        if (source == null) {
            return CppRouteResponse.failure(badStart);
        }
        List<RouteGraph.Node> all = new ArrayList<>();
        all.add(source);
        for (MercatorZone stop : stops) {
            // A graph covers a single property, so a stop in any other property can't be joined
            // and fails the whole plan.
            RouteGraph.Node node = stop.getPropertyId() == graph.propertyId
                    ? graph.join(stop.getBuildingId(), stop.getFloorId(), stop.getX(), stop.getY()) : null;
            if (node == null) {
                return CppRouteResponse.failure(CppRouteResponse.SDKErrorType.NO_ROUTE_FOUND);
            }
            all.add(node);
        }
        // This runs after joining, so a start that can't be placed is reported before an empty
        // stop list is.
        if (stops.isEmpty()) {
            return CppRouteResponse.failure(CppRouteResponse.SDKErrorType.NO_ROUTE_FOUND);
        }
        // paths.get(i) holds the shortest paths from all.get(i) to every node of all, n+1 Dijkstra
        // runs for n stops. The diagonal entries are zero-metre paths of a single node.
        List<List<RouteGraph.Path>> paths = new ArrayList<>();
        for (RouteGraph.Node from : all) {
            paths.add(RouteGraph.shortestPaths(from, all, allowed));
        }
        // These are indices into all and into paths, so 1-based; index 0 is the start.
        List<Integer> order = new ArrayList<>();
        for (int i = 1; i <= stops.size(); i++) {
            order.add(i);
        }
        if (optimizeOrder) {
            order = stops.size() <= EXACT_ORDER_STOPS ? bestOrder(paths, order) : nearestFirst(paths, order);
        }
        // Optimising doesn't guarantee reachable legs: if some stop can't be reached from any
        // node, every order is infinite and the planner keeps one, so each leg is checked here.
        int previous = 0;
        for (int stop : order) {
            if (paths.get(previous).get(stop) == null) {
                return CppRouteResponse.failure(CppRouteResponse.SDKErrorType.NO_ROUTE_FOUND);
            }
            previous = stop;
        }
        return new CppRouteResponse(null, Collections.singletonList(assemble(graph.propertyId, paths, order,
                stops, stopIndices, allowed)));
    }

    /** Metres walked visiting the stops in this order; infinite when a leg can't be walked. */
    private static double metres(List<List<RouteGraph.Path>> paths, List<Integer> order) {
        // For example, legs of 40, 25 and 10 m sum to 75; a single unreachable leg makes the whole
        // order infinite.
        double metres = 0;
        int previous = 0;
        for (int stop : order) {
            RouteGraph.Path path = paths.get(previous).get(stop);
            if (path == null) {
                return Double.POSITIVE_INFINITY;
            }
            metres += path.metres;
            previous = stop;
        }
        return metres;
    }

    /**
     * best starts as the given order and is replaced only on a strictly shorter order, so ties
     * keep the earliest order found and the given order survives when all orders are infinite.
     */
    private static List<Integer> bestOrder(List<List<RouteGraph.Path>> paths, List<Integer> stops) {
        List<Integer> best = new ArrayList<>(stops);
        permute(paths, new ArrayList<>(stops), 0, best);
        return best;
    }

    /**
     * Builds each permutation in place: it fixes position from in turn to every remaining stop,
     * recurses, then swaps back so the next choice starts from the same list. Three stops give
     * 3·2·1 = 6 complete orders.
     */
    private static void permute(List<List<RouteGraph.Path>> paths, List<Integer> order, int from, List<Integer> best) {
        if (from == order.size()) {
            if (metres(paths, order) < metres(paths, best)) {
                best.clear();
                best.addAll(order);
            }
            return;
        }
        for (int i = from; i < order.size(); i++) {
            Collections.swap(order, from, i);
            permute(paths, order, from + 1, best);
            Collections.swap(order, from, i);
        }
    }

    /**
     * Greedy: from the start, take the stop with the shortest leg from the current place, then
     * repeat from there. Ties and all-infinite choices go to the earliest stop left.
     */
    private static List<Integer> nearestFirst(List<List<RouteGraph.Path>> paths, List<Integer> stops) {
        List<Integer> left = new ArrayList<>(stops);
        List<Integer> order = new ArrayList<>();
        int previous = 0;
        while (!left.isEmpty()) {
            int nearest = left.get(0);
            for (int stop : left) {
                if (metres(paths, previous, stop) < metres(paths, previous, nearest)) {
                    nearest = stop;
                }
            }
            order.add(nearest);
            // Integer.valueOf makes this remove by value, not by index.
            left.remove(Integer.valueOf(nearest));
            previous = nearest;
        }
        return order;
    }

    private static double metres(List<List<RouteGraph.Path>> paths, int from, int to) {
        RouteGraph.Path path = paths.get(from).get(to);
        return path != null ? path.metres : Double.POSITIVE_INFINITY;
    }

    /**
     * Cuts the legs' nodes into a segment per floor and outdoors (a walking link belongs to the
     * segment it leads into) and marks the key points: the start, the stops and the instructions.
     */
    private static CppRouteResponse.CppRoute assemble(int propertyId, List<List<RouteGraph.Path>> paths,
                                                      List<Integer> order, List<MercatorZone> stops, List<Integer> stopIndices,
                                                      Set<RouteGraph.LinkType> allowed) {
        // Consecutive legs share their meeting node, so every leg after the first skips its first
        // node. via.get(i) is the link into sequence.get(i), null for the very first node.
        List<RouteGraph.Node> sequence = new ArrayList<>();
        List<RouteGraph.Link> via = new ArrayList<>();
        List<Integer> stopAt = new ArrayList<>();
        int previous = 0;
        for (int stop : order) {
            RouteGraph.Path path = paths.get(previous).get(stop);
            for (int i = sequence.isEmpty() ? 0 : 1; i < path.nodes.size(); i++) {
                sequence.add(path.nodes.get(i));
                via.add(path.links.get(i));
            }
            // The index of the node where this stop is reached. A stop on the same node as the one
            // before adds no nodes and repeats that index.
            stopAt.add(sequence.size() - 1);
            previous = stop;
        }

        List<CppRouteResponse.CppRouteNode> nodes = new ArrayList<>();
        double distance = 0;
        for (int i = 0; i < sequence.size(); i++) {
            RouteGraph.Node node = sequence.get(i);
            // Distances accumulate along the whole route: links of 4 m and 3 m give nodes at 0, 4
            // and 7.
            distance += via.get(i) != null ? via.get(i).metres : 0;
            nodes.add(new CppRouteResponse.CppRouteNode(node.id, propertyId, node.buildingId, node.floorId,
                    new Mercator(node.x, node.y, node.z), distance));
        }
        nodes.get(0).start = true;
        List<Integer> stopOrder = new ArrayList<>();
        List<MercatorZone> orderedStops = new ArrayList<>();
        List<Double> stopDistances = new ArrayList<>();
        for (int k = 0; k < order.size(); k++) {
            // order holds 1-based indices, while stops and stopIndices are 0-based.
            int stop = order.get(k) - 1;
            nodes.get(stopAt.get(k)).destinationIndex = stopIndices.get(stop);
            stopOrder.add(stopIndices.get(stop));
            orderedStops.add(stops.get(stop));
            stopDistances.add(nodes.get(stopAt.get(k)).getDistance());
        }
        for (int i = 1; i < sequence.size(); i++) {
            RouteGraph.Node from = sequence.get(i - 1);
            RouteGraph.Node to = sequence.get(i);
            CppRouteResponse.CppRouteNode node = nodes.get(i - 1);
            // The instruction goes on the last node before the zone change, node i-1, and is
            // dropped when that node already counts as a key point.
            InstructionType type = from.sameZone(to) ? null : instruction(via.get(i), from, to);
            if (type != null && !node.isKeyPoint()) {
                node.instructionType = type;
                node.targetBuildingId = to.buildingId;
                node.targetFloorId = to.floorId;
            }
        }
        // stepDistance is the distance since the previous key point: key points at 0, 12 and 30 m
        // get steps of 0, 12 and 18.
        double keyPointDistance = 0;
        for (CppRouteResponse.CppRouteNode node : nodes) {
            if (node.isKeyPoint()) {
                node.stepDistance = node.getDistance() - keyPointDistance;
                keyPointDistance = node.getDistance();
            }
        }

        List<CppRouteResponse.CppRouteSegment> segments = new ArrayList<>();
        CppRouteResponse.CppRouteSegment segment = null;
        for (int i = 0; i < sequence.size(); i++) {
            RouteGraph.Node node = sequence.get(i);
            // segment is null only at i = 0, which keeps sequence.get(i - 1) from running at index
            // -1.
            if (segment == null || !node.sameZone(sequence.get(i - 1))) {
                segment = new CppRouteResponse.CppRouteSegment(propertyId, node.buildingId, node.floorId);
                segments.add(segment);
                // After a walking link, the new segment begins at the previous node's point so the
                // drawn path meets the one before it. After an elevator, stairs or escalator, the
                // segment begins at its own first node.
                if (segment.getPath().isEmpty() && i > 0 && via.get(i).type == RouteGraph.LinkType.WALK) {
                    segment.addPoint(nodes.get(i - 1).getPoint(), nodes.get(i - 1).getDistance());
                }
            }
            segment.addNode(nodes.get(i));
        }
        return new CppRouteResponse.CppRoute(nodes, segments, stopOrder, orderedStops, stopDistances, allowed);
    }

    /**
     * What the link between two zones asks the user to take, told at the last node before the
     * change: elevator, stairs or escalator, up or down by the floors' heights; else the building
     * is left for outdoors or another is entered.
     */
    private static InstructionType instruction(RouteGraph.Link link, RouteGraph.Node from, RouteGraph.Node to) {
        // Equal heights count as up.
        boolean up = to.z >= from.z;
        switch (link.type) {
            case ELEVATOR:
                return up ? InstructionType.ELEVATOR_UP : InstructionType.ELEVATOR_DOWN;
            case STAIRS:
                return up ? InstructionType.STAIRS_UP : InstructionType.STAIRS_DOWN;
            case ESCALATOR:
                return up ? InstructionType.ESCALATOR_UP : InstructionType.ESCALATOR_DOWN;
            default:
                // This branch is reached only by walking links: reaching outdoors is an exit,
                // reaching a different building is an entry, and a walk between floors of the same
                // building gives no instruction.
                if (to.buildingId < 0) {
                    return InstructionType.EXIT_BUILDING;
                }
                return from.buildingId != to.buildingId ? InstructionType.ENTER_BUILDING : null;
        }
    }
}
