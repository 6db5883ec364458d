package com.calvitia.corepositioning.cppObjects.swig;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/** The core's answer to a route request: the routes found, or why there is none. */
public class CppRouteResponse {
    public enum SDKErrorType {
        UNKNOWN_USER_POSITION_WAYFINDING,
        ALERT_BLOCKING_ROUTE,
        NO_ROUTING_PERMISSIONS,
        /** A destination can't be reached from the start with the links the options allow. */
        NO_ROUTE_FOUND;

        public final int swigValue() {
            return ordinal();
        }
    }

    private final SDKErrorType error;
    private final List<CppRoute> routes;
    private List<String> alertIds = Collections.emptyList();

    CppRouteResponse(SDKErrorType error, List<CppRoute> routes) {
        this.error = error;
        this.routes = routes;
    }

    static CppRouteResponse failure(SDKErrorType error) {
        return new CppRouteResponse(error, Collections.emptyList());
    }

    /** ALERT_BLOCKING_ROUTE: the route found crosses the zones of these alerts (their keys). */
    static CppRouteResponse blockedBy(List<String> alertIds) {
        CppRouteResponse response = failure(SDKErrorType.ALERT_BLOCKING_ROUTE);
        response.alertIds = alertIds;
        return response;
    }

    /** The alerts that block the route; empty for any other answer. */
    public List<String> getAlertIds() {
        return alertIds;
    }

    public boolean isSuccessful() {
        return error == null;
    }

    /** Null for a successful response. */
    public SDKErrorType getError() {
        return error;
    }

    public List<CppRoute> getRoutes() {
        return routes;
    }

    /** A route from its start through its stops, cut into segments by building and floor. */
    public static class CppRoute {
        private final List<CppRouteNode> nodes;
        private final List<CppRouteSegment> segments;
        private final List<Integer> stopOrder;
        /** What a route computed again from the user's position needs. */
        final List<MercatorZone> stops;
        final List<Double> stopDistances;
        final Set<RouteGraph.LinkType> allowed;

        CppRoute(List<CppRouteNode> nodes, List<CppRouteSegment> segments,
                 List<Integer> stopOrder, List<MercatorZone> stops, List<Double> stopDistances, Set<RouteGraph.LinkType> allowed) {
            this.nodes = nodes;
            this.segments = segments;
            this.stopOrder = stopOrder;
            this.stops = stops;
            this.stopDistances = stopDistances;
            this.allowed = allowed;
        }

        /** All nodes in travel order. */
        public List<CppRouteNode> getNodes() {
            return nodes;
        }

        public List<CppRouteSegment> getSegments() {
            return segments;
        }

        /** The destinations' indices in the request, in the order the route visits them. */
        public List<Integer> getStopOrder() {
            return stopOrder;
        }

        /** Metres from the start to the last stop. */
        public double getDistance() {
            return nodes.get(nodes.size() - 1).getDistance();
        }

        /** The key points (start, instructions and stops) in travel order. */
        public List<CppRouteNode> getKeyPoints() {
            List<CppRouteNode> keyPoints = new ArrayList<>();
            for (CppRouteNode node : nodes) {
                if (node.isKeyPoint()) {
                    keyPoints.add(node);
                }
            }
            return keyPoints;
        }
    }

    /** The part of a route on one floor of a building, or outdoors within the property. */
    public static class CppRouteSegment {
        private final int propertyId;
        private final int buildingId;
        private final int floorId;
        private final MercatorVector path = new MercatorVector();
        private final List<Double> pathDistances = new ArrayList<>();
        private final List<CppRouteNode> nodes = new ArrayList<>();

        CppRouteSegment(int propertyId, int buildingId, int floorId) {
            this.propertyId = propertyId;
            this.buildingId = buildingId;
            this.floorId = floorId;
        }

        void addPoint(Mercator point, double distance) {
            path.add(point);
            pathDistances.add(distance);
        }

        void addNode(CppRouteNode node) {
            nodes.add(node);
            addPoint(node.getPoint(), node.getDistance());
        }

        public int getPropertyId() {
            return propertyId;
        }

        /** -1 outdoors. */
        public int getBuildingId() {
            return buildingId;
        }

        /** -1 outdoors. */
        public int getFloorId() {
            return floorId;
        }

        public RouteSegmentType getSegmentType() {
            return buildingId < 0 ? RouteSegmentType.ROUTE_WITHIN_PROPERTY : RouteSegmentType.ROUTE_WITHIN_BUILDING;
        }

        /**
         * The points to draw in travel order: the segment's nodes, after the point it is walked in
         * from when a walking link leads into it from another segment.
         */
        public MercatorVector getPath() {
            return path;
        }

        /** For each point of the path, the metres along the route from its start. */
        public List<Double> getPathDistances() {
            return pathDistances;
        }

        public List<CppRouteNode> getNodes() {
            return nodes;
        }
    }

    /** A node of a route: a node of the routing graph, or a point joined to it (negative id). */
    public static class CppRouteNode {
        private final int nodeId;
        private final int propertyId;
        private final int buildingId;
        private final Mercator point;
        private final double distance;
        boolean start;
        int destinationIndex = -1;
        InstructionType instructionType;
        int targetBuildingId;
        int targetFloorId;
        double stepDistance;

        CppRouteNode(int nodeId, int propertyId, int buildingId, int floorId, Mercator point, double distance) {
            this.nodeId = nodeId;
            this.propertyId = propertyId;
            this.buildingId = buildingId;
            this.point = point;
            this.distance = distance;
            this.targetBuildingId = buildingId;
            this.targetFloorId = floorId;
        }

        public int getNodeId() {
            return nodeId;
        }

        public int getPropertyId() {
            return propertyId;
        }

        public int getBuildingId() {
            return buildingId;
        }

        public Mercator getPoint() {
            return point;
        }

        /** Metres along the route from its start. */
        public double getDistance() {
            return distance;
        }

        public boolean isStart() {
            return start;
        }

        /** The request's index of the destination this node is, else -1. */
        public int getDestinationIndex() {
            return destinationIndex;
        }

        /** What to take here to change floor or building; null for other nodes. */
        public InstructionType getInstructionType() {
            return instructionType;
        }

        /** The building an instruction leads into (the node's own for other nodes). */
        public int getTargetBuildingId() {
            return targetBuildingId;
        }

        /** The floor an instruction leads to (the node's own for other nodes). */
        public int getTargetFloorId() {
            return targetFloorId;
        }

        /** The start, a stop or an instruction. */
        public boolean isKeyPoint() {
            return start || destinationIndex >= 0 || instructionType != null;
        }

        /** For a key point, the metres from the key point before it (0 for the start). */
        public double getStepDistance() {
            return stepDistance;
        }
    }
}
