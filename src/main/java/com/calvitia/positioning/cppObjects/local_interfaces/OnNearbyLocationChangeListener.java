package com.calvitia.positioning.cppObjects.local_interfaces;

import java.util.Set;

/** Hears which properties come near the user and which leave. */
public interface OnNearbyLocationChangeListener {
    void onNearbyPropertiesAdded(Set<Integer> propertyIds);

    void onNearbyPropertiesRemoved(Set<Integer> propertyIds);
}
