package com.calvitia.map.utils;

import android.content.Context;

/** Converts between density-independent pixels and pixels on the device's screen. */
public final class UnitsConverter {
    private UnitsConverter() {
    }

    public static int dpToPx(float dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static int pxToDp(int px, Context context) {
        return Math.round(px / context.getResources().getDisplayMetrics().density);
    }
}
