package com.calvitia.ui.managers;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.concurrent.atomic.AtomicBoolean;

/** The app-wide map mode: indoor (inside a selected property) or outdoor; outdoor until set. */
public class ModeManager {
    private static ModeManager instance;

    private final AtomicBoolean inside = new AtomicBoolean(false);
    private final MutableLiveData<Boolean> insideMode = new MutableLiveData<>(false);

    private ModeManager() {
    }

    public static synchronized ModeManager getInstance() {
        if (instance == null) {
            instance = new ModeManager();
        }
        return instance;
    }

    /** Sets the mode the map screen starts in. */
    public void initializeMode(boolean indoor) {
        setInside(indoor);
    }

    public void goIndoor() {
        setInside(true);
    }

    public void goOutdoor() {
        setInside(false);
    }

    /** The mode as observers see it: posted, so it may be set from any thread. */
    public LiveData<Boolean> isInsideMode() {
        return insideMode;
    }

    /** The mode at once, whatever thread set it. */
    public boolean isInside() {
        return inside.get();
    }

    private void setInside(boolean indoor) {
        inside.set(indoor);
        insideMode.postValue(indoor);
    }
}
