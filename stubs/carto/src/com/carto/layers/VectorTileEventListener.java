// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: hears clicks on vector tile features.
package com.carto.layers;

import com.carto.ui.VectorTileClickInfo;

/** Hears clicks on the features of a vector tile layer. */
public abstract class VectorTileEventListener {
    /** True when the click is handled and should not reach the layers below. */
    public abstract boolean onVectorTileClicked(VectorTileClickInfo clickInfo);
}
