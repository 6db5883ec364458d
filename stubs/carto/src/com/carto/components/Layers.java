// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: the layers of a map view.
package com.carto.components;

import com.carto.layers.Layer;

import java.util.ArrayList;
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
}
