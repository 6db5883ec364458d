/*
 * A LinkedHashMap, so iteration follows insertion order; getIterator wraps this map in a new
 * iterator on each call.
 */
package com.calvitia.corepositioning.cppObjects.swig;

import java.util.LinkedHashMap;

/** Building info by building id. */
public class BuildingInfoMap extends LinkedHashMap<Integer, CppBuildingInfo> {
    public BuildingInfoMapIterator getIterator() {
        return new BuildingInfoMapIterator(this);
    }
}
