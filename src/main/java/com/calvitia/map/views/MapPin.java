package com.calvitia.map.views;

import com.carto.core.MapPos;
import com.carto.vectorelements.Marker;
import com.calvitia.corepositioning.cppObjects.swig.IMercatorZone;
import com.calvitia.map.CalvitiaMapApi;
import com.calvitia.map.models.layers.VectorElementMapLayer;
import com.calvitia.positioning.coreObjects.Entity;

/** The pin that marks a selected entity or a chosen map position; at most one is on the map at a time. */
public class MapPin {
    private final CalvitiaMapApi mapApi;
    private Marker pin;
    private VectorElementMapLayer pinLayer;

    /** The pin's icon (a drawable id, 0 for the default pin) and size (-1 for the default). */
    private final int iconRes;
    private final float size;

    public MapPin(CalvitiaMapApi mapApi) {
        this(0, -1, mapApi);
    }

    /** A pin drawn with the given icon and size (-1: the default size). */
    public MapPin(int iconRes, float size, CalvitiaMapApi mapApi) {
        this.iconRes = iconRes;
        this.size = size;
        this.mapApi = mapApi;
    }

    /** Puts the pin at the position, on the pin layer of the entity's floor (or property). */
    public void setPinToEntity(MapPos position, Entity entity) {
        throw new UnsupportedOperationException("drawing: map pins");
    }

    /** Puts the pin at the map position, on the pin layer of its floor (or property). */
    public void setPinToMapPos(IMercatorZone position) {
        throw new UnsupportedOperationException("drawing: map pins");
    }

    /** Shows the pin again after hide. */
    public synchronized void show() {
        if (pin != null) {
            pin.setVisible(true);
        }
    }

    /** Hides the pin, leaving it on its layer. */
    public synchronized void hide() {
        if (pin != null) {
            pin.setVisible(false);
        }
    }

    /** Takes the pin off the map; does nothing while no pin is placed. */
    public synchronized void removePin() {
        if (pin != null && pinLayer != null && pinLayer.remove(pin)) {
            pinLayer.notifyDataChanged();
        }
        pin = null;
        pinLayer = null;
    }
}
