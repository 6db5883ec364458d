// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: the look of a marker.
package com.carto.styles;

import android.graphics.Bitmap;

/** The icon of a marker, its size and how it is scaled and turned, built by MarkerStyleBuilder. */
public class MarkerStyle {
    private final Bitmap bitmap;
    private final float size;
    private final BillboardScaling scalingMode;
    private final BillboardOrientation orientationMode;

    MarkerStyle(Bitmap bitmap, float size, BillboardScaling scalingMode, BillboardOrientation orientationMode) {
        this.bitmap = bitmap;
        this.size = size;
        this.scalingMode = scalingMode;
        this.orientationMode = orientationMode;
    }

    public BillboardOrientation getOrientationMode() {
        return orientationMode;
    }
}
