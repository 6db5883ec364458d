/*
 * Pairs a Carto Polygon with property, building and floor ids so an area can be handled as a
 * zone-editable map item. One constructor takes an outline plus holes. The shorter one takes only
 * an outline and leaves propertyId at its default of 0. reInitialize copies the current outline,
 * holes and style into a new Polygon, deletes the old native one and clears the initialized flag,
 * so elements fetched earlier through getVectorElement no longer match the current polygon.
 * setPositions replaces the outline of the current polygon in place from Mercator positions.
 */
package com.calvitia.map.models.plotting;

import com.carto.core.MapPosVector;
import com.carto.core.MapPosVectorVector;
import com.carto.styles.PolygonStyle;
import com.carto.vectorelements.Polygon;
import com.carto.vectorelements.VectorElement;
import com.calvitia.corepositioning.cppObjects.swig.IZoneEditable;
import com.calvitia.corepositioning.cppObjects.swig.MercatorVector;
import com.calvitia.map.models.interfaces.IsMapItemInitialized;
import com.calvitia.map.models.interfaces.CalvitiaVectorElement;
import com.calvitia.map.utils.PlotHelper;

public class CalvitiaPolygon implements IZoneEditable, IsMapItemInitialized, CalvitiaVectorElement {

  private Polygon polygon = null;
  private int propertyId;
  private int buildingId;
  private int floorId;

  private boolean initialized;

  public CalvitiaPolygon(int propertyId
          , int buildingId
          , int floorId
          , MapPosVector coordinates
          , MapPosVectorVector holes
          , PolygonStyle polygonStyle) {
    this.polygon = new Polygon(coordinates, holes, polygonStyle);
    this.propertyId = propertyId;
    this.buildingId = buildingId;
    this.floorId = floorId;
    this.initialized = false;
  }

  /**
   * propertyId is not assigned here, so it stays 0 until setPropertyId is called.
   */
  public CalvitiaPolygon(int buildingId
          , int floorId
          , MapPosVector coordinates
          , PolygonStyle polygonStyle) {
    this.polygon = new Polygon(coordinates, polygonStyle);
    this.buildingId = buildingId;
    this.floorId = floorId;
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
  public int getBuildingId() {
    return buildingId;
  }

  @Override
  public void setBuildingId(int buildingId) {
    this.buildingId = buildingId;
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
  public boolean isInitialized() {
    return initialized;
  }

  @Override
  public void setInitialized(boolean initialized) {
    this.initialized = initialized;
  }

  @Override
  public void reInitialize() {
    Polygon newPolygon;
    // Style, outline and holes are read before delete() while the old native polygon is still
    // alive.
    PolygonStyle polygonStyle = this.polygon.getStyle();
    MapPosVector coordinates = this.polygon.getPoses();
    MapPosVectorVector holes = this.polygon.getHoles();

    // The holes constructor is used whenever getHoles returned a non-null vector, even an empty
    // one; a null result takes the outline-only form.
    if (holes != null) {
      newPolygon = new Polygon(coordinates, holes, polygonStyle);
    } else {
      newPolygon = new Polygon(coordinates, polygonStyle);
    }

    // delete the old vector element
    this.polygon.delete();

    // make the new one from before
    this.polygon = newPolygon;
    // The new polygon counts as not yet set up, as it would after either constructor.
    setInitialized(false);
  }

  /**
   * Converts the positions through PlotHelper and changes only the outline of the current polygon;
   * its holes and style stay as they were.
   */
  public void setPositions(MercatorVector positions) {
    MapPosVector carto = PlotHelper.convert(positions);
    this.polygon.setPoses(carto);
  }

  @Override
  public void setVisible(boolean visible) {
    // Does nothing when there is no polygon; isVisible reports false in that case.
    if (polygon != null) {
      polygon.setVisible(visible);
    }
  }

  @Override
  public boolean isVisible() {
    return polygon != null && polygon.isVisible();
  }

  @Override
  public VectorElement getVectorElement() {
    return polygon;
  }
}
