// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: a point element.
package com.carto.vectorelements;

import com.carto.core.MapPos;
import com.carto.geometry.Geometry;
import com.carto.geometry.PointGeometry;

/** A dot at one position. */
public class Point extends VectorElement {
    private final MapPos pos;

    public Point(MapPos pos) {
        this.pos = pos;
    }

    @Override
    public Geometry getGeometry() {
        return new PointGeometry(pos);
    }
}
