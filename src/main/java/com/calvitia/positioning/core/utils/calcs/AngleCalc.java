package com.calvitia.positioning.core.utils.calcs;

/** Arithmetic on angles. */
public class AngleCalc {

    public static final double DEG_TO_RAD = Math.PI / 180.0;

    /**
     * The smallest difference between two angles in radians, from 0 to PI. For example, 0.1 and
     * 2 * PI - 0.1 differ by 0.2.
     */
    public static double angleDiff(double angle1Rad, double angle2Rad) {
        final double diff = Math.abs(angle1Rad - angle2Rad) % (2 * Math.PI);
        return diff > Math.PI ? 2 * Math.PI - diff : diff;
    }

    /**
     * The weighted mean of two angles in degrees, taken on the circle, so 350 and 10 with equal
     * weights give 0, not 180. The result is in [0, 360).
     */
    public static float getWeightedAngle(double weight1, float angle1Deg, double weight2, float angle2Deg) {
        final double sin = weight1 * Math.sin(angle1Deg * DEG_TO_RAD) + weight2 * Math.sin(angle2Deg * DEG_TO_RAD);
        final double cos = weight1 * Math.cos(angle1Deg * DEG_TO_RAD) + weight2 * Math.cos(angle2Deg * DEG_TO_RAD);
        final double deg = Math.toDegrees(Math.atan2(sin, cos));
        return (float) (deg < 0 ? deg + 360 : deg);
    }
}
