package com.calvitia.map.models.interfaces;

import com.carto.vectorelements.VectorElement;

/** A project object drawn on the map through one Carto vector element. */
public interface CalvitiaVectorElement {
    void setVisible(boolean visible);

    boolean isVisible();

    VectorElement getVectorElement();
}
