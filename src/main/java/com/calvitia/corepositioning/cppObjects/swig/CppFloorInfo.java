package com.calvitia.corepositioning.cppObjects.swig;

/** A floor of a building: its id, its number (0 for the ground floor) and its height. */
public class CppFloorInfo {
    private final int floorId;
    private final int floorNumber;
    private final double z;

    public CppFloorInfo(int floorId, int floorNumber, double z) {
        this.floorId = floorId;
        this.floorNumber = floorNumber;
        this.z = z;
    }

    public int getFloorId() {
        return floorId;
    }

    public int getFloorNumber() {
        return floorNumber;
    }

    public double getZ() {
        return z;
    }
}
