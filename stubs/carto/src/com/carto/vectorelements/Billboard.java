// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: an element at one position.
package com.carto.vectorelements;

import com.carto.core.MapPos;
import com.carto.geometry.Geometry;
import com.carto.geometry.PointGeometry;

/** An element placed at one position, turned by a rotation in degrees. */
public abstract class Billboard extends VectorElement {
    private MapPos pos;
    private float rotation;

    protected Billboard(MapPos pos) {
        this.pos = pos;
    }

    public void setPos(MapPos pos) {
        this.pos = pos;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    @Override
    public Geometry getGeometry() {
        return new PointGeometry(pos);
    }
}
