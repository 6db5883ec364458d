/*
 * Mutable holder for a width and a height in density-independent pixels, set at construction and
 * changeable through setters.
 */
package com.calvitia.map.views;

public class Dimensions {
    private int widthDp;
    private int heightDp;

    public Dimensions(int widthDp, int heightDp) {
        this.widthDp = widthDp;
        this.heightDp = heightDp;
    }

    public int getWidthDp() {
        return widthDp;
    }

    public void setWidthDp(int widthDp) {
        this.widthDp = widthDp;
    }

    public int getHeightDp() {
        return heightDp;
    }

    public void setHeightDp(int heightDp) {
        this.heightDp = heightDp;
    }
}
