// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: an extruded polygon element.
package com.carto.vectorelements;

import com.carto.core.MapPosVector;
import com.carto.geometry.Geometry;
import com.carto.geometry.PolygonGeometry;

/** A polygon raised to a height, shown in 3D perspective. */
public class Polygon3D extends VectorElement {
    private final MapPosVector poses;

    public Polygon3D(MapPosVector poses) {
        this.poses = poses;
    }

    @Override
    public Geometry getGeometry() {
        return new PolygonGeometry(poses);
    }
}
