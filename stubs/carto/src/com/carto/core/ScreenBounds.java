// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: a box on the screen.
package com.carto.core;

/** A box on the map view, in pixels. */
public class ScreenBounds {
    private final ScreenPos min;
    private final ScreenPos max;

    public ScreenBounds(ScreenPos min, ScreenPos max) {
        this.min = min;
        this.max = max;
    }

    public ScreenPos getMin() {
        return min;
    }

    public ScreenPos getMax() {
        return max;
    }

    public float getWidth() {
        return max.getX() - min.getX();
    }

    public float getHeight() {
        return max.getY() - min.getY();
    }
}
