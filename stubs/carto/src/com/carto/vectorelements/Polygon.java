// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: a polygon element.
package com.carto.vectorelements;

import com.carto.core.MapPosVector;
import com.carto.core.MapPosVectorVector;
import com.carto.geometry.Geometry;
import com.carto.geometry.PolygonGeometry;
import com.carto.styles.PolygonStyle;

/** A filled polygon with an outline, and its holes. */
public class Polygon extends VectorElement {
    private MapPosVector poses;
    private final MapPosVectorVector holes;
    private PolygonStyle style;

    public Polygon(PolygonGeometry geometry, PolygonStyle style) {
        this(geometry.getPoses(), geometry.getHoles(), style);
    }

    public Polygon(MapPosVector poses, PolygonStyle style) {
        this(poses, new MapPosVectorVector(), style);
    }

    /**
     * A null style is kept here and in setStyle, unlike the Carto SDK, which throws on a null
     * style.
     */
    public Polygon(MapPosVector poses, MapPosVectorVector holes, PolygonStyle style) {
        this.poses = poses;
        this.holes = holes;
        this.style = style;
    }

    public PolygonStyle getStyle() {
        return style;
    }

    public void setStyle(PolygonStyle style) {
        this.style = style;
    }

    public MapPosVector getPoses() {
        return poses;
    }

    public void setPoses(MapPosVector poses) {
        this.poses = poses;
    }

    public MapPosVectorVector getHoles() {
        return holes;
    }

    @Override
    public Geometry getGeometry() {
        return new PolygonGeometry(poses, holes);
    }
}
