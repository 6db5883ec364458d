// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: the web Mercator projection.
package com.carto.projections;

import com.carto.core.MapBounds;
import com.carto.core.MapPos;

/** Web Mercator (EPSG:3857): metres on a sphere of the WGS84 equatorial radius; the world is a square 2 pi R wide. */
public class EPSG3857 extends Projection {
    private static final double EARTH_RADIUS = 6378137.0;
    private static final double HALF_WIDTH = Math.PI * EARTH_RADIUS;

    @Override
    public MapBounds getBounds() {
        return new MapBounds(new MapPos(-HALF_WIDTH, -HALF_WIDTH), new MapPos(HALF_WIDTH, HALF_WIDTH));
    }
}
