// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: a click on the map.
package com.carto.ui;

import com.carto.core.MapPos;

/** A click on the map: its kind and the map position under it. */
public class MapClickInfo {
    private final ClickType clickType;
    private final MapPos clickPos;

    public MapClickInfo(ClickType clickType, MapPos clickPos) {
        this.clickType = clickType;
        this.clickPos = clickPos;
    }

    public ClickType getClickType() {
        return clickType;
    }

    public MapPos getClickPos() {
        return clickPos;
    }
}
