package com.calvitia.map.position;

import com.carto.core.MapPos;
import com.calvitia.corepositioning.cppObjects.swig.IMercator;
import com.calvitia.corepositioning.cppObjects.swig.IZone;
import com.calvitia.corepositioning.cppObjects.swig.Position;
import com.calvitia.map.models.events.UpdateMapViewEvent;
import com.calvitia.map.utils.PlotHelper;
import com.calvitia.map.views.CalvitiaMapBounds;
import com.calvitia.positioning.CoreApi;

import java.util.List;

/**
 * A command to the map camera, carried out by MainMapFragment.onUpdateMapEvent in this order: the
 * zone to show, the view commands, the bounds to fit, the position to focus, then a redraw. Every
 * part is optional (null, or false for the redraw).
 */
public class UpdateMapEvent {
    private IZone newZone;
    private List<UpdateMapViewEvent> updateMapViewEvents;
    private CalvitiaMapBounds mapBounds;
    private MapPos newMapPos;
    private Float duration;
    private boolean ifRedrawMap;

    /** The property, building and floor to show. */
    public IZone getNewZone() {
        return newZone;
    }

    public void setNewZone(IZone newZone) {
        this.newZone = newZone;
    }

    /** Rotation, zoom, tilt and recentre commands, carried out in list order. */
    public List<UpdateMapViewEvent> getUpdateMapViewEvents() {
        return updateMapViewEvents;
    }

    public void setUpdateMapViewEvents(List<UpdateMapViewEvent> updateMapViewEvents) {
        this.updateMapViewEvents = updateMapViewEvents;
    }

    /** The bounds to fit on screen. */
    public CalvitiaMapBounds getMapBounds() {
        return mapBounds;
    }

    public void setMapBounds(CalvitiaMapBounds mapBounds) {
        this.mapBounds = mapBounds;
    }

    /** The position to focus, in map coordinates. */
    public MapPos getNewMapPos() {
        return newMapPos;
    }

    public void setNewMapPos(IMercator newMapPos) {
        this.newMapPos = newMapPos == null ? null : PlotHelper.convert(newMapPos);
    }

    /** Focuses the user's last known position; leaves the focus as it was while there is none. */
    public void setMapPosToUserPosition(CoreApi coreApi) {
        Position position = coreApi.locationManager().getLastKnownPosition();
        if (position != null) {
            setNewMapPos(position);
        }
    }

    /** Seconds the bounds and focus moves take; null leaves the default to the map. */
    public Float getDuration() {
        return duration;
    }

    public void setDuration(float duration) {
        this.duration = duration;
    }

    /** Whether the cached properties are to be plotted again. */
    public boolean getIfRedrawMap() {
        return ifRedrawMap;
    }

    public void setIfRedrawMap(boolean ifRedrawMap) {
        this.ifRedrawMap = ifRedrawMap;
    }

    @Override
    public String toString() {
        return "UpdateMapEvent{zone=" + newZone + ", viewEvents=" + (updateMapViewEvents != null ? updateMapViewEvents.size() : 0)
                + ", bounds=" + (mapBounds != null ? mapBounds.getMin() + ".." + mapBounds.getMax() : null)
                + ", pos=" + newMapPos + ", duration=" + duration + ", redraw=" + ifRedrawMap + "}";
    }
}
