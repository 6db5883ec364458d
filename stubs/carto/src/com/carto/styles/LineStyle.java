// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: the look of a line.
package com.carto.styles;

import com.carto.graphics.Color;

/** The look of a line, built by LineStyleBuilder. */
public class LineStyle {
    private final Color color;
    private final float width;
    private final float stretchFactor;
    private final LineJoinType lineJoinType;

    LineStyle(Color color, float width, float stretchFactor, LineJoinType lineJoinType) {
        this.color = color;
        this.width = width;
        this.stretchFactor = stretchFactor;
        this.lineJoinType = lineJoinType;
    }

    public Color getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }
}
