package com.calvitia.positioning.interfaces;

/** Told when the app goes to the foreground or the background. */
public interface AppForegroundBackgroundListener {
    void onAppForeground();

    void onAppBackground();
}
