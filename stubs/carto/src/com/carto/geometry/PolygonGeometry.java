// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: a polygon shape.
package com.carto.geometry;

import com.carto.core.MapBounds;
import com.carto.core.MapPos;
import com.carto.core.MapPosVector;
import com.carto.core.MapPosVectorVector;

/** A polygon: an outer ring and its holes. */
public class PolygonGeometry extends Geometry {
    private final MapPosVector poses;
    private final MapPosVectorVector holes;

    public PolygonGeometry(MapPosVector poses) {
        this(poses, new MapPosVectorVector());
    }

    public PolygonGeometry(MapPosVector poses, MapPosVectorVector holes) {
        this.poses = poses;
        this.holes = holes;
    }

    public MapPosVector getPoses() {
        return poses;
    }

    public MapPosVectorVector getHoles() {
        return holes;
    }

    /**
     * Stand-in (the map view's tap hit test): true when the position lies inside the outer ring
     * and in none of the holes (even-odd rule; a point on an edge may fall either way).
     */
    public boolean contains(MapPos pos) {
        if (!inRing(poses, pos)) {
            return false;
        }
        for (int i = 0; i < holes.size(); i++) {
            if (inRing(holes.get(i), pos)) {
                return false;
            }
        }
        return true;
    }

    private static boolean inRing(MapPosVector ring, MapPos pos) {
        boolean inside = false;
        int n = (int) ring.size();
        for (int i = 0, j = n - 1; i < n; j = i++) {
            MapPos a = ring.get(i);
            MapPos b = ring.get(j);
            if ((a.getY() > pos.getY()) != (b.getY() > pos.getY())
                    && pos.getX() < (b.getX() - a.getX()) * (pos.getY() - a.getY()) / (b.getY() - a.getY()) + a.getX()) {
                inside = !inside;
            }
        }
        return inside;
    }

    /** The box of the outer ring. */
    @Override
    public MapBounds getBounds() {
        return Bounds.of(poses);
    }
}
