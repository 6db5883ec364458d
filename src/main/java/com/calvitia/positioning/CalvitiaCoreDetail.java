package com.calvitia.positioning;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import com.calvitia.corepositioning.cppObjects.swig.MercatorZone;

import java.util.List;

/**
 * How the SDK is started: the foreground service's notification and, for a simulated user, the
 * path to walk. One instance is kept for the process once set.
 */
public class CalvitiaCoreDetail {
    private static CalvitiaCoreDetail instance;

    private final CalvitiaForegroundServiceDetails foregroundServiceDetails;
    private final List<MercatorZone> simulatorUserPath;
    private final Float simulatorWalkSpeedMultiplier;

    private CalvitiaCoreDetail(Builder builder) {
        this.foregroundServiceDetails = builder.foregroundServiceDetails;
        this.simulatorUserPath = builder.simulatorUserPath;
        this.simulatorWalkSpeedMultiplier = builder.simulatorWalkSpeedMultiplier;
    }

    public static synchronized void set(CalvitiaCoreDetail coreDetail) {
        instance = coreDetail;
    }

    /** Null until {@link #set} is called. */
    public static synchronized CalvitiaCoreDetail get() {
        return instance;
    }

    public CalvitiaForegroundServiceDetails getForegroundServiceDetails() {
        return foregroundServiceDetails;
    }

    /** Null when the core positions the real user. */
    public List<MercatorZone> getSimulatorUserPath() {
        return simulatorUserPath;
    }

    public Float getSimulatorWalkSpeedMultiplier() {
        return simulatorWalkSpeedMultiplier;
    }

    public static class Builder {
        private CalvitiaForegroundServiceDetails foregroundServiceDetails;
        private List<MercatorZone> simulatorUserPath;
        private Float simulatorWalkSpeedMultiplier;

        /** The notification gets the SDK's title and text and a location icon. */
        public Builder(Context context) {
            foregroundServiceDetails = new CalvitiaForegroundServiceDetails(
                    android.R.drawable.ic_menu_mylocation,
                    R.string.foreground_service_notification_title,
                    R.string.foreground_service_notification_content);
        }

        /** The app's own notification icon, title and text, in place of the SDK's. */
        public Builder setForegroundServiceDetails(CalvitiaForegroundServiceDetails foregroundServiceDetails) {
            this.foregroundServiceDetails = foregroundServiceDetails;
            return this;
        }

        /** A simulated user walks this path (at 1.2 m/s) instead of the device being positioned. */
        public Builder setSimulatorUserPath(List<MercatorZone> simulatorUserPath) {
            this.simulatorUserPath = simulatorUserPath;
            return this;
        }

        /** Makes the simulated user walk this many times faster. */
        public Builder setSimulatorWalkSpeedMultiplier(Float simulatorWalkSpeedMultiplier) {
            this.simulatorWalkSpeedMultiplier = simulatorWalkSpeedMultiplier;
            return this;
        }

        /** The activity that a tap on the notification opens. */
        public Builder setActivityName(Class<? extends AppCompatActivity> activityClass) {
            foregroundServiceDetails.setActivityClass(activityClass);
            return this;
        }

        public CalvitiaCoreDetail build() {
            return new CalvitiaCoreDetail(this);
        }
    }
}
