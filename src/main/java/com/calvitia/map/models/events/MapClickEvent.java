/*
 * Carries one map click: its type, its location zone, an optional clicked entity and a string
 * metadata map. The constructor is private, so events come from the nested Builder, which creates
 * the event up front and lets its setters fill in the entity or metadata, or switch the type to
 * deselection, before build returns it. Equality checks the type, the entity's four ids and the
 * location's ids and coordinates, but not the metadata.
 */
package com.calvitia.map.models.events;

import com.calvitia.corepositioning.cppObjects.swig.IMercatorZone;
import com.calvitia.positioning.coreObjects.Entity;

import java.util.HashMap;

/**
 * Click on the map, with its location and the optional clicked entity
 */
public class MapClickEvent {

  private ClickType clickType;
  private final IMercatorZone clickLocation;
  /**
   * Stays null when no entity was clicked; equals counts null on both sides as a match.
   */
  private Entity clickEntity = null;
  /**
   * Starts as an empty map and is replaced wholesale by Builder.setCustomMetaData.
   */
  private HashMap<String, String> customMetaData = new HashMap<>();

  private MapClickEvent(final ClickType clickType, final IMercatorZone clickLocation) {
    this.clickType = clickType;
    this.clickLocation = clickLocation;
  }

  public ClickType getClickType() {
    return clickType;
  }

  public IMercatorZone getClickLocation() {
    return clickLocation;
  }

  public Entity getClickEntity() {
    return clickEntity;
  }

  /**
   * Returns the held map itself, so changes made by callers show up in this event.
   */
  public HashMap<String, String> getCustomMetaData() {
    return customMetaData;
  }

  @Override
  public boolean equals(final Object other) {
    if (other == this)
      return true;
    if (!(other instanceof MapClickEvent))
      return false;

    final MapClickEvent that = (MapClickEvent) other;

    if (clickType != that.clickType)
      return false;

    // Entity
    if ((clickEntity == null) && (that.clickEntity != null))
      return false;
    if ((clickEntity != null) && (that.clickEntity == null))
      return false;
    if (clickEntity != null && that.clickEntity != null) {
      // Entities match only when all four ids are equal, so the same entity id on another floor is
      // unequal.
      if ((clickEntity.getPropertyId() != that.clickEntity.getPropertyId()) ||
              (clickEntity.getBuildingId() != that.clickEntity.getBuildingId()) ||
              (clickEntity.getFloorId() != that.clickEntity.getFloorId()) ||
              (clickEntity.getEntityId() != that.clickEntity.getEntityId()))
        return false;
    }

    // The location is compared field by field on its ids and its x and y.
    if ((clickLocation.getPropertyId() != that.clickLocation.getPropertyId()) ||
            (clickLocation.getBuildingId() != that.clickLocation.getBuildingId()) ||
            (clickLocation.getFloorId() != that.clickLocation.getFloorId()) ||
            (clickLocation.getX() != that.clickLocation.getX()) ||
            (clickLocation.getY() != that.clickLocation.getY()))
      return false;

    return true;
  }

  @Override
  public String toString() {
    final String selected = "MapClickEvent{"
        + ("clickType=" + clickType);

    if (selected != null) {
      return clickType.name();
    }

    return "null"
        + ", " + ("clickLocation=" + clickLocation)
        + ", " + ("clickEntity=" + clickEntity)
        + ", " + ("customMetaData=" + customMetaData)
        + '}';
  }

  public static class Builder {

    private final MapClickEvent event;

    public Builder(final ClickType clickType, final IMercatorZone clickLocation) {
      this.event = new MapClickEvent(clickType, clickLocation);
    }

    public Builder setClickEntity(Entity clickEntity) {
      event.clickEntity = clickEntity;
      return this;
    }

    public Builder setCustomMetaData(HashMap<String, String> customMetaData) {
      event.customMetaData = customMetaData;
      return this;
    }

    /**
     * Overrides the type given to the Builder constructor, whenever it is called.
     */
    public Builder setClickTypeAsDeselection() {
      event.clickType = ClickType.CLICK_TYPE_DESELECT;
      return this;
    }

    /**
     * Returns the instance the setters changed, so setter calls after build still change that
     * event.
     */
    public MapClickEvent build() {
      return event;
    }
  }
}
