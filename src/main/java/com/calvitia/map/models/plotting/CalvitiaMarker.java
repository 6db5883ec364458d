/*
 * Pairs a Carto Marker with property, building and floor ids so a map point can be handled as a
 * zone-editable item. The marker is built from either a Mercator point or a Position, which also
 * supplies the ids, and PlotHelper converts both to map coordinates. The initialized flag starts
 * false and is cleared again by reInitialize, which swaps the native marker for a new one with the
 * same style and centre position. Code holding the element from an earlier getVectorElement call
 * must fetch it again after reInitialize, because the old marker is deleted. Visibility, position
 * and rotation calls pass through to whichever marker is current.
 */
package com.calvitia.map.models.plotting;

import com.carto.core.MapPos;
import com.carto.styles.MarkerStyle;
import com.carto.vectorelements.Marker;
import com.calvitia.corepositioning.cppObjects.swig.IMercator;
import com.calvitia.corepositioning.cppObjects.swig.IZoneEditable;
import com.calvitia.corepositioning.cppObjects.swig.Position;
import com.calvitia.map.models.interfaces.IsMapItemInitialized;
import com.calvitia.map.models.interfaces.CalvitiaVectorElement;
import com.calvitia.map.utils.PlotHelper;

public class CalvitiaMarker implements IZoneEditable, IsMapItemInitialized, CalvitiaVectorElement {

  private Marker marker = null;
  private int propertyId;
  private int buildingId;
  private int floorId;

  private boolean initialized;

  public CalvitiaMarker(int propertyId
          , int buildingId
          , int floorId
          , IMercator mercator
          , MarkerStyle markerStyle) {
    this.marker = new Marker(PlotHelper.convert(mercator), markerStyle);
    this.propertyId = propertyId;
    this.buildingId = buildingId;
    this.floorId = floorId;
    this.initialized = false;
  }

  public CalvitiaMarker(Position pos
          , MarkerStyle markerStyle) {
    this.marker = new Marker(PlotHelper.convert(pos), markerStyle);
    this.propertyId = pos.getPropertyId();
    this.buildingId = pos.getBuildingId();
    this.floorId = pos.getFloorId();
    this.initialized = false;
  }

  /**
   * Returns 0 instead of a native address; IZoneEditable_GetInterfaceCPtr below does the same.
   */
  @Override
  public long IZone_GetInterfaceCPtr() {

    return 0;
  }

  @Override
  public long IZoneEditable_GetInterfaceCPtr() {
    return 0;
  }

  @Override
  public int getPropertyId() {
    return propertyId;
  }

  @Override
  public void setPropertyId(int propertyId) {
    this.propertyId = propertyId;
  }

  @Override
  public int getFloorId() {
    return floorId;
  }

  @Override
  public void setFloorId(int floorId) {
    this.floorId = floorId;
  }

  @Override
  public int getBuildingId() {
    return buildingId;
  }

  @Override
  public void setBuildingId(int buildingId) {
    this.buildingId = buildingId;
  }

  @Override
  public boolean isInitialized() {
    return initialized;
  }

  @Override
  public void setInitialized(boolean initialized) {
    this.initialized = initialized;
  }

  @Override
  public void reInitialize() {
    // Style and centre position are read before delete() so that the old native marker is still
    // valid when they are copied.
    MarkerStyle markerStyle = this.marker.getStyle();
    MapPos pos = this.marker.getGeometry().getCenterPos();

    // form the new marker
    Marker newMarker = new Marker(pos, markerStyle);

    // delete the old marker
    marker.delete();

    // make the new marker
    marker = newMarker;
    // The replacement counts as not yet set up, the same as a marker built by a constructor.
    setInitialized(false);
  }

  @Override
  public void setVisible(boolean visible) {
    // Does nothing when there is no marker; isVisible reports false in that case.
    if (marker != null) {
      marker.setVisible(visible);
    }

  }

  @Override
  public boolean isVisible() {
    return marker != null && marker.isVisible();
  }

  @Override
  public Marker getVectorElement() {
    return marker;
  }

  /**
   * Moves the existing marker in place, using the same PlotHelper conversion as the constructor,
   * and does not replace the marker as reInitialize does.
   */
  public void setPosition(IMercator mercator) {
    if (marker != null) {
      marker.setPos(PlotHelper.convert(mercator));
    }
  }

  /**
   * The value goes straight to the Carto marker unchanged.
   */
  public void setRotation(float rotation) {
    if (marker != null) {
      marker.setRotation(rotation);
    }
  }
}
