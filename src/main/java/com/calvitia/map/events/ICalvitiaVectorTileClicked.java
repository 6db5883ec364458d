package com.calvitia.map.events;

import com.carto.ui.VectorTileClickInfo;

/** Hears clicks on the features of the map's vector tile layers; true when the click is handled. */
public interface ICalvitiaVectorTileClicked {
    boolean onVectorTileClicked(VectorTileClickInfo vectorTileClickInfo);
}
