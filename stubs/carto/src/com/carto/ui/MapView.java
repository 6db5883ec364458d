// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: the map view (it draws nothing).
package com.carto.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.carto.components.Layers;
import com.carto.components.Options;
import com.carto.core.MapBounds;
import com.carto.core.MapPos;
import com.carto.core.MapRange;
import com.carto.core.ScreenBounds;
import com.carto.core.ScreenPos;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A plain Android view that keeps the map's options, layers and camera (focus, zoom, rotation,
 * tilt) and reports taps to its MapEventListener with the map position under them. It draws
 * nothing and renders no tiles; camera moves take effect at once, whatever their duration.
 * <p>
 * Events: each change of the camera is reported at once (onMapMoved, on the caller's thread);
 * with nothing to render or animate, onMapIdle and onMapStable follow when the main looper next
 * runs. A tap is first offered to the layers, the top one first (Layers.dispatchClick: polygon
 * elements and features under it, to the layers' click listeners); when no layer's listener
 * handles it, the map's listener hears onMapClicked.
 * <p>
 * Screen to map: the focus position is at the view's centre; at zoom z one pixel spans
 * (projection width) / (256 * 2^z) map units, as if 256-pixel tiles covered the world at zoom 0;
 * a rotation of r degrees turns the map r degrees clockwise on screen (map north then points r
 * degrees clockwise of up); tilt is ignored (the map is taken as seen from straight above).
 */
public class MapView extends View {
    private static final double TILE_SIZE = 256;

    private final Options options = new Options();
    private final Layers layers = new Layers();
    private volatile MapEventListener mapEventListener;
    private volatile MapPos focusPos = new MapPos(0, 0);
    private volatile float zoom;
    private volatile float mapRotation;
    private volatile float tilt = 90;

    private float downX;
    private float downY;
    private boolean tapping;
    private final AtomicBoolean settling = new AtomicBoolean();

    public MapView(Context context) {
        super(context);
    }

    public Options getOptions() {
        return options;
    }

    public Layers getLayers() {
        return layers;
    }

    public void setMapEventListener(MapEventListener mapEventListener) {
        this.mapEventListener = mapEventListener;
    }

    public MapPos getFocusPos() {
        return focusPos;
    }

    public void setFocusPos(MapPos pos, float durationSeconds) {
        boolean changed = pos.getX() != focusPos.getX() || pos.getY() != focusPos.getY() || pos.getZ() != focusPos.getZ();
        focusPos = pos;
        if (changed) {
            cameraMoved();
        }
    }

    public float getZoom() {
        return zoom;
    }

    /** Kept within the options' zoom range. */
    public void setZoom(float zoom, float durationSeconds) {
        MapRange range = options.getZoomRange();
        float kept = Math.max(range.getMin(), Math.min(range.getMax(), zoom));
        if (kept != this.zoom) {
            this.zoom = kept;
            cameraMoved();
        }
    }

    public float getMapRotation() {
        return mapRotation;
    }

    public void setMapRotation(float rotation, float durationSeconds) {
        if (rotation != mapRotation) {
            mapRotation = rotation;
            cameraMoved();
        }
    }

    public float getTilt() {
        return tilt;
    }

    public void setTilt(float tilt, float durationSeconds) {
        if (tilt != this.tilt) {
            this.tilt = tilt;
            cameraMoved();
        }
    }

    /**
     * Centres the bounds and takes the largest zoom (whole, if integerZoom) at which they fit in
     * the screen bounds, within the zoom range; rotation is not taken into account.
     */
    public void moveToFitBounds(MapBounds mapBounds, ScreenBounds screenBounds, boolean integerZoom, float durationSeconds) {
        setFocusPos(mapBounds.getCenter(), durationSeconds);
        double worldWidth = worldWidth();
        double fitX = screenBounds.getWidth() * worldWidth / (TILE_SIZE * mapBounds.getDelta().getX());
        double fitY = screenBounds.getHeight() * worldWidth / (TILE_SIZE * mapBounds.getDelta().getY());
        double fitZoom = Math.log(Math.min(fitX, fitY)) / Math.log(2);
        if (integerZoom) {
            fitZoom = Math.floor(fitZoom);
        }
        if (Double.isNaN(fitZoom)) {
            return;
        }
        setZoom((float) fitZoom, durationSeconds);
    }

    /** The map position shown at a point of the view. */
    public MapPos screenToMap(ScreenPos screenPos) {
        double unitsPerPixel = worldWidth() / (TILE_SIZE * Math.pow(2, zoom));
        double dx = (screenPos.getX() - getWidth() / 2.0) * unitsPerPixel;
        double dy = (getHeight() / 2.0 - screenPos.getY()) * unitsPerPixel;
        double r = Math.toRadians(mapRotation);
        double mx = dx * Math.cos(r) - dy * Math.sin(r);
        double my = dx * Math.sin(r) + dy * Math.cos(r);
        return new MapPos(focusPos.getX() + mx, focusPos.getY() + my);
    }

    /** Does nothing: there is no renderer to resume. */
    public void onResume() {
    }

    /** Does nothing: there is no renderer to pause. */
    public void onPause() {
    }

    /** A touch that ends within the touch slop of where it began is a single click. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                tapping = true;
                return true;
            case MotionEvent.ACTION_MOVE:
                int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                if (Math.hypot(event.getX() - downX, event.getY() - downY) > slop) {
                    tapping = false;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (tapping) {
                    tapping = false;
                    performClick();
                    MapPos pos = screenToMap(new ScreenPos(event.getX(), event.getY()));
                    if (!layers.dispatchClick(ClickType.CLICK_TYPE_SINGLE, pos, zoom) && mapEventListener != null) {
                        mapEventListener.onMapClicked(new MapClickInfo(ClickType.CLICK_TYPE_SINGLE, pos));
                    }
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                tapping = false;
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void cameraMoved() {
        MapEventListener listener = mapEventListener;
        if (listener == null) {
            return;
        }
        listener.onMapMoved();
        if (settling.compareAndSet(false, true)) {
            new Handler(Looper.getMainLooper()).post(this::settled);
        }
    }

    /** Idle now; stable in a message of its own, after whatever the idle listener posted. */
    private void settled() {
        settling.set(false);
        MapEventListener listener = mapEventListener;
        if (listener != null) {
            listener.onMapIdle();
            new Handler(Looper.getMainLooper()).post(this::stable);
        }
    }

    private void stable() {
        MapEventListener listener = mapEventListener;
        if (listener != null) {
            listener.onMapStable();
        }
    }

    private double worldWidth() {
        MapBounds bounds = options.getBaseProjection().getBounds();
        return bounds.getMax().getX() - bounds.getMin().getX();
    }
}
