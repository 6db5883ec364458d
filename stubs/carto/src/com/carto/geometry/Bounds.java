// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: bounds of position lists.
package com.carto.geometry;

import com.carto.core.MapBounds;
import com.carto.core.MapPos;
import com.carto.core.MapPosVector;

/** The bounding box of a list of positions. */
final class Bounds {
    private Bounds() {
    }

    /** @throws IllegalArgumentException for an empty list */
    static MapBounds of(MapPosVector poses) {
        if (poses.isEmpty()) {
            throw new IllegalArgumentException("no positions");
        }
        double minX = Double.POSITIVE_INFINITY, minY = Double.POSITIVE_INFINITY;
        double maxX = Double.NEGATIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < poses.size(); i++) {
            MapPos pos = poses.get(i);
            minX = Math.min(minX, pos.getX());
            minY = Math.min(minY, pos.getY());
            maxX = Math.max(maxX, pos.getX());
            maxY = Math.max(maxY, pos.getY());
        }
        return new MapBounds(new MapPos(minX, minY), new MapPos(maxX, maxY));
    }
}
