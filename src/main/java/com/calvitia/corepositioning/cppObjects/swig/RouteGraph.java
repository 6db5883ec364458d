package com.calvitia.corepositioning.cppObjects.swig;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

/** The walkable graph of a property: its buildings' routing graphs, joined through their entrances by its outdoor graph. */
final class RouteGraph {
    enum LinkType {
        WALK, ELEVATOR, STAIRS, ESCALATOR
    }

    /** A node of the graph; points joined to the graph get negative ids. */
    static final class Node {
        final int id;
        final int buildingId;
        final int floorId;
        final double x;
        final double y;
        final double z;
        final boolean entrance;
        final List<Link> out = new ArrayList<>();

        Node(int id, int buildingId, int floorId, double x, double y, double z, boolean entrance) {
            this.id = id;
            this.buildingId = buildingId;
            this.floorId = floorId;
            this.x = x;
            this.y = y;
            this.z = z;
            this.entrance = entrance;
        }

        boolean sameZone(Node other) {
            return buildingId == other.buildingId && floorId == other.floorId;
        }
    }

    /** A way from one node to another; links that run both ways stand once in each direction. */
    static final class Link {
        final Node from;
        final Node to;
        final LinkType type;
        /** The link's weight: the ground distance of its ends and the height between their floors. */
        final double metres;
        /** Joins a point to the graph: other points never join the graph through it. */
        final boolean spur;

        Link(Node from, Node to, LinkType type, boolean spur) {
            this.from = from;
            this.to = to;
            this.type = type;
            this.spur = spur;
            this.metres = Math.hypot(Geo.distance(new Mercator(from.x, from.y), new Mercator(to.x, to.y)), to.z - from.z);
        }
    }

    /** A shortest path: its nodes, and for each node the link that leads to it (null for the first). */
    static final class Path {
        final List<Node> nodes = new ArrayList<>();
        final List<Link> links = new ArrayList<>();
        double metres;
    }

    final int propertyId;
    private final Map<Integer, Node> nodes = new HashMap<>();
    private int nextPointId = -1;

    private RouteGraph(int propertyId) {
        this.propertyId = propertyId;
    }

    /**
     * The graph of the property's map data (downloaded if it is not on the device yet); null when
     * the property's map data can't be had. Buildings whose map data can't be had are left out.
     */
    static RouteGraph load(int propertyId) {
        MapDataManager mapData = MapDataManager.getInstance();
        CppPropertyInfo info = mapData.getPropertyInfo(propertyId);
        CppPropertyData property = info != null ? mapData.getOrDownloadPropertyData(propertyId) : null;
        if (property == null) {
            return null;
        }
        RouteGraph graph = new RouteGraph(propertyId);
        List<MapDataDocuments.Link> links = new ArrayList<>();
        for (CppBuildingInfo buildingInfo : info.getBuildingInfoMap().values()) {
            CppBuildingData building = mapData.getOrDownloadBuildingDataUi(buildingInfo.getBuildingId());
            if (building == null) {
                continue;
            }
            for (MapDataDocuments.Node node : building.getRoutingGraph().nodes) {
                CppFloorInfo floor = buildingInfo.getFloorInfoMap().get(node.floorId);
                graph.nodes.put(node.nodeId, new Node(node.nodeId, buildingInfo.getBuildingId(), node.floorId,
                        node.x, node.y, floor != null ? floor.getZ() : 0, node.entrance));
            }
            links.addAll(building.getRoutingGraph().links);
        }
        for (MapDataDocuments.Node node : property.getOutdoorGraph().nodes) {
            graph.nodes.put(node.nodeId, new Node(node.nodeId, -1, -1, node.x, node.y, 0, node.entrance));
        }
        links.addAll(property.getOutdoorGraph().links);
        for (MapDataDocuments.Link link : links) {
            Node from = graph.nodes.get(link.from);
            Node to = graph.nodes.get(link.to);
            if (from == null || to == null) {
                continue;
            }
            LinkType type = LinkType.valueOf(link.type);
            from.out.add(new Link(from, to, type, false));
            if (type != LinkType.ESCALATOR) {
                to.out.add(new Link(to, from, type, false));
            }
        }
        return graph;
    }

    /**
     * Joins a point of the property to the graph and returns its node. A point on a floor (or
     * outdoors, building -1) joins the nearest walking link of its floor (outdoors: any walking
     * link with an outdoor end) at its nearest point; a point of a building whose floor has no
     * walking link (a building as a whole) is its nearest entrance. Null when neither exists.
     */
    Node join(int buildingId, int floorId, double x, double y) {
        Link nearest = null;
        double nearestMetres = Double.MAX_VALUE;
        double nearestT = 0;
        for (Node node : nodes.values()) {
            for (Link link : node.out) {
                if (link.type != LinkType.WALK || link.spur || !onFloor(link, buildingId, floorId)) {
                    continue;
                }
                double t = project(link, x, y);
                double metres = Geo.distance(new Mercator(x, y), new Mercator(link.from.x + t * (link.to.x - link.from.x),
                        link.from.y + t * (link.to.y - link.from.y)));
                if (metres < nearestMetres) {
                    nearest = link;
                    nearestMetres = metres;
                    nearestT = t;
                }
            }
        }
        if (nearest == null) {
            return buildingId >= 0 ? nearestEntrance(buildingId, x, y) : null;
        }
        Node onLink = nearestT <= 0 ? nearest.from : nearestT >= 1 ? nearest.to : split(nearest, nearestT);
        if (nearestMetres < 0.01) {
            return onLink;
        }
        Node point = add(new Node(nextPointId--, buildingId, floorId, x, y, onLink.z, false));
        point.out.add(new Link(point, onLink, LinkType.WALK, true));
        onLink.out.add(new Link(onLink, point, LinkType.WALK, true));
        return point;
    }

