// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: the base of map layers.
package com.carto.layers;

import com.carto.core.MapPos;
import com.carto.core.MapRange;
import com.carto.ui.ClickType;

/** A layer of the map: its visibility, opacity, zoom range and update priority (nothing is drawn here). */
public abstract class Layer {
    private boolean visible = true;
    private float opacity = 1;
    private MapRange visibleZoomRange = new MapRange(0, Float.POSITIVE_INFINITY);
    private int updatePriority;

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public float getOpacity() {
        return opacity;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    public MapRange getVisibleZoomRange() {
        return visibleZoomRange;
    }

    public void setVisibleZoomRange(MapRange visibleZoomRange) {
        this.visibleZoomRange = visibleZoomRange;
    }

    public void setUpdatePriority(int updatePriority) {
        this.updatePriority = updatePriority;
    }

    /**
     * Stand-in (how the map view hands a tap to its layers, top first): true when the layer's
     * click listener handled the tap, which keeps it from the layers below and from the map's
     * listener. A layer without elements or features to hit hears no clicks.
     */
    public boolean dispatchClick(ClickType clickType, MapPos clickPos) {
        return false;
    }

    /** Asks the renderer to redraw the layer; there is no renderer here. */
    public void refresh() {
    }

    /** Releases the native object; there is none here. */
    public void delete() {
    }
}
