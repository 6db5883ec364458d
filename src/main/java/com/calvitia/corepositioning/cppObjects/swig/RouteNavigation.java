package com.calvitia.corepositioning.cppObjects.swig;

import java.util.ArrayList;
import java.util.List;

/** Follows the user along a route as positions come in. */
final class RouteNavigation {
    static final double OFF_ROUTE_METRES = 10;
    static final double ARRIVAL_METRES = 3;

    private final CppRoutingManager.NavigationListener listener;
    private CppRouteResponse.CppRoute route;
    private List<CppRouteResponse.CppRouteNode> keyPoints;
    private double walked;
    private int segment;
    private CppRouteResponse.CppRouteNode shown;

    RouteNavigation(CppRouteResponse.CppRoute route, CppRoutingManager.NavigationListener listener) {
        this.listener = listener;
        follow(route);
    }

    private void follow(CppRouteResponse.CppRoute route) {
        this.route = route;
        keyPoints = route.getKeyPoints();
        walked = 0;
        segment = -1;
        shown = null;
    }

    /** Shows the first instruction, the route's start. */
    void begin() {
        showInstruction();
    }

    /**
     * Takes a position in; false once the navigation is over. The distance walked along the route
     * only grows. A position off the route is routed again to the stops not yet passed; with no
     * route from there, navigation ends. The destination is reached within
     * {@value #ARRIVAL_METRES} m of the route's end.
     */
    boolean onPosition(Position position) {
        double[] match = match(position);
        if (match == null) {
            CppRouteResponse response = recalculate(position);
            if (!response.isSuccessful()) {
                listener.onStatus(false, route);
                return false;
            }
            follow(response.getRoutes().get(0));
            listener.onRecalculation(route);
            match = match(position);
            if (match == null) {
                listener.onStatus(false, route);
                return false;
            }
        }
        walked = Math.max(walked, match[1]);
        if ((int) match[0] > segment) {
            segment = (int) match[0];
            listener.onSegmentReached(segment);
        }
        showInstruction();
        listener.onProgress(segment, walked, shown);
        if (route.getDistance() - walked <= ARRIVAL_METRES) {
            listener.onDestinationReached();
            return false;
        }
        return true;
    }

    /**
     * Shows the first key point not yet passed: one at the user's place is not passed yet, so an
     * instruction to change floor or building stays until the user is on the next segment.
     */
    private void showInstruction() {
        int index = 0;
        while (index < keyPoints.size() - 1 && keyPoints.get(index).getDistance() < walked) {
            index++;
        }
        if (keyPoints.get(index) != shown) {
            shown = keyPoints.get(index);
            listener.onInstruction(shown, index + 1 < keyPoints.size() ? keyPoints.get(index + 1) : null);
        }
    }

    /**
     * The segment index and the metres along the route where the position is placed: the nearest
     * point of the path on the position's floor (outdoors: of the outdoor segments) not wholly
     * behind the user. Null off the route: farther than {@value #OFF_ROUTE_METRES} m, or on a floor
     * the route doesn't take.
     */
    private double[] match(Position position) {
        double[] best = null;
        double bestMetres = OFF_ROUTE_METRES;
        List<CppRouteResponse.CppRouteSegment> segments = route.getSegments();
        for (int s = 0; s < segments.size(); s++) {
            CppRouteResponse.CppRouteSegment candidate = segments.get(s);
            boolean sameZone = position.getBuildingId() < 0 ? candidate.getBuildingId() < 0
                    : candidate.getBuildingId() == position.getBuildingId() && candidate.getFloorId() == position.getFloorId();
            if (candidate.getPropertyId() != position.getPropertyId() || !sameZone) {
                continue;
            }
            MercatorVector path = candidate.getPath();
            List<Double> distances = candidate.getPathDistances();
            for (int i = 0; i < path.size(); i++) {
                int j = Math.min(i + 1, path.size() - 1);
                if (distances.get(j) < walked || (i == j && i > 0)) {
                    continue;
                }
                Mercator a = path.get(i);
                Mercator b = path.get(j);
                double t = project(a, b, position);
                double metres = Geo.distance(position, new Mercator(a.getX() + t * (b.getX() - a.getX()), a.getY() + t * (b.getY() - a.getY())));
                double along = t >= 1 ? distances.get(j) : distances.get(i) + t * (distances.get(j) - distances.get(i));
                if (metres < bestMetres - 0.01 || (best != null && metres <= bestMetres + 0.01 && along < best[1])) {
                    best = new double[]{s, along};
                    bestMetres = Math.min(metres, bestMetres);
                }
            }
        }
        return best;
    }

    private static double project(Mercator a, Mercator b, IPoint p) {
        double dx = b.getX() - a.getX();
        double dy = b.getY() - a.getY();
        double length = dx * dx + dy * dy;
        return length == 0 ? 0 : Math.max(0, Math.min(1, ((p.getX() - a.getX()) * dx + (p.getY() - a.getY()) * dy) / length));
    }

    /** The route from the position to the stops not yet passed, in the same order. */
    private CppRouteResponse recalculate(Position position) {
        List<MercatorZone> stops = new ArrayList<>();
        List<Integer> indices = new ArrayList<>();
        for (int k = 0; k < route.stops.size(); k++) {
            if (route.stopDistances.get(k) > walked) {
                stops.add(route.stops.get(k));
                indices.add(route.getStopOrder().get(k));
            }
        }
        return RoutePlanner.plan(position, true, stops, indices, route.allowed, false);
    }
}
