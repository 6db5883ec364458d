// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: builds marker styles.
package com.carto.styles;

import android.graphics.Bitmap;

/** Collects the values of a marker style; each build gives a new style with the values set so far. */
public class MarkerStyleBuilder {
    private Bitmap bitmap;
    private float size = 20;
    private BillboardScaling scalingMode = BillboardScaling.BILLBOARD_SCALING_SCREEN_SIZE;
    private BillboardOrientation orientationMode = BillboardOrientation.BILLBOARD_ORIENTATION_FACE_CAMERA;

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setSize(float size) {
        this.size = size;
    }

    public void setScalingMode(BillboardScaling scalingMode) {
        this.scalingMode = scalingMode;
    }

    public void setOrientationMode(BillboardOrientation orientationMode) {
        this.orientationMode = orientationMode;
    }

    public MarkerStyle buildStyle() {
        return new MarkerStyle(bitmap, size, scalingMode, orientationMode);
    }
}
