package com.calvitia.corepositioning.cppObjects.swig;

/**
 * A position estimate: a Mercator zone with its error ellipse (variances along x and y and their
 * covariance, in square map units) and the time of the estimate in unix milliseconds.
 */
public class Position extends MercatorZone {
    private final float varX;
    private final float varY;
    private final float covXY;
    private final double timestamp;

    /** The variance is taken as the same along x and y, with no covariance. */
    public Position(int propertyId, int buildingId, int floorId, double x, double y, double z,
                    float variance, double timestamp) {
        this(propertyId, buildingId, floorId, x, y, z, variance, variance, 0f, timestamp);
    }

    public Position(int propertyId, int buildingId, int floorId, double x, double y, double z,
                    float varX, float varY, float covXY, double timestamp) {
        super(propertyId, buildingId, floorId, x, y, z);
        this.varX = varX;
        this.varY = varY;
        this.covXY = covXY;
        this.timestamp = timestamp;
    }

    public Position(Position other) {
        this(other.getPropertyId(), other.getBuildingId(), other.getFloorId(), other.getX(),
                other.getY(), other.getZ(), other.varX, other.varY, other.covXY, other.timestamp);
    }

    public float getVarX() {
        return varX;
    }

    public float getVarY() {
        return varY;
    }

    public float getCovXY() {
        return covXY;
    }

    public double getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return "Position{" + getPropertyId() + ", " + getBuildingId() + ", " + getFloorId() + ", "
                + getX() + ", " + getY() + ", var " + varX + "/" + varY + ", t " + (long) timestamp + "}";
    }
}
