// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: the layers of a map view.
package com.carto.components;

import com.carto.core.MapPos;
import com.carto.core.MapRange;
import com.carto.layers.Layer;
import com.carto.ui.ClickType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The layers of a map view, bottom first. */
public class Layers {
    private final List<Layer> layers = new ArrayList<>();

    public synchronized void add(Layer layer) {
        layers.add(layer);
    }

    public synchronized void insert(int index, Layer layer) {
        layers.add(index, layer);
    }

    /** False when the layer was not on the map. */
    public synchronized boolean remove(Layer layer) {
        return layers.remove(layer);
    }

    public synchronized int count() {
        return layers.size();
    }

    /**
     * Stand-in (the map view's tap): offers the tap to the visible layers whose zoom range holds
     * the zoom, the top one first, until one handles it; true when one did.
     */
    public boolean dispatchClick(ClickType clickType, MapPos clickPos, float zoom) {
        List<Layer> topFirst;
        synchronized (this) {
            topFirst = new ArrayList<>(layers);
        }
        Collections.reverse(topFirst);
        for (Layer layer : topFirst) {
            MapRange range = layer.getVisibleZoomRange();
            if (layer.isVisible() && zoom >= range.getMin() && zoom <= range.getMax()
                    && layer.dispatchClick(clickType, clickPos)) {
                return true;
            }
        }
        return false;
    }
}
