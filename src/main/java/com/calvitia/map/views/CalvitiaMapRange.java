/*
 * Holds a mutable float min/max pair; the only constructor overwrites the field defaults of 0 and
 * 24, and no ordering between them is enforced.
 */
package com.calvitia.map.views;

public class CalvitiaMapRange {
    private float min = 0f;
    private float max = 24f;

    public CalvitiaMapRange(float min, float max) {
        this.min = min;
        this.max = max;
    }

    public float getMin() {
        return min;
    }

    public void setMin(float min) {
        this.min = min;
    }

    public float getMax() {
        return max;
    }

    public void setMax(float max) {
        this.max = max;
    }
}
