package com.calvitia.positioning.core.utils.helpers;

import android.content.Context;

/** Strings the SDK derives from the device, and the names of map style parameters. */
public class StringHelper {

    /**
     * The language of the device's first locale, e.g. "en" or "fr".
     */
    public static String getLanguageCode(Context context) {
        return context.getResources().getConfiguration().getLocales().get(0).getLanguage();
    }

    /**
     * Style parameters of the map's entity layers. Slot i of the two arrays pairs a highlight
     * colour with the regex of the entity ids drawn in it.
     */
    public static class MetaDataElements {
        public static final String[] HIGHLIGHT_COLORS = {
                "highlight_color_1",
                "highlight_color_2",
                "highlight_color_3",
                "highlight_color_4",
                "highlight_color_5"
        };

        public static final String[] HIGHLIGHT_ENTITY_IDS = {
                "highlight_entity_id_regex_1",
                "highlight_entity_id_regex_2",
                "highlight_entity_id_regex_3",
                "highlight_entity_id_regex_4",
                "highlight_entity_id_regex_5"
        };
    }
}
