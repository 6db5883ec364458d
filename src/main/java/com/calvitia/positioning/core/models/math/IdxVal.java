/*
 * A mutable pair of an integer index and a double value, with plain getters and setters and no
 * checks on either.
 */
package com.calvitia.positioning.core.models.math;

public class IdxVal {

    private int idx;
    private double value;

    public IdxVal(int idx, double value) {
        this.idx = idx;
        this.value = value;
    }

    public int getIdx() {
        return idx;
    }

    public void setIdx(int idx) {
        this.idx = idx;
    }

    public double getValue() {
        return value;
    }

    public void setValue(double value) {
        this.value = value;
    }
}
