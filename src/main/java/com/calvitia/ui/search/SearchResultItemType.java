/*
 * Integer constants for the kinds of search result rows, with asString turning a kind into its
 * name. The class holds only constants and cannot be instantiated.
 */
package com.calvitia.ui.search;

/** The kinds of search result rows (SearchResultItem.type), which are also their view types. */
public final class SearchResultItemType {
    /**
     * The values need only be distinct. A new kind also needs a case in asString, or it is
     * reported as "UNKNOWN".
     */
    public static final int HEADER = 0;
    public static final int SAMPLE_HEADER = 10;
    public static final int PROPERTY = 21;
    public static final int BUILDING = 31;
    public static final int CATEGORY = 41;
    public static final int OUTDOOR_STORE = 50;
    public static final int STORE_INSIDE_PROPERTY = 55;
    public static final int FEED = 60;
    public static final int TAG = 70;
    public static final int MAP_OVERLAY = 75;
    public static final int ALERT = 80;

    /**
     * The constructor is private, so no instances can be made.
     */
    private SearchResultItemType() {
    }

    /** The kind's name, as recent searches and analytics record it; "UNKNOWN" for any other number. */
    public static String asString(int type) {
        // For example, asString(55) gives "STORE_INSIDE_PROPERTY", and asString(1) gives
        // "UNKNOWN".
        switch (type) {
            case HEADER:
                return "HEADER";
            case SAMPLE_HEADER:
                return "SAMPLE_HEADER";
            case PROPERTY:
                return "PROPERTY";
            case BUILDING:
                return "BUILDING";
            case CATEGORY:
                return "CATEGORY";
            case OUTDOOR_STORE:
                return "OUTDOOR_STORE";
            case STORE_INSIDE_PROPERTY:
                return "STORE_INSIDE_PROPERTY";
            case FEED:
                return "FEED";
            case TAG:
                return "TAG";
            case MAP_OVERLAY:
                return "MAP_OVERLAY";
            case ALERT:
                return "ALERT";
            default:
                return "UNKNOWN";
        }
    }
}
