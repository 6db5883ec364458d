package com.calvitia.positioning.interfaces;

import com.calvitia.corepositioning.cppObjects.swig.Position;

/** Hears the user's position: each new fix, each animation frame between fixes, and whether it is shown. */
public interface OnPositionChangeListener {
    void onPositionChanged(Position position);

    void onPositionAnimationChanged(Position position);

    void setPositionVisibility(boolean positionVisibility);
}
