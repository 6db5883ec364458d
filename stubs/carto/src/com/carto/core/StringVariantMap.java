// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: element metadata by key.
package com.carto.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/** Values by key, in the order the keys were first set (the metadata of a vector element). */
public class StringVariantMap {
    private final Map<String, Variant> values = new LinkedHashMap<>();

    public void set(String key, Variant value) {
        values.put(key, value);
    }

    public boolean has_key(String key) {
        return values.containsKey(key);
    }

    /** Null for a key that is not set. */
    public Variant get(String key) {
        return values.get(key);
    }

    public long size() {
        return values.size();
    }

    /** The key at the given place in key order. */
    public String get_key(int index) {
        return new ArrayList<>(values.keySet()).get(index);
    }
}
