/*
 * Holds a mutable point in Mercator units plus a height. The two-argument constructor puts the
 * point at height 0. The getters implement IMercator, so zone and position types can be read
 * through that interface.
 */
package com.calvitia.corepositioning.cppObjects.swig;

/** A point in Mercator map units (metres on the EPSG:3857 plane), with a height. */
public class Mercator implements IMercator {
    private double x;
    private double y;
    private double z;

    public Mercator(double x, double y) {
        this(x, y, 0);
    }

    public Mercator(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /**
     * Copies x, y and z from any IMercator into a new, separate Mercator.
     */
    public static Mercator clone(IMercator other) {
        return new Mercator(other.getX(), other.getY(), other.getZ());
    }

    @Override
    public double getX() {
        return x;
    }

    @Override
    public double getY() {
        return y;
    }

    @Override
    public double getZ() {
        return z;
    }

    public void setX(double x) {
        this.x = x;
    }

    public void setY(double y) {
        this.y = y;
    }

    public void setZ(double z) {
        this.z = z;
    }

    @Override
    public String toString() {
        return "Mercator{" + x + ", " + y + ", " + z + "}";
    }
}
