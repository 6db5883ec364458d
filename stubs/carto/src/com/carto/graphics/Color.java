// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: a colour.
package com.carto.graphics;

/** A colour with 8-bit red, green, blue and alpha parts. */
public class Color {
    private final short r;
    private final short g;
    private final short b;
    private final short a;

    /** From an Android-style 0xAARRGGBB value. */
    public Color(int argb) {
        this((short) ((argb >> 16) & 0xff), (short) ((argb >> 8) & 0xff), (short) (argb & 0xff), (short) ((argb >>> 24) & 0xff));
    }

    public Color(short r, short g, short b, short a) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
    }

    public short getR() {
        return r;
    }

    public short getG() {
        return g;
    }

    public short getB() {
        return b;
    }

    public short getA() {
        return a;
    }
}
