package com.calvitia.map.events;

import com.carto.ui.VectorElementClickInfo;

/** Hears clicks on the map's vector elements; true when the click is handled. */
public interface ICalvitiaVectorElementListener {
    boolean onVectorElementClicked(VectorElementClickInfo vectorElementClickInfo);
}
