/*
 * A mutable holder for a minimum and a maximum double value, together with an integer index for
 * each. All four fields are zero until set. Nothing here keeps the minimum at or below the
 * maximum, or ties the indexes to any collection.
 */
package com.calvitia.positioning.core.models.math;

public class MinMax {

    private double minVal;
    private double maxVal;
    private int minIdx;
    private int maxIdx;

    public double getMinVal() {
        return minVal;
    }

    public void setMinVal(double minVal) {
        this.minVal = minVal;
    }

    public double getMaxVal() {
        return maxVal;
    }

    public void setMaxVal(double maxVal) {
        this.maxVal = maxVal;
    }

    public int getMinIdx() {
        return minIdx;
    }

    public void setMinIdx(int minIdx) {
        this.minIdx = minIdx;
    }

    public int getMaxIdx() {
        return maxIdx;
    }

    public void setMaxIdx(int maxIdx) {
        this.maxIdx = maxIdx;
    }

}
