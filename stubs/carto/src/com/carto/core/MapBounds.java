// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: an axis-aligned box of the map.
package com.carto.core;

/** An axis-aligned box between a minimum and a maximum corner; a corner the wrong way round is refused. */
public class MapBounds {
    private final MapPos min;
    private final MapPos max;

    /** @throws IllegalArgumentException when min lies above or right of max */
    public MapBounds(MapPos min, MapPos max) {
        if (min.getX() > max.getX() || min.getY() > max.getY()) {
            throw new IllegalArgumentException("min " + min + " is greater than max " + max);
        }
        this.min = min;
        this.max = max;
    }

    public MapPos getMin() {
        return min;
    }

    public MapPos getMax() {
        return max;
    }

    public MapPos getCenter() {
        return new MapPos((min.getX() + max.getX()) / 2, (min.getY() + max.getY()) / 2);
    }

    public MapPos getDelta() {
        return new MapPos(max.getX() - min.getX(), max.getY() - min.getY());
    }

    /** Edges count as inside. */
    public boolean contains(MapPos pos) {
        return pos.getX() >= min.getX() && pos.getX() <= max.getX() && pos.getY() >= min.getY() && pos.getY() <= max.getY();
    }
}
