// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: a click on a vector tile feature.
package com.carto.ui;

import com.carto.core.MapPos;
import com.carto.geometry.Feature;

/** A click on a feature of a vector tile layer: its kind, the map position and the feature. */
public class VectorTileClickInfo extends MapClickInfo {
    private final Feature feature;

    public VectorTileClickInfo(ClickType clickType, MapPos clickPos, Feature feature) {
        super(clickType, clickPos);
        this.feature = feature;
    }

    public Feature getFeature() {
        return feature;
    }
}
