package com.calvitia.positioning.core.network.property_metadata;

import com.google.gson.Gson;

/** Text forms of objects for logs. */
public class StringsHelper {

    /**
     * The object as JSON, or String.valueOf(object) when it cannot be serialized.
     */
    public static String asString(Object object) {
        try {
            return new Gson().toJson(object);
        } catch (Exception e) {
            return String.valueOf(object);
        }
    }
}
