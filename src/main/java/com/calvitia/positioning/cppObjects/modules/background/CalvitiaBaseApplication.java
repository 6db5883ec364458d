/*
 * Records the most recent process start or stop as an integer state and forwards each event to the
 * listener it was built with.
 */
package com.calvitia.positioning.cppObjects.modules.background;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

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

    /** The app's first activity started: foreground. */
    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    void onAppForeground() {
        // The state is set before the listener runs, so a listener that calls getState sees the
        // new value.
        state = 1;
        listener.onAppForeground();
    }

    /** The app's last activity stopped: background. */
    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    void onAppBackground() {
        state = 0;
        listener.onAppBackground();
    }
}
