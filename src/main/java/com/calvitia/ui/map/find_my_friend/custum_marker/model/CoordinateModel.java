/*
 * Mutable pair of integer x and y positions; the empty constructor leaves both at zero until the
 * setters are called.
 */
package com.calvitia.ui.map.find_my_friend.custum_marker.model;

public class CoordinateModel {

    private int posX;
    private int posY;

    public CoordinateModel() {
    }

    public CoordinateModel(int x, int y) {
        this.posX = x;
        this.posY = y;
    }

    public int getPosX() {
        return posX;
    }

    public void setPosX(int posX) {
        this.posX = posX;
    }

    public int getPosY() {
        return posY;
    }

    public void setPosY(int posY) {
        this.posY = posY;
    }
}
