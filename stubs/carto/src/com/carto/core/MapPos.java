// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: a map position.
package com.carto.core;

/** A position in the map's base projection units, with a height. */
public class MapPos {
    private final double x;
    private final double y;
    private final double z;

    public MapPos(double x, double y) {
        this(x, y, 0);
    }

    public MapPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    @Override
    public String toString() {
        return "MapPos{" + x + ", " + y + ", " + z + "}";
    }
}
