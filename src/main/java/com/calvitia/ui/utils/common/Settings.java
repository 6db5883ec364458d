package com.calvitia.ui.utils.common;

/** The UI's display settings, read where distances are shown. */
public final class Settings {
    private Settings() {
    }

    /** The units distances are shown in: METRIC (metres, km) or IMPERIAL (feet, miles). */
    public static final class DistanceUnits {
        public static final int METRIC = 1;
        public static final int IMPERIAL = 2;

        /** The units in use: PreferenceManager's distance preference, set there. */
        public static int current = METRIC;

        private DistanceUnits() {
        }
    }
}
