// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: the base of geometries.
package com.carto.geometry;

import com.carto.core.MapBounds;
import com.carto.core.MapPos;

/** A shape in map coordinates. */
public abstract class Geometry {
    /** The smallest axis-aligned box holding the shape. */
    public abstract MapBounds getBounds();

    /** The centre of the shape's bounds. */
    public MapPos getCenterPos() {
        return getBounds().getCenter();
    }
}
