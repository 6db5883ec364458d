/*
 * Describes a small icon tied to an entity: an image URL, a fallback drawable resource, an
 * optional position relative to the entity, and a preferred size. Instances come only from the
 * from factory, and position and size are set afterwards. Equality and hashing use only the URL,
 * fallback resource and entity. getId builds a text key from the entity's ids.
 */
package com.calvitia.map.models.plotting;

import com.calvitia.positioning.coreObjects.Entity;

import java.util.Objects;

public class SmallIcon {
  private Entity entity;
  private String smallIconUrl;
  private int fallbackDrawableRes;
  private RelativeLocation relativeLocation;
  private int preferredSize;

  public enum RelativeLocation {
    TOP,
    RIGHT,
    BOTTOM,
    LEFT
  }

  private SmallIcon() {

  }

  /**
   * relativeLocation and preferredSize are not set here; they stay null and 0 until their setters
   * are called.
   */
  public static SmallIcon from(String url, int fallbackDrawable, Entity entity) {
    SmallIcon smallIcon = new SmallIcon();
    smallIcon.entity = entity;
    smallIcon.smallIconUrl = url;
    smallIcon.fallbackDrawableRes = fallbackDrawable;

    return smallIcon;
  }

  public void setPreferredSize(int preferredSize) {
    this.preferredSize = preferredSize;
  }

  public void setRelativeLocation(RelativeLocation relativeLocation) {
    this.relativeLocation = relativeLocation;
  }

  public Entity getEntity() {
    return entity;
  }

  public String getSmallIconUrl() {
    return smallIconUrl;
  }

  public int getFallbackDrawableRes() {
    return fallbackDrawableRes;
  }

  public RelativeLocation getRelativeLocation() {
    return relativeLocation;
  }

  public int getPreferredSize() {
    return preferredSize;
  }

  @Override
  public boolean equals(Object o) {
    // relativeLocation and preferredSize are left out, so two icons that differ only in those
    // values compare equal.
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    SmallIcon smallIcon = (SmallIcon) o;
    return fallbackDrawableRes == smallIcon.fallbackDrawableRes &&
      Objects.equals(smallIconUrl, smallIcon.smallIconUrl) &&
      Objects.equals(entity, smallIcon.entity);
  }

  @Override
  public int hashCode() {
    // Uses the same three fields as equals, so icons that are equal also have the same hash.
    return Objects.hash(smallIconUrl, fallbackDrawableRes, entity);
  }

  /**
   * Joins the property, building, floor and entity ids with underscores, so ids 1, 2, 3 and 4 give
   * "1_2_3_4"; entity must be non-null here.
   */
  public String getId() {
    return String.format("%s_%s_%s_%s",
      entity.getPropertyId(),
      entity.getBuildingId(),
      entity.getFloorId(),
      entity.getEntityId());
  }
}
