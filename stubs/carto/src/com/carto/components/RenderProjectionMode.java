// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: how the map would be rendered.
package com.carto.components;

/** Whether the map would be rendered flat or on a sphere (nothing is rendered here). */
public enum RenderProjectionMode {
    RENDER_PROJECTION_MODE_PLANAR,
    RENDER_PROJECTION_MODE_SPHERICAL
}
