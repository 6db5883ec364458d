// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: a list of strings.
package com.carto.core;

import java.util.ArrayList;
import java.util.List;

/** A list of strings; sizes are longs, as in the SDK's vectors. */
public class StringVector {
    private final List<String> items = new ArrayList<>();

    public void add(String value) {
        items.add(value);
    }

    public String get(int index) {
        return items.get(index);
    }

    public long size() {
        return items.size();
    }
}
