// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: tiles from an .mbtiles file.
package com.carto.datasources;

import java.io.File;
import java.io.IOException;

/** Tiles from a local .mbtiles file; the file must be readable, but its tiles are not read here. */
public class MBTilesTileDataSource extends TileDataSource {
    private final String path;

    /** @throws IOException when the file cannot be read */
    public MBTilesTileDataSource(int minZoom, int maxZoom, String path) throws IOException {
        super(minZoom, maxZoom);
        if (path == null || !new File(path).canRead()) {
            throw new IOException("cannot read " + path);
        }
        this.path = path;
    }
}
