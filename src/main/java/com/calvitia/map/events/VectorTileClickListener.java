/*
 * Forwards vector tile clicks to a replaceable callback and reports the click as unhandled when no
 * callback is set.
 */
package com.calvitia.map.events;

import com.carto.ui.VectorTileClickInfo;

public class VectorTileClickListener implements ICalvitiaVectorTileClicked {

    private ICalvitiaVectorTileClicked vectorTileClickedListener = null;

    public void setVectorTileClickedListener(ICalvitiaVectorTileClicked callback) {
        this.vectorTileClickedListener = callback;
    }

    @Override
    public boolean onVectorTileClicked(VectorTileClickInfo vectorTileClickInfo) {
        // Short-circuits to false when there is no callback; otherwise returns the callback's
        // answer.
        return vectorTileClickedListener != null && vectorTileClickedListener.onVectorTileClicked(vectorTileClickInfo);
    }
}
