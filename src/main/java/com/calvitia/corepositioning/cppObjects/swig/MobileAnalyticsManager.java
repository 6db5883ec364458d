package com.calvitia.corepositioning.cppObjects.swig;

/** Records the app's screens, searches, marketing and map events into mobile analytics packages. */
public class MobileAnalyticsManager {
    public void updateCurrentScreen(String screenName) {
        throw new UnsupportedOperationException("mobile analytics");
    }

    public void updateCurrentScreen(String screenName, AnalyticsBundleContent bundleContent) {
        throw new UnsupportedOperationException("mobile analytics");
    }

    public void addSearchEvent(String intentId, String searchRequestId, AnalyticsBundleContent searchData, String searchString) {
        throw new UnsupportedOperationException("mobile analytics");
    }

    public void addMarketingAnalyticsEvent(String eventTitle, MarketingEventType eventType, MarketingInteractionType interactionType) {
        throw new UnsupportedOperationException("mobile analytics");
    }

    public void addMapAnalyticsEvent(CppWaypoint waypoint, MapAnalyticsActionType actionType) {
        throw new UnsupportedOperationException("mobile analytics");
    }
}
