package com.calvitia.map.utils;

import android.content.Context;

/** Converts density-independent pixels to pixels on the device's screen. */
public final class UnitsConverter {
    private UnitsConverter() {
    }

    public static int dpToPx(float dp, Context context) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
