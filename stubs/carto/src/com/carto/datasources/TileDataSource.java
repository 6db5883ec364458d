// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: the base of tile sources.
package com.carto.datasources;

/** Where a tile layer's tiles come from, for a range of zoom levels. */
public abstract class TileDataSource {
    private final int minZoom;
    private final int maxZoom;

    protected TileDataSource(int minZoom, int maxZoom) {
        this.minZoom = minZoom;
        this.maxZoom = maxZoom;
    }

    /** Tells the layers that tiles changed; there are no cached tiles here. */
    public void notifyTilesChanged(boolean removeTiles) {
    }

    /** Releases the native object; there is none here. */
    public void delete() {
    }
}
