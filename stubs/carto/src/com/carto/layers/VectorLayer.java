// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: a layer of vector elements.
package com.carto.layers;

import com.carto.datasources.LocalVectorDataSource;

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
}
