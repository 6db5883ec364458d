package com.calvitia.positioning.coreObjects;

import com.calvitia.corepositioning.cppObjects.swig.CppBuildingInfo;
import com.calvitia.corepositioning.cppObjects.swig.CppFloorInfo;
import com.calvitia.corepositioning.cppObjects.swig.CppRouteResponse;
import com.calvitia.corepositioning.cppObjects.swig.MapDataManager;
import com.calvitia.corepositioning.cppObjects.swig.Mercator;
import com.calvitia.corepositioning.cppObjects.swig.MercatorVector;
import com.calvitia.corepositioning.cppObjects.swig.RouteSegmentType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** A part of a route that stays on one floor of a building, or outdoors within a property. */
public class RouteSegment {
    private final CppRouteResponse.CppRouteSegment cppSegment;
    private final List<RouteNode> nodes = new ArrayList<>();

    RouteSegment(Route route, CppRouteResponse.CppRouteSegment cppSegment) {
        this.cppSegment = cppSegment;
        for (CppRouteResponse.CppRouteNode node : cppSegment.getNodes()) {
            nodes.add(route.node(node));
        }
    }

    public int getPropertyId() {
        return cppSegment.getPropertyId();
    }

    /** -1 outdoors. */
    public int getBuildingId() {
        return cppSegment.getBuildingId();
    }

    /** -1 outdoors. */
    public int getFloorId() {
        return cppSegment.getFloorId();
    }

    public RouteSegmentType getSegmentType() {
        return cppSegment.getSegmentType();
    }

    /** The floor's number (0 for the ground floor) as text; empty outdoors. */
    public String getFloorNumber() {
        CppBuildingInfo building = MapDataManager.getInstance().getBuildingInfo(getBuildingId());
        CppFloorInfo floor = building != null ? building.getFloorInfoMap().get(getFloorId()) : null;
        return floor != null ? String.valueOf(floor.getFloorNumber()) : "";
    }

    /** The segment's points in travel order. */
    public MercatorVector getPath() {
        return cppSegment.getPath();
    }

    /** The points of the segment the user has already passed, up to the user's place on it. */
    public MercatorVector getVisitedPath(RouteUserProgress progress) {
        return split(progress.getDistance(), true);
    }

    /** The points of the segment still ahead of the user, from the user's place on it. */
    public MercatorVector getUpcomingPath(RouteUserProgress progress) {
        return split(progress.getDistance(), false);
    }

    private MercatorVector split(double walked, boolean visited) {
        MercatorVector path = cppSegment.getPath();
        List<Double> distances = cppSegment.getPathDistances();
        MercatorVector part = new MercatorVector();
        for (int i = 0; i < path.size(); i++) {
            if (visited ? distances.get(i) <= walked : distances.get(i) >= walked) {
                part.add(path.get(i));
            }
            if (i + 1 < path.size() && distances.get(i) < walked && walked < distances.get(i + 1)) {
                double f = (walked - distances.get(i)) / (distances.get(i + 1) - distances.get(i));
                Mercator a = path.get(i);
                Mercator b = path.get(i + 1);
                part.add(new Mercator(a.getX() + f * (b.getX() - a.getX()), a.getY() + f * (b.getY() - a.getY()), a.getZ()));
            }
        }
        return part;
    }

    public List<RouteNode> getRouteNodes() {
        return nodes;
    }

    /**
     * The segment's key points by node id, each with the walk that leads to it from the key point
     * before it; the segment's walk is their sum.
     */
    public Map<Integer, DistanceTime> getKeyPointDistanceTimes() {
        Map<Integer, DistanceTime> keyPoints = new LinkedHashMap<>();
        for (RouteNode node : nodes) {
            if (node.isKeyPoint()) {
                keyPoints.put(node.getNodeId(), DistanceTime.ofMetres(node.cppNode.getStepDistance()));
            }
        }
        return keyPoints;
    }

    /** Null for a node that is no key point of the segment. */
    public DistanceTime getDistanceTimeByKeyPointNodeId(int nodeId) {
        return getKeyPointDistanceTimes().get(nodeId);
    }
}
