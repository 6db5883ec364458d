/*
 * Takes sets of property ids that the core adds to, or removes from, those near the user.
 */
package com.calvitia.corepositioning.cppObjects.bridge_interfaces;

import com.calvitia.corepositioning.cppObjects.swig.IntHashSet;

public interface NearbyLocationChangeCallback {
    void addNearbyProperties(IntHashSet propertyIds);

    void removeNearbyProperties(IntHashSet propertyIds);
}
