/*
 * Checks the distance strings shown and spoken during navigation: metric rounds to whole meters
 * and switches to kilometers at 1000 m or more after rounding, imperial switches from feet to
 * miles above a mile, and a distance that rounds to nothing or is negative gives null.
 */
package com.calvitia.ui.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.text.style.TtsSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The distances that navigation and the steps list show and speak. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DistanceStringHelperTest {

    @Test
    public void metricDistanceRoundsToMetersThenKilometers() {
        // 999.6 rounds to 1000 and stays in meters; 1499 gives 1 km and 1500 rounds half up to 2
        // km.
        assertEquals("1000 m", DistanceStringHelper.getRoundedMetricDistanceString(999.6).asString());
        assertEquals("1 km", DistanceStringHelper.getRoundedMetricDistanceString(1499).asString());
        assertEquals("2 km", DistanceStringHelper.getRoundedMetricDistanceString(1500).asString());
        // 0.4 rounds to 0, which gives no string.
        assertNull(DistanceStringHelper.getRoundedMetricDistanceString(0.4));
    }

    @Test
    public void imperialDistanceSwitchesToMilesAboveAMile() {
        // 1500 m is 4921.26 ft, shown as 4921 ft; 2000 m is 1.24 miles, shown as "1 miles".
        assertEquals("4921 ft", DistanceStringHelper.getRoundedImperialDistanceString(1500).asString());
        assertEquals("1 miles", DistanceStringHelper.getRoundedImperialDistanceString(2000).asString());
        assertNull(DistanceStringHelper.getRoundedImperialDistanceString(-3));
    }

    @Test
    public void spokenSpanTakesTheSingularUnit() {
        TtsSpan span = DistanceStringHelper.getRoundedImperialDistanceString(2000).asSpan();
        assertEquals(TtsSpan.TYPE_MEASURE, span.getType());
        // The spoken unit is singular even though the text reads "miles".
        assertEquals("mile", span.getArgs().getString(TtsSpan.ARG_UNIT));
        // A yard unit gets no spoken span.
        assertNull(new DistanceStringHelper.Distance(3, "yd").asSpan());
    }
}
