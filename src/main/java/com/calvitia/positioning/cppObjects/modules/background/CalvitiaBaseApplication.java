package com.calvitia.positioning.cppObjects.modules.background;

import androidx.annotation.NonNull;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * Holds the last app state seen and tells the listener of each change. It starts at -1, so the
 * manager reports UNKNOWN until it changes.
 */
final class CalvitiaBaseApplication implements DefaultLifecycleObserver {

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
    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        state = 1;
        listener.onAppForeground();
    }

    /** The app's last activity stopped: background. */
    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        state = 0;
        listener.onAppBackground();
    }
}
