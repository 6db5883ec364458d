// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: a point shape.
package com.carto.geometry;

import com.carto.core.MapBounds;
import com.carto.core.MapPos;

/** A single position. */
public class PointGeometry extends Geometry {
    private final MapPos pos;

    public PointGeometry(MapPos pos) {
        this.pos = pos;
    }

    @Override
    public MapBounds getBounds() {
        return new MapBounds(pos, pos);
    }
}
