// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: hears the events of a map view.
package com.carto.ui;

/** Hears the events of a map view; every method does nothing unless overridden. */
public abstract class MapEventListener {
    public void onMapIdle() {
    }

    public void onMapMoved() {
    }

    public void onMapStable() {
    }

    public void onMapClicked(MapClickInfo mapClickInfo) {
    }

    public void onMapInteraction(MapInteractionInfo mapInteractionInfo) {
    }
}
