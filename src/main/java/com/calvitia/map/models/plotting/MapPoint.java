/*
 * Holds a Carto Point together with an optional building id and layer index. The Integer fields
 * stay null when the empty or point-only constructor is used, so callers must check them before
 * unboxing.
 */
package com.calvitia.map.models.plotting;

import com.carto.vectorelements.Point;

/**
 * This is a mapped object that includes the point with some other data.
 */
public class MapPoint {

  private Point point;
  private Integer buildingId;
  private Integer layerIdx;

  public MapPoint() {
  }

  /**
   * The int arguments are autoboxed into the Integer fields.
   */
  public MapPoint(Point point, int buildingId, int layerIdx) {
    this.point = point;
    this.buildingId = buildingId;
    this.layerIdx = layerIdx;
  }

  public MapPoint(Point point) {
    this.point = point;
  }

  public Point getPoint() {
    return point;
  }

  public void setPoint(Point point) {
    this.point = point;
  }

  public Integer getBuildingId() {
    return buildingId;
  }

  public void setBuildingId(Integer buildingId) {
    this.buildingId = buildingId;
  }

  public Integer getLayerIdx() {
    return layerIdx;
  }

  public void setLayerIdx(Integer layerIdx) {
    this.layerIdx = layerIdx;
  }
}
