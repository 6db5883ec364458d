// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: a polygon shape.
package com.carto.geometry;

import com.carto.core.MapBounds;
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

    /** The box of the outer ring. */
    @Override
    public MapBounds getBounds() {
        return Bounds.of(poses);
    }
}
