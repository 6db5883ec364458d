/*
 * Holds one integer event type, fixed at construction and read back through its getter.
 */
package com.calvitia.map.models.events;

/**
 * General Map Event
 */
public class MapEvent {

  private int eventType;

  public MapEvent(final int eventType) {
    this.eventType = eventType;
  }

  public int getEventType() {
    return eventType;
  }
}
