/*
 * Besides each position, the core reports animated steps, flagged on reaching their destination,
 * and whether the position should be shown.
 */
package com.calvitia.corepositioning.cppObjects.bridge_interfaces;

import com.calvitia.corepositioning.cppObjects.swig.Position;

/** The core reports positions through this. */
public interface PositioningCallback {
    void onPositionChange(Position position);

    void onPositionAnimationEvent(Position position, boolean isAtDestination);

    void setPositionVisibility(boolean visible);
}
