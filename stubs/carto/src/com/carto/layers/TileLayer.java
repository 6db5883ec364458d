// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: a layer of map tiles.
package com.carto.layers;

import com.carto.datasources.TileDataSource;

/** A layer whose content comes in tiles from a data source (no tiles are rendered here). */
public abstract class TileLayer extends Layer {
    private final TileDataSource dataSource;

    protected TileLayer(TileDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public TileDataSource getDataSource() {
        return dataSource;
    }
}
