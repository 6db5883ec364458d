/*
 * Converts a distance in meters into a whole-number value paired with a unit label, choosing miles
 * or feet on the imperial side and kilometers or meters on the metric side, and returning null
 * when the rounded value is zero. The nested Distance holds that pair, formats it as "value unit"
 * text, and builds a TtsSpan measure so speech output reads the unit as a word.
 */
package com.calvitia.ui.utils;

import android.text.style.TtsSpan;

public class DistanceStringHelper {

    public static Distance getRoundedImperialDistanceString(final double distanceMeters)
    {
        // 3.28084 feet per meter and 5280 feet per mile; 1610 m gives about 5282 ft, which rounds
        // to 1 mile, while 1600 m gives about 5249 ft and stays in feet.
        final double distanceFeet = distanceMeters * 3.28084;
        if (distanceFeet > 5280)
        {
            final long roundedDistanceMiles = Math.round(distanceFeet / 5280);
            if (roundedDistanceMiles > 0)
            {
                return new Distance(roundedDistanceMiles, "miles");

            }
        }
        else
        {
            final long roundedDistanceFeet = Math.round(distanceFeet);
            if (roundedDistanceFeet > 0)
            {
                return new Distance(roundedDistanceFeet, "ft");

            }
        }
        // Reached only when rounding gives zero, e.g. 0.1 m is 0.33 ft, which rounds to 0, so
        // callers must handle null.
        return null;
    }

    public static Distance getRoundedMetricDistanceString(final double distance)
    {
        // Input is in meters; 1500 m rounds 1.5 up to 2 km, while exactly 1000 m stays in the
        // meter branch as "1000 m".
        if (distance > 1000)
        {
            final long roundedDistanceKilometers = Math.round(distance / 1000);
            if (roundedDistanceKilometers > 0)
            {
                return new Distance(roundedDistanceKilometers, "km");
            }
        }
        else
        {
            final long roundedDistanceMeters = Math.round(distance);
            if (roundedDistanceMeters > 0)
            {
                return new Distance(roundedDistanceMeters, "m");
            }
        }
        return null;
    }

    public static class Distance {
        private final long value;
        private final String unit;

        public Distance(final long value, final String unit) {
            this.value = value;
            this.unit = unit;
        }

        public long getValue() {
            return value;
        }

        public String getUnit() {
            return unit;
        }

        /**
         * Maps short and long unit labels to the singular word a TtsSpan measure expects; any
         * other label yields null, while every label this class creates ("ft", "m", "km", "miles")
         * has a mapping.
         */
        public String getUnitSingular() {
            String unitSingular = null;
            switch (this.unit.trim()) {
                case "ft":
                case "foot":
                case "feet":
                case "feets":
                    unitSingular = "foot";
                    break;
                case "m":
                case "meter":
                case "meters":
                    unitSingular = "meter";
                    break;
                case "mi":
                case "mile":
                case "miles":
                    unitSingular = "mile";
                    break;
                case "km":
                case "kilometer":
                case "kilometers":
                    unitSingular = "kilometer";
                    break;
            }
            return unitSingular;
        }

        public String asString()
        {
            // A zero value formats as an empty string instead of "0 unit".
            if (this.value == 0) {
                return "";
            } else {
                return this.value + " " + this.unit;
            }
        }

        @Override
        public String toString()
        {
            if (this.value == 0) {
                return "";
            } else {
                return this.value + " " + this.unit;
            }
        }

        /**
         * Returns null when the unit has no singular mapping, so callers must check before
         * attaching the span.
         */
        public TtsSpan asSpan() {
            final String unitSingular = getUnitSingular();
            if (unitSingular != null) {
                return new TtsSpan.MeasureBuilder().setNumber(this.value).setUnit(unitSingular).build();
            }
            return null;
        }
    }
}
