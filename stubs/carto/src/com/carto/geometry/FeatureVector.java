// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: a list of features.
package com.carto.geometry;

import java.util.ArrayList;
import java.util.List;

/** A list of features; sizes are longs, as in the SDK's vectors. */
public class FeatureVector {
    private final List<Feature> items = new ArrayList<>();

    public void add(Feature feature) {
        items.add(feature);
    }

    public Feature get(int index) {
        return items.get(index);
    }

    public long size() {
        return items.size();
    }

    public void clear() {
        items.clear();
    }
}
