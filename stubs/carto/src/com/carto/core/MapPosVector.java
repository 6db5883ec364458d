// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: a list of map positions.
package com.carto.core;

import java.util.ArrayList;
import java.util.List;

/** A list of map positions; sizes are longs, as in the SDK's vectors. */
public class MapPosVector {
    private final List<MapPos> items = new ArrayList<>();

    public void add(MapPos pos) {
        items.add(pos);
    }

    public MapPos get(int index) {
        return items.get(index);
    }

    public long size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }
}
