// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: how a billboard's size is read.
package com.carto.styles;

/** Whether a billboard's size is in screen pixels or in map units. */
public enum BillboardScaling {
    BILLBOARD_SCALING_SCREEN_SIZE,
    BILLBOARD_SCALING_WORLD_SIZE
}
