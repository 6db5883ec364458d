// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: a layer of vector elements.
package com.carto.layers;

import com.carto.core.MapPos;
import com.carto.datasources.LocalVectorDataSource;
import com.carto.geometry.PolygonGeometry;
import com.carto.ui.ClickType;
import com.carto.ui.VectorElementClickInfo;
import com.carto.vectorelements.VectorElement;
import com.carto.vectorelements.VectorElementVector;

/** A layer showing the elements of a vector data source; keeps its click listener. */
public class VectorLayer extends Layer {
    private final LocalVectorDataSource dataSource;
    private VectorElementEventListener vectorElementEventListener;

    public VectorLayer(LocalVectorDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public void setVectorElementEventListener(VectorElementEventListener vectorElementEventListener) {
        this.vectorElementEventListener = vectorElementEventListener;
    }

    /**
     * Offers the tap to the listener for each visible element under it, the last added (topmost)
     * first, until the listener handles it. Only polygons have a drawn extent here, so only they
     * are hit.
     */
    @Override
    public boolean dispatchClick(ClickType clickType, MapPos clickPos) {
        VectorElementEventListener listener = vectorElementEventListener;
        if (listener == null) {
            return false;
        }
        VectorElementVector elements = dataSource.getAll();
        for (int i = (int) elements.size() - 1; i >= 0; i--) {
            VectorElement element = elements.get(i);
            if (element.isVisible() && element.getGeometry() instanceof PolygonGeometry
                    && ((PolygonGeometry) element.getGeometry()).contains(clickPos)
                    && listener.onVectorElementClicked(new VectorElementClickInfo(clickType, clickPos, element))) {
                return true;
            }
        }
        return false;
    }
}
