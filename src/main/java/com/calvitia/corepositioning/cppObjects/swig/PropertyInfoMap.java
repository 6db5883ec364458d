/*
 * Holds property info keyed by property id, in insertion order, and hands out an iterator over it.
 */
package com.calvitia.corepositioning.cppObjects.swig;

import java.util.LinkedHashMap;

/** Property info by property id. */
public class PropertyInfoMap extends LinkedHashMap<Integer, CppPropertyInfo> {
    public PropertyInfoMapIterator getIterator() {
        return new PropertyInfoMapIterator(this);
    }
}
