package com.calvitia.map.map_overlay;

import com.carto.styles.TextStyleBuilder;
import com.calvitia.map.utils.Colours;

/** The map overlays' default styles. */
public final class Defaults {
    private static final float TEXT_SIZE = 12;

    private Defaults() {
    }

    /** Overlay labels: 12-point text in the default text colour. */
    public static TextStyleBuilder defaultTextStyleBuilder() {
        TextStyleBuilder builder = new TextStyleBuilder();
        builder.setFontSize(TEXT_SIZE);
        builder.setColor(Colours.defaultTextColor());
        return builder;
    }
}
