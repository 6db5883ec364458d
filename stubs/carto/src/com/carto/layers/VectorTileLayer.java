// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: a layer of vector tiles.
package com.carto.layers;

import com.carto.core.MapPos;
import com.carto.datasources.GeoJSONVectorTileDataSource;
import com.carto.geometry.Feature;
import com.carto.ui.ClickType;
import com.carto.ui.VectorTileClickInfo;
import com.carto.datasources.TileDataSource;
import com.carto.vectortiles.VectorTileDecoder;

/** A tile layer whose tiles are vector data styled by a decoder; keeps its click listener. */
public class VectorTileLayer extends TileLayer {
    private final VectorTileDecoder decoder;
    private VectorTileRenderOrder labelRenderOrder = VectorTileRenderOrder.VECTOR_TILE_RENDER_ORDER_LAYER;
    private VectorTileRenderOrder buildingRenderOrder = VectorTileRenderOrder.VECTOR_TILE_RENDER_ORDER_LAYER;
    private VectorTileEventListener vectorTileEventListener;

    public VectorTileLayer(TileDataSource dataSource, VectorTileDecoder decoder) {
        super(dataSource);
        this.decoder = decoder;
    }

    public void setLabelRenderOrder(VectorTileRenderOrder labelRenderOrder) {
        this.labelRenderOrder = labelRenderOrder;
    }

    public void setBuildingRenderOrder(VectorTileRenderOrder buildingRenderOrder) {
        this.buildingRenderOrder = buildingRenderOrder;
    }

    public void setVectorTileEventListener(VectorTileEventListener vectorTileEventListener) {
        this.vectorTileEventListener = vectorTileEventListener;
    }

    /**
     * Offers the tap to the listener for each feature under it (see
     * GeoJSONVectorTileDataSource.getFeaturesAt), the topmost first, until the listener handles
     * it. Other data sources hold no features here.
     */
    @Override
    public boolean dispatchClick(ClickType clickType, MapPos clickPos) {
        VectorTileEventListener listener = vectorTileEventListener;
        if (listener == null || !(getDataSource() instanceof GeoJSONVectorTileDataSource)) {
            return false;
        }
        for (Feature feature : ((GeoJSONVectorTileDataSource) getDataSource()).getFeaturesAt(clickPos)) {
            if (listener.onVectorTileClicked(new VectorTileClickInfo(clickType, clickPos, feature))) {
                return true;
            }
        }
        return false;
    }
}
