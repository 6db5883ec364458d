package com.calvitia.map.views;

import android.content.Context;

import com.carto.core.MapPos;
import com.carto.vectorelements.Marker;
import com.calvitia.corepositioning.cppObjects.swig.IMercatorZone;
import com.calvitia.map.CalvitiaMapApi;
import com.calvitia.map.R;
import com.calvitia.map.models.layers.BuildingLayers;
import com.calvitia.map.models.layers.FloorLayer;
import com.calvitia.map.models.layers.PropertyLayers;
import com.calvitia.map.models.layers.VectorElementMapLayer;
import com.calvitia.map.utils.PlotHelper;
import com.calvitia.positioning.coreObjects.Entity;

/**
 * The pin that marks a selected entity or a chosen map position; at most one is on the map at a
 * time. It goes on the pin layer of its floor (a building floor), else of its property; where
 * neither has layers, no pin is placed.
 */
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
        place(position, pinLayerOf(entity.getPropertyId(), entity.getBuildingId(), entity.getFloorId()));
    }

    /** Puts the pin at the map position, on the pin layer of its floor (or property); whether it was placed. */
    public boolean setPinToMapPos(IMercatorZone position) {
        return place(PlotHelper.convert(position), pinLayerOf(position.getPropertyId(), position.getBuildingId(), position.getFloorId()));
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

    /** Takes the pin off the map; whether one was taken off (false while no pin is placed). */
    public synchronized boolean removePin() {
        boolean removed = pin != null && pinLayer != null && pinLayer.remove(pin);
        if (removed) {
            pinLayer.notifyDataChanged();
        }
        pin = null;
        pinLayer = null;
        return removed;
    }

    /** The pin moves: it leaves the layer it was on; its icon (else the pin drawable), its size (else map_pin_size) pixels on screen. */
    private synchronized boolean place(MapPos position, VectorElementMapLayer layer) {
        removePin();
        MainMapFragment fragment = mapApi.getCalvitiaMapManager().getMainMapFragment();
        CalvitiaMapView mapView = fragment != null ? fragment.getMapView() : null;
        if (layer == null || mapView == null) {
            return false;
        }
        Context context = mapView.getContext();
        int size = this.size < 0 ? (int) context.getResources().getDimension(R.dimen.map_pin_size) : (int) this.size;
        pin = new Marker(position, PlotHelper.getMarkerStyle(context, iconRes != 0 ? iconRes : R.drawable.ic_map_pin, size));
        pinLayer = layer;
        layer.add(pin);
        layer.notifyDataChanged();
        return true;
    }

    private VectorElementMapLayer pinLayerOf(int propertyId, int buildingId, int floorId) {
        if (buildingId > 0 && floorId > 0) {
            BuildingLayers building = mapApi.getBuildingLayers(buildingId);
            FloorLayer floor = building != null ? building.getFloorLayer(floorId) : null;
            if (floor != null) {
                return floor.getPinLayer();
            }
        }
        PropertyLayers property = mapApi.getPropertyLayer(propertyId);
        return property != null ? property.getPinLayer() : null;
    }
}
