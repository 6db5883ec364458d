// Stand-in for the Carto Mobile SDK (com.carto.*), which no registry serves: vector elements kept in memory.
package com.carto.datasources;

import com.carto.projections.Projection;
import com.carto.vectorelements.VectorElement;
import com.carto.vectorelements.VectorElementVector;

import java.util.ArrayList;
import java.util.List;

/** The vector elements of a vector layer, kept in memory in the order they were added. */
public class LocalVectorDataSource {
    private final Projection projection;
    private final List<VectorElement> elements = new ArrayList<>();

    public LocalVectorDataSource(Projection projection) {
        this.projection = projection;
    }

    public synchronized void add(VectorElement element) {
        elements.add(element);
    }

    public synchronized void addAll(VectorElementVector elements) {
        for (int i = 0; i < elements.size(); i++) {
            this.elements.add(elements.get(i));
        }
    }

    /** False when the element was not there. */
    public synchronized boolean remove(VectorElement element) {
        return elements.remove(element);
    }

    /** False when none of the elements was there. */
    public synchronized boolean removeAll(VectorElementVector elements) {
        boolean removed = false;
        for (int i = 0; i < elements.size(); i++) {
            removed |= this.elements.remove(elements.get(i));
        }
        return removed;
    }

    public synchronized void clear() {
        elements.clear();
    }

    public synchronized VectorElementVector getAll() {
        VectorElementVector all = new VectorElementVector();
        elements.forEach(all::add);
        return all;
    }

    /** Tells the layer the elements changed; there is no renderer here. */
    public void notifyElementsChanged() {
    }
}
