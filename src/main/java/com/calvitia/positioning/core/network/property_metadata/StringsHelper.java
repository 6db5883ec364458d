package com.calvitia.positioning.core.network.property_metadata;

import com.google.gson.Gson;

/** Text forms of objects for logs. */
public class StringsHelper {

    /** A bottom sheet state's name (BottomSheetBehavior.STATE_EXPANDED is "EXPANDED"…), for logs. */
    public static String BottomSheetBehaviorStateAsString(int state) {
        switch (state) {
            case 1: return "DRAGGING";
            case 2: return "SETTLING";
            case 3: return "EXPANDED";
            case 4: return "COLLAPSED";
            case 5: return "HIDDEN";
            case 6: return "HALF_EXPANDED";
            default: return "UNKNOWN(" + state + ")";
        }
    }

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
