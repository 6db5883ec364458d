// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: a map projection.
package com.carto.projections;

import com.carto.core.MapBounds;

/** A map projection: the plane the map's positions live in. */
public abstract class Projection {
    /** The part of the plane that holds the whole world. */
    public abstract MapBounds getBounds();
}
