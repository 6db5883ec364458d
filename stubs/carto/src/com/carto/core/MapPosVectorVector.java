// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: a list of position lists.
package com.carto.core;

import java.util.ArrayList;
import java.util.List;

/** A list of position lists (a polygon's holes). */
public class MapPosVectorVector {
    private final List<MapPosVector> items = new ArrayList<>();

    public void add(MapPosVector poses) {
        items.add(poses);
    }

    public MapPosVector get(int index) {
        return items.get(index);
    }

    public long size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }
}
