/*
 * Holds one floor's values as plain mutable fields set one by one, with no checks or ordering
 * between setters; only the id, short name and height can be read back here.
 */
package com.calvitia.map.models.layers;

/** What a floor layer knows of its floor: id, number, names, height and place among the building's floors. */
public class FloorVars {
    /**
     * Reads as -1 until setFloorId is called.
     */
    private int floorId = -1;
    private int floorNumber;
    private String longName;
    private String shortName;
    private float z;
    private int layerIndex;

    public int getFloorId() {
        return floorId;
    }

    public void setFloorId(int floorId) {
        this.floorId = floorId;
    }

    public void setFloorNumber(int floorNumber) {
        this.floorNumber = floorNumber;
    }

    public void setLongName(String longName) {
        this.longName = longName;
    }

    public String getShortName() {
        return shortName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public float getZ() {
        return z;
    }

    /**
     * Narrows the double to float, keeping about seven significant digits; for example, 12.3456789
     * is stored as roughly 12.345679.
     */
    public void setZ(double z) {
        this.z = (float) z;
    }

    public void setLayerIndex(int layerIndex) {
        this.layerIndex = layerIndex;
    }
}
