// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: a line element.
package com.carto.vectorelements;

import com.carto.core.MapPosVector;
import com.carto.geometry.Geometry;
import com.carto.geometry.LineGeometry;
import com.carto.styles.LineStyle;

/** A line through a list of positions. */
public class Line extends VectorElement {
    private final MapPosVector poses;
    private final LineStyle style;

    public Line(MapPosVector poses, LineStyle style) {
        this.poses = poses;
        this.style = style;
    }

    public MapPosVector getPoses() {
        return poses;
    }

    public LineStyle getStyle() {
        return style;
    }

    @Override
    public Geometry getGeometry() {
        return new LineGeometry(poses);
    }
}
