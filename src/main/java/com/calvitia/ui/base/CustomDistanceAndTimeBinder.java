package com.calvitia.ui.base;

import android.widget.TextView;

import com.calvitia.ui.R;
import com.calvitia.ui.utils.DistanceStringHelper;
import com.calvitia.ui.utils.common.Settings;

/** Writes a distance (in the units of Settings.DistanceUnits) and a walking time into text views. */
public final class CustomDistanceAndTimeBinder {
    private CustomDistanceAndTimeBinder() {
    }

    /** "120 m", "2 km", "400 ft", "1 miles"; empty when the distance rounds to nothing. */
    public static void loadDistance(TextView textView, float distanceMeters) {
        textView.setText(distanceText(distanceMeters));
    }

    /** The distance as loadDistance writes it (the layouts' data binding shows it so too). */
    public static String distanceText(double distanceMeters) {
        DistanceStringHelper.Distance distance = Settings.DistanceUnits.current == Settings.DistanceUnits.IMPERIAL
                ? DistanceStringHelper.getRoundedImperialDistanceString(distanceMeters)
                : DistanceStringHelper.getRoundedMetricDistanceString(distanceMeters);
        return distance == null ? "" : distance.asString();
    }

    /** Whole minutes ("3 min"), or "less than 1 min" below half a minute. */
    public static void loadTime(TextView textView, double timeMinutes) {
        long minutes = Math.round(timeMinutes);
        textView.setText(minutes > 0
                ? textView.getContext().getString(R.string._min, minutes)
                : textView.getContext().getString(R.string.less_than_x_min, 1));
    }
}
