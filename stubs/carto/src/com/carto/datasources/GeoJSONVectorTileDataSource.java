// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: vector tiles from feature collections.
package com.carto.datasources;

import com.carto.core.MapPos;
import com.carto.geometry.Feature;
import com.carto.geometry.FeatureCollection;
import com.carto.geometry.PolygonGeometry;
import com.carto.projections.Projection;

import java.util.ArrayList;
import java.util.List;

/** Named layers of features that vector tiles would be cut from; keeps each layer's latest collection. */
public class GeoJSONVectorTileDataSource extends TileDataSource {
    private final List<String> layerNames = new ArrayList<>();
    private final List<FeatureCollection> collections = new ArrayList<>();

    public GeoJSONVectorTileDataSource(int minZoom, int maxZoom) {
        super(minZoom, maxZoom);
    }

    /** A new layer; its id is the lowest one not in use (so ids run 0, 1, 2... again after all are deleted). */
    public synchronized int createLayer(String name) {
        int free = layerNames.indexOf(null);
        if (free < 0) {
            layerNames.add(name);
            collections.add(null);
            return layerNames.size() - 1;
        }
        layerNames.set(free, name);
        return free;
    }

    /** @throws IllegalArgumentException for a layer id that was not created or is deleted */
    public synchronized void setLayerFeatureCollection(int layerIndex, Projection projection, FeatureCollection features) {
        check(layerIndex);
        collections.set(layerIndex, features);
    }

    /** @throws IllegalArgumentException for an id that was not created or is deleted */
    public synchronized void deleteLayer(int layerIndex) {
        check(layerIndex);
        layerNames.set(layerIndex, null);
        collections.set(layerIndex, null);
    }

    /**
     * Stand-in (the map view's tap hit test): the polygon features holding the position, the
     * topmost first (later layers, and later features of a layer, lie above earlier ones). Points
     * and lines have no drawn extent here, so they are never hit.
     */
    public synchronized List<Feature> getFeaturesAt(MapPos pos) {
        List<Feature> hits = new ArrayList<>();
        for (int layer = collections.size() - 1; layer >= 0; layer--) {
            FeatureCollection collection = collections.get(layer);
            for (int i = collection == null ? -1 : collection.getFeatureCount() - 1; i >= 0; i--) {
                Feature feature = collection.getFeature(i);
                if (feature.getGeometry() instanceof PolygonGeometry && ((PolygonGeometry) feature.getGeometry()).contains(pos)) {
                    hits.add(feature);
                }
            }
        }
        return hits;
    }

    private void check(int layerIndex) {
        if (layerIndex < 0 || layerIndex >= layerNames.size() || layerNames.get(layerIndex) == null) {
            throw new IllegalArgumentException("no layer " + layerIndex);
        }
    }
}
