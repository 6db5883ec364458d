// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: a range of values (zoom levels).
package com.carto.core;

/** A closed range of float values, such as zoom levels. */
public class MapRange {
    private final float min;
    private final float max;

    public MapRange(float min, float max) {
        this.min = min;
        this.max = max;
    }

    public float getMin() {
        return min;
    }

    public float getMax() {
        return max;
    }
}