    private static boolean onFloor(Link link, int buildingId, int floorId) {
        if (buildingId < 0) {
            return link.from.buildingId < 0 || link.to.buildingId < 0;
        }
        return link.from.buildingId == buildingId && link.from.floorId == floorId
                && link.to.buildingId == buildingId && link.to.floorId == floorId;
    }

    /** Where along the link (0 at its start, 1 at its end) the point is nearest. */
    private static double project(Link link, double x, double y) {
        double dx = link.to.x - link.from.x;
        double dy = link.to.y - link.from.y;
        double length = dx * dx + dy * dy;
        return length == 0 ? 0 : Math.max(0, Math.min(1, ((x - link.from.x) * dx + (y - link.from.y) * dy) / length));
    }

    /** Replaces a walking link (both of its directions) by two through a new node at t along it. */
    private Node split(Link link, double t) {
        Node a = link.from;
        Node b = link.to;
        Node zone = a.buildingId < 0 ? a : b;
        Node middle = add(new Node(nextPointId--, zone.buildingId, zone.floorId,
                a.x + t * (b.x - a.x), a.y + t * (b.y - a.y), a.z + t * (b.z - a.z), false));
        a.out.removeIf(l -> l.to == b && l.type == LinkType.WALK);
        b.out.removeIf(l -> l.to == a && l.type == LinkType.WALK);
        a.out.add(new Link(a, middle, LinkType.WALK, false));
        middle.out.add(new Link(middle, a, LinkType.WALK, false));
        b.out.add(new Link(b, middle, LinkType.WALK, false));
        middle.out.add(new Link(middle, b, LinkType.WALK, false));
        return middle;
    }

    private Node nearestEntrance(int buildingId, double x, double y) {
        Node nearest = null;
        double nearestMetres = Double.MAX_VALUE;
        for (Node node : nodes.values()) {
            if (node.entrance && node.buildingId == buildingId) {
                double metres = Geo.distance(new Mercator(x, y), new Mercator(node.x, node.y));
                if (metres < nearestMetres) {
                    nearest = node;
                    nearestMetres = metres;
                }
            }
        }
        return nearest;
    }

    private Node add(Node node) {
        nodes.put(node.id, node);
        return node;
    }

    /**
     * Dijkstra from the source over the links of the allowed types: the shortest path to each
     * target, null for a target it can't reach.
     */
    static List<Path> shortestPaths(Node source, List<Node> targets, Set<LinkType> allowed) {
        Map<Node, Double> metres = new HashMap<>();
        Map<Node, Link> via = new HashMap<>();
        PriorityQueue<Object[]> queue = new PriorityQueue<>((a, b) -> Double.compare((double) a[0], (double) b[0]));
        metres.put(source, 0.0);
        queue.add(new Object[]{0.0, source});
        while (!queue.isEmpty()) {
            Object[] head = queue.poll();
            Node node = (Node) head[1];
            if ((double) head[0] > metres.get(node)) {
                continue;
            }
            for (Link link : node.out) {
                if (!allowed.contains(link.type)) {
                    continue;
                }
                double next = metres.get(node) + link.metres;
                if (next < metres.getOrDefault(link.to, Double.MAX_VALUE)) {
                    metres.put(link.to, next);
                    via.put(link.to, link);
                    queue.add(new Object[]{next, link.to});
                }
            }
        }
        List<Path> paths = new ArrayList<>();
        for (Node target : targets) {
            if (!metres.containsKey(target)) {
                paths.add(null);
                continue;
            }
            Path path = new Path();
            path.metres = metres.get(target);
            for (Node node = target; node != null; ) {
                Link link = via.get(node);
                path.nodes.add(0, node);
                path.links.add(0, link);
                node = link != null ? link.from : null;
            }
            paths.add(path);
        }
        return paths;
    }

    /** The link types a route may use. */
    static Set<LinkType> allowed(boolean elevators, boolean escalators, boolean stairs) {
        Set<LinkType> allowed = EnumSet.of(LinkType.WALK);
        if (elevators) allowed.add(LinkType.ELEVATOR);
        if (escalators) allowed.add(LinkType.ESCALATOR);
        if (stairs) allowed.add(LinkType.STAIRS);
        return allowed;
    }
}
