// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: a click on a vector element.
package com.carto.ui;

import com.carto.core.MapPos;
import com.carto.vectorelements.VectorElement;

/** A click on a vector element: its kind, the map position and the element. */
public class VectorElementClickInfo extends MapClickInfo {
    private final VectorElement vectorElement;

    public VectorElementClickInfo(ClickType clickType, MapPos clickPos, VectorElement vectorElement) {
        super(clickType, clickPos);
        this.vectorElement = vectorElement;
    }

    public VectorElement getVectorElement() {
        return vectorElement;
    }
}
