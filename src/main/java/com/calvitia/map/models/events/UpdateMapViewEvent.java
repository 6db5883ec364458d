/*
 * Describes one camera change for the map view: a type from the ROTATE, ZOOM, TILT or RECENTER
 * constants, a value for that change and an animation duration in seconds.
 */
package com.calvitia.map.models.events;

/**
 * MapView Animate Camera Event
 */
public class UpdateMapViewEvent {

  public final static short ROTATE = 0;
  public final static short ZOOM = 1;
  public final static short TILT = 2;
  public final static short RECENTER = 3;

  private short type;
  private float value;
  private float durationSeconds;

  /**
   * Sets the animation duration to 0.25 seconds when the caller gives none.
   */
  public UpdateMapViewEvent(final short type, final float value) {
    this.type = type;
    this.value = value;
    this.durationSeconds = 0.25f;
  }

  public UpdateMapViewEvent(final short type, final float value, final float durationSeconds) {
    this.type = type;
    this.value = value;
    this.durationSeconds = durationSeconds;
  }

  public short getType() {
    return type;
  }

  public float getValue() {
    return value;
  }

  public float getDurationSeconds() {
    return durationSeconds;
  }
}
