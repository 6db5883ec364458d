package com.calvitia.map.events;

import com.carto.layers.VectorElementEventListener;
import com.carto.ui.VectorElementClickInfo;

/** The vector layers' click listener: forwards element clicks to a replaceable listener. */
public class VectorElementListener extends VectorElementEventListener {
    private ICalvitiaVectorElementListener listener;

    public void registerCalvitiaVectorElementListener(ICalvitiaVectorElementListener listener) {
        this.listener = listener;
    }

    /** Not handled while no listener is registered. */
    @Override
    public boolean onVectorElementClicked(VectorElementClickInfo clickInfo) {
        return listener != null && listener.onVectorElementClicked(clickInfo);
    }
}
