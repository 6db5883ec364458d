// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: the base of map elements.
package com.carto.vectorelements;

import com.carto.core.StringVariantMap;
import com.carto.geometry.Geometry;

/** An element drawn on a vector layer: its shape, metadata and visibility (nothing is drawn here). */
public abstract class VectorElement {
    private StringVariantMap metaData = new StringVariantMap();
    private boolean visible = true;

    public abstract Geometry getGeometry();

    public StringVariantMap getMetaData() {
        return metaData;
    }

    public void setMetaData(StringVariantMap metaData) {
        this.metaData = metaData;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    /** Tells the renderer the element changed; there is no renderer here. */
    public void notifyElementChanged() {
    }

    /** Releases the native object; there is none here. */
    public void delete() {
    }
}
