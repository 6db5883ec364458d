// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: a line shape.
package com.carto.geometry;

import com.carto.core.MapBounds;
import com.carto.core.MapPosVector;

/** A line through a list of positions. */
public class LineGeometry extends Geometry {
    private final MapPosVector poses;

    public LineGeometry(MapPosVector poses) {
        this.poses = poses;
    }

    @Override
    public MapBounds getBounds() {
        return Bounds.of(poses);
    }
}
