// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: builds line styles.
package com.carto.styles;

import com.carto.graphics.Color;

/** Collects the values of a line style; each build gives a new style with the values set so far. */
public class LineStyleBuilder {
    private Color color = new Color(0xff000000);
    private float width = 1;
    private float stretchFactor = 1;
    private LineJoinType lineJoinType = LineJoinType.LINE_JOIN_TYPE_ROUND;

    public void setColor(Color color) {
        this.color = color;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public void setStretchFactor(float stretchFactor) {
        this.stretchFactor = stretchFactor;
    }

    public void setLineJoinType(LineJoinType lineJoinType) {
        this.lineJoinType = lineJoinType;
    }

    public LineStyle buildStyle() {
        return new LineStyle(color, width, stretchFactor, lineJoinType);
    }
}
