package com.calvitia.ui;

/** The ui module's build constants; this build has one variant, a release build. */
public final class BuildConfig {
    /** Extra debug logging. */
    public static final boolean DEBUG = false;

    private BuildConfig() {
    }
}
