// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: how a billboard faces.
package com.carto.styles;

/** Whether a billboard lies flat on the map or faces the camera. */
public enum BillboardOrientation {
    BILLBOARD_ORIENTATION_FACE_CAMERA,
    BILLBOARD_ORIENTATION_GROUND
}
