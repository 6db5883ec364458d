package com.calvitia.positioning.cppObjects.modules.background;

import androidx.lifecycle.LifecycleObserver;

/**
 * Holds the last app state seen. It starts at -1, so the manager reports UNKNOWN until it changes.
 */
final class CalvitiaBaseApplication implements LifecycleObserver {

    // 0 = background, 1 = foreground, anything else = unknown
    private int state = -1;

    private final CalvitiaBackgroundManager.CalvitiaBackgroundManagerListener listener;

    CalvitiaBaseApplication(CalvitiaBackgroundManager.CalvitiaBackgroundManagerListener listener) {

        this.listener=listener;

    }


    public final int getState() {
        return state;
    }
}
