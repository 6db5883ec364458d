// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: the options of a map view.
package com.carto.components;

import android.graphics.Bitmap;

import com.carto.core.MapBounds;
import com.carto.core.MapRange;
import com.carto.projections.EPSG3857;
import com.carto.projections.Projection;

/** The settings of a map view; they are kept, and the view reads the projection and zoom range. */
public class Options {
    private Bitmap watermarkBitmap;
    private float watermarkScale = 1;
    private Projection baseProjection = new EPSG3857();
    private RenderProjectionMode renderProjectionMode = RenderProjectionMode.RENDER_PROJECTION_MODE_PLANAR;
    private int tileDrawSize = 256;
    private int tileThreadPoolSize = 1;
    private boolean rotatable = true;
    private MapRange zoomRange = new MapRange(0, 24);
    private boolean kineticPan = true;
    private boolean kineticZoom = true;
    private boolean kineticRotation = true;
    private boolean seamlessPanning = true;
    private boolean restrictedPanning;
    private MapBounds panBounds;

    /**
     * Only stored in this stub: nothing reads the watermark, tile, rotation, kinetic or panning
     * settings, whereas in the Carto SDK these change how the map view draws and moves.
     */
    public void setWatermarkBitmap(Bitmap watermarkBitmap) {
        this.watermarkBitmap = watermarkBitmap;
    }

    public void setWatermarkScale(float watermarkScale) {
        this.watermarkScale = watermarkScale;
    }

    public Projection getBaseProjection() {
        return baseProjection;
    }

    public void setBaseProjection(Projection baseProjection) {
        this.baseProjection = baseProjection;
    }

    public void setRenderProjectionMode(RenderProjectionMode renderProjectionMode) {
        this.renderProjectionMode = renderProjectionMode;
    }

    public void setTileDrawSize(int tileDrawSize) {
        this.tileDrawSize = tileDrawSize;
    }

    public void setTileThreadPoolSize(int tileThreadPoolSize) {
        this.tileThreadPoolSize = tileThreadPoolSize;
    }

    public void setRotatable(boolean rotatable) {
        this.rotatable = rotatable;
    }

    public MapRange getZoomRange() {
        return zoomRange;
    }

    public void setZoomRange(MapRange zoomRange) {
        this.zoomRange = zoomRange;
    }

    public void setKineticPan(boolean kineticPan) {
        this.kineticPan = kineticPan;
    }

    public void setKineticZoom(boolean kineticZoom) {
        this.kineticZoom = kineticZoom;
    }

    public void setKineticRotation(boolean kineticRotation) {
        this.kineticRotation = kineticRotation;
    }

    public void setSeamlessPanning(boolean seamlessPanning) {
        this.seamlessPanning = seamlessPanning;
    }

    public void setRestrictedPanning(boolean restrictedPanning) {
        this.restrictedPanning = restrictedPanning;
    }

    public void setPanBounds(MapBounds panBounds) {
        this.panBounds = panBounds;
    }
}
