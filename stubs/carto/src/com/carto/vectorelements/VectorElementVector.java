// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: a list of vector elements.
package com.carto.vectorelements;

import java.util.ArrayList;
import java.util.List;

/** A list of vector elements; sizes are longs, as in the SDK's vectors. */
public class VectorElementVector {
    private final List<VectorElement> items = new ArrayList<>();

    public void add(VectorElement element) {
        items.add(element);
    }

    public VectorElement get(int index) {
        return items.get(index);
    }

    public long size() {
        return items.size();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }
}
