package com.calvitia.map.utils;

import com.carto.graphics.Color;

/** The map's colours: route paths, entities drawn as vector elements, and label text. */
public final class Colours {
    private static final int DEFAULT_TEXT_COLOR = 0xff333333;

    private Colours() {
    }

    /** Route paths: blue ahead of the user, gray where the user has been (the blue dot's two colours). */
    public static final class Calvitia {
        public static final int PATH_COLOR_BLUE = 0xff0a7aff;
        public static final int PATH_COLOR_GRAY = 0xff666666;

        private Calvitia() {
        }
    }

    /** The fill of an entity drawn as a polygon (a property's own entities): light gray. */
    public static Color entityFillColor() {
        return new Color(0xffe0e0e0);
    }

    /** The outline of an entity drawn as a polygon: the route paths' gray. */
    public static Color entityLineColor() {
        return new Color(Calvitia.PATH_COLOR_GRAY);
    }

    /** Dark gray, readable on the light base maps. */
    public static Color defaultTextColor() {
        return new Color(DEFAULT_TEXT_COLOR);
    }

    /** The same dark gray as defaultTextColor, as "#RRGGBB". */
    public static String defaultOverlayTextColorHex() {
        return String.format("#%06X", DEFAULT_TEXT_COLOR & 0xffffff);
    }

    /** The 0xRRGGBB colour with an opacity between 0 and 1. */
    public static Color GetColor(int rgb, float alpha) {
        return new Color((short) ((rgb >> 16) & 0xff), (short) ((rgb >> 8) & 0xff), (short) (rgb & 0xff), (short) Math.round(alpha * 255));
    }
}
