// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: hears clicks on vector elements.
package com.carto.layers;

import com.carto.ui.VectorElementClickInfo;

/** Hears clicks on the elements of a vector layer. */
public abstract class VectorElementEventListener {
    /** True when the click is handled and should not reach the layers below. */
    public abstract boolean onVectorElementClicked(VectorElementClickInfo clickInfo);
}
