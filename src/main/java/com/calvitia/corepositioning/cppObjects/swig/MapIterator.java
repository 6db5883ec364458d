package com.calvitia.corepositioning.cppObjects.swig;

import java.util.Iterator;
import java.util.Map;

/**
 * Walks a map as the core's iterators do: next() moves to the next entry, then getKey and
 * getValue read that entry.
 */
class MapIterator<V> {
    private final Iterator<Map.Entry<Integer, V>> iterator;
    private Map.Entry<Integer, V> current;

    MapIterator(Map<Integer, V> map) {
        this.iterator = map.entrySet().iterator();
    }

    public boolean hasNext() {
        return iterator.hasNext();
    }

    public V next() {
        current = iterator.next();
        return current.getValue();
    }

    public int getKey() {
        return current.getKey();
    }

    public V getValue() {
        return current.getValue();
    }
}
