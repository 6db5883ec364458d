package com.calvitia.positioning.interfaces;

import androidx.lifecycle.LifecycleOwner;

import com.calvitia.corepositioning.cppObjects.swig.SelectNearbyEntityList;

/**
 * Receives the entities near the user that the core offers to choose from, on the main thread and
 * only while its lifecycle owner is resumed.
 */
public abstract class SelectNearbyEntityListCallback {
    public final LifecycleOwner lifecyclerOwner;

    public SelectNearbyEntityListCallback(LifecycleOwner lifecyclerOwner) {
        this.lifecyclerOwner = lifecyclerOwner;
    }

    public abstract void selectNearByEntity(SelectNearbyEntityList selectNearbyEntityList);
}
