package com.calvitia.ui.search;

/** Implemented by the host of SearchDialogFragment: where taps on results the map can't show go. */
public interface SearchCallbacksProvider {
    /** Null when the host doesn't handle stores outside the properties. */
    SearchCoreSdkCallback getSearchCoreSdkCallback();

    /** Null when the host shows no alerts. */
    SearchAlertCallback getSearchAlertCallback();

    /** Null when the host shows no feed. */
    SearchFeedCallback getSearchFeedCallback();

    /** Opens the list of the properties holding a store found outside the selected property. */
    interface SearchCoreSdkCallback {
        void openGlobalStorePropertyList(Poi poi, String query, String type, String screen);
    }

    interface SearchAlertCallback {
        void openAlertOnMap(String alertId);
    }

    interface SearchFeedCallback {
        void openFeed(String feedId);
    }
}
