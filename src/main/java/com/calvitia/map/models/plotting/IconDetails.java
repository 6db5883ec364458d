/*
 * Immutable description of a map icon: data type, entity id, location, size, optional rotation and
 * optional style. Instances are created only through the nested Builder. The Builder requires type
 * and location up front and defaults the entity id to -1, size to 0, and rotation and style to
 * null. getNumPixelsWidth turns the stored size into a pixel width between 70 and 300.
 */
package com.calvitia.map.models.plotting;

import com.calvitia.corepositioning.cppObjects.swig.Common;
import com.calvitia.corepositioning.cppObjects.swig.IMercatorZone;

public class IconDetails {

  private final Common.MapDataType mapDataType;
  private final int entityId;
  private final IMercatorZone location;
  private final float size;
  /**
   * Boxed so that null can mean no rotation was given; mapStyle is boxed for the same reason.
   */
  private final Float rotation;
  private final Integer mapStyle;

  private IconDetails(Common.MapDataType mapDataType, int entityId, IMercatorZone location,
      float baseSize, Float rotation, Integer mapStyle) {
    this.mapDataType = mapDataType;
    this.entityId = entityId;
    this.location = location;
    this.size = baseSize;
    this.rotation = rotation;
    this.mapStyle = mapStyle;
  }

  public Common.MapDataType getMapDataType() {
    return mapDataType;
  }

  public int getEntityId() {
    return entityId;
  }

  public IMercatorZone getLocation() {
    return location;
  }

  public float getSize() {
    return size;
  }

  public Float getRotation() {
    return rotation;
  }

  public Integer getMapStyle() {
    return mapStyle;
  }

  /**
   * The number of pixels for the icon to be so that it matches relatively on the map plot versus
   * other icons.
   */
  public int getNumPixelsWidth() {
    // Sizes at or below 5 clamp to 70 pixels, and sizes at or above 50 clamp to 300, so the
    // builder's default size of 0 gives 70.
    if (this.size <= 5f) {
      return 70; // minimum value
    } else if (this.size >= 50f) {
      return 300; // maximum value
    } else {
      // Between the clamps, size/50 blends linearly from 70 toward 300; for example, size 10 gives
      // 0.2*300 + 0.8*70 = 116 and size 25 gives 185.
      float parsedSize = this.size;
      float maxSize = 50f;
      float relativePercent = parsedSize / maxSize;
      float minPixel = 70;
      float maxPixel = 300;
      return Math.round(relativePercent * maxPixel + (1 - relativePercent) * minPixel);
    }
  }

  public static class Builder {

    private final Common.MapDataType mapDataType;
    private final IMercatorZone location;
    /**
     * Stays -1 when setEntityId is never called.
     */
    private int entityId = -1;
    private float size = 0;
    private Float rotation = null;
    private Integer baseMapStyle = null;

    private Builder(Common.MapDataType mapDataType, IMercatorZone location) {
      this.mapDataType = mapDataType;
      this.location = location;
    }

    public static Builder newInstance(Common.MapDataType mapDataType, IMercatorZone location) {
      return new Builder(mapDataType, location);
    }

    public Builder setEntityId(int entityId) {
      this.entityId = entityId;
      return this;
    }

    public Builder setSize(float size) {
      this.size = size;
      return this;
    }

    public Builder setRotation(Float rotation) {
      this.rotation = rotation;
      return this;
    }

    /**
     * Takes a primitive int, so once a style is set it cannot be reset to null through the
     * builder.
     */
    public Builder setBaseMapStyle(int baseMapStyle) {
      this.baseMapStyle = baseMapStyle;
      return this;
    }

    /**
     * Each call makes a new IconDetails from the builder's current values, so build can be called
     * more than once.
     */
    public IconDetails build() {
      return new IconDetails(mapDataType, entityId, location, size, rotation, baseMapStyle);
    }

  }

}
