// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: a set of features for a data source.
package com.carto.geometry;

import java.util.ArrayList;
import java.util.List;

/** The features handed to a data source at one time (copied, so later changes to the vector don't show). */
public class FeatureCollection {
    private final List<Feature> features = new ArrayList<>();

    public FeatureCollection(FeatureVector features) {
        for (int i = 0; i < features.size(); i++) {
            this.features.add(features.get(i));
        }
    }

    public int getFeatureCount() {
        return features.size();
    }

    public Feature getFeature(int index) {
        return features.get(index);
    }
}
