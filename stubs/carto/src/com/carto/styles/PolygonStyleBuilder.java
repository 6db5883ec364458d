// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: builds polygon styles.
package com.carto.styles;

import com.carto.graphics.Color;

/** Collects the values of a polygon style; each build gives a new style with the values set so far. */
public class PolygonStyleBuilder {
    private Color color = new Color(0xffffffff);
    private LineStyle lineStyle;

    public void setColor(Color color) {
        this.color = color;
    }

    public void setLineStyle(LineStyle lineStyle) {
        this.lineStyle = lineStyle;
    }

    public PolygonStyle buildStyle() {
        return new PolygonStyle(color, lineStyle);
    }
}
