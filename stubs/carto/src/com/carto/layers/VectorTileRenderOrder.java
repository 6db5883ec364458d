// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: when parts of vector tiles are drawn.
package com.carto.layers;

/** When labels or buildings of a vector tile layer are drawn: with their layer, or after all layers. */
public enum VectorTileRenderOrder {
    VECTOR_TILE_RENDER_ORDER_LAYER,
    VECTOR_TILE_RENDER_ORDER_LAST
}
