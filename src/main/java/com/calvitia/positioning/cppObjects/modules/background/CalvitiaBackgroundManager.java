/*
 * Tracks whether the whole app process is in the foreground or the background through a single
 * shared instance. init creates a lifecycle observer that carries the caller's listener and
 * registers it with the process lifecycle on the main thread. stop unregisters the observer and
 * discards it, and getLastKnownState turns the observer's integer state into an enum. Registration
 * and removal are both posted to the main looper, so they happen later than the call that requests
 * them.
 */
package com.calvitia.positioning.cppObjects.modules.background;

import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwner;

public class CalvitiaBackgroundManager {

    /**
     * Created lazily; getInstance is synchronized so that concurrent first calls still yield one
     * instance.
     */
    private static CalvitiaBackgroundManager instance = null;
    private CalvitiaBaseApplication baseApplication;


    private CalvitiaBackgroundManager() {
    }

    public synchronized static CalvitiaBackgroundManager getInstance() {
        if (instance == null) {
            instance = new CalvitiaBackgroundManager();
        }
        return instance;
    }

    /**
     * The observer is created only when none exists, so a second init before stop keeps the first
     * listener and ignores the new one.
     */
    public void init(CalvitiaBackgroundManagerListener listener) {
        if (baseApplication == null) {
            this.baseApplication = new CalvitiaBaseApplication(listener);
        }
        //throws IllegalStateException if invoked from a background thread.
        new Handler(Looper.getMainLooper()).post(()->{
            // A stop posted earlier may already have run and cleared the field, so the observer is
            // rebuilt before it is registered.
            if (baseApplication == null) {
                this.baseApplication = new CalvitiaBaseApplication(listener);
            }
            registerObserver();
        });
    }

    private void registerObserver() {
        ProcessLifecycleOwner.get()
            .getLifecycle()
            .addObserver(baseApplication);
    }

    public void stop() {
        //throws IllegalStateException if invoked from a background thread.
        new Handler(Looper.getMainLooper()).post(()-> {
            unregisterObserver();
        });
    }

    private void unregisterObserver() {
        if (baseApplication != null) {
            ProcessLifecycleOwner.get()
                    .getLifecycle()
                    .removeObserver(baseApplication);
        }
        // Clearing the field lets the next init build a fresh observer with its new listener.
        baseApplication = null;
    }

    /**
     * Returns UNKNOWN before init, after stop, and before the first start or stop event, while the
     * observer's state is still -1.
     */
    public LastKnownState getLastKnownState() {
        if (baseApplication != null) {
            switch (baseApplication.getState()) {
                case 0:
                    return LastKnownState.BACKGROUND;
                case 1:
                    return LastKnownState.FOREGROUND;
                default:
                    return LastKnownState.UNKNOWN;
            }
        }
        return LastKnownState.UNKNOWN;
    }

    public enum LastKnownState{
      FOREGROUND,
      BACKGROUND,
      UNKNOWN
    }
    public interface CalvitiaBackgroundManagerListener {
        void onAppForeground();

        void onAppBackground();
    }


}
