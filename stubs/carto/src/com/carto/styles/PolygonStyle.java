// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: the look of a polygon.
package com.carto.styles;

import com.carto.graphics.Color;

/** The fill colour and outline of a polygon, built by PolygonStyleBuilder. */
public class PolygonStyle {
    private final Color color;
    private final LineStyle lineStyle;

    PolygonStyle(Color color, LineStyle lineStyle) {
        this.color = color;
        this.lineStyle = lineStyle;
    }

    public Color getColor() {
        return color;
    }

    /** Null for a polygon without an outline. */
    public LineStyle getLineStyle() {
        return lineStyle;
    }
}
