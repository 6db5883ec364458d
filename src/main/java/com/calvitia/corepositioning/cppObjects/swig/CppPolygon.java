package com.calvitia.corepositioning.cppObjects.swig;

/** A closed polygon of the map data. */
class CppPolygon implements IMercatorPolygon {
    private final MercatorVector boundary;

    CppPolygon(MercatorVector boundary) {
        this.boundary = boundary;
    }

    @Override
    public MercatorVector getBoundary() {
        return boundary;
    }

    @Override
    public boolean isPointInPolygon(MercatorZone point) {
        return contains(boundary, point.getX(), point.getY());
    }

    /** Even-odd rule; points on an edge may fall either way. */
    static boolean contains(MercatorVector polygon, double x, double y) {
        boolean inside = false;
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            Mercator a = polygon.get(i);
            Mercator b = polygon.get(j);
            if ((a.getY() > y) != (b.getY() > y)
                    && x < (b.getX() - a.getX()) * (y - a.getY()) / (b.getY() - a.getY()) + a.getX()) {
                inside = !inside;
            }
        }
        return inside;
    }

    /** Whether the path has a point in the polygon or a step across one of its edges. */
    static boolean crosses(MercatorVector polygon, MercatorVector path) {
        for (int k = 0; k < path.size(); k++) {
            Mercator p = path.get(k);
            if (contains(polygon, p.getX(), p.getY())) {
                return true;
            }
            for (int i = 0, j = polygon.size() - 1; k > 0 && i < polygon.size(); j = i++) {
                if (intersect(path.get(k - 1), p, polygon.get(j), polygon.get(i))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether the segments ab and cd cross. */
    private static boolean intersect(Mercator a, Mercator b, Mercator c, Mercator d) {
        return side(a, b, c) * side(a, b, d) < 0 && side(c, d, a) * side(c, d, b) < 0;
    }

    private static double side(Mercator a, Mercator b, Mercator p) {
        return Math.signum((b.getX() - a.getX()) * (p.getY() - a.getY()) - (b.getY() - a.getY()) * (p.getX() - a.getX()));
    }

    /** 0 inside the polygon, else the distance to its nearest edge, in map units. */
    static double distance(MercatorVector polygon, double x, double y) {
        if (contains(polygon, x, y)) {
            return 0;
        }
        double best = Double.MAX_VALUE;
        for (int i = 0, j = polygon.size() - 1; i < polygon.size(); j = i++) {
            Mercator a = polygon.get(j);
            Mercator b = polygon.get(i);
            double dx = b.getX() - a.getX();
            double dy = b.getY() - a.getY();
            double lengthSquared = dx * dx + dy * dy;
            double t = lengthSquared == 0 ? 0 : Math.max(0, Math.min(1, ((x - a.getX()) * dx + (y - a.getY()) * dy) / lengthSquared));
            best = Math.min(best, Math.hypot(x - (a.getX() + t * dx), y - (a.getY() + t * dy)));
        }
        return best;
    }
}
