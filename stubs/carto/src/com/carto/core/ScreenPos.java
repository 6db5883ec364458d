// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: a point on the screen.
package com.carto.core;

/** A point on the map view, in pixels from its top left corner. */
public class ScreenPos {
    private final float x;
    private final float y;

    public ScreenPos(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float getX() {
        return x;
    }

    public float getY() {
        return y;
    }
}
