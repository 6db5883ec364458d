/*
 * Forwards screen, search, marketing and map analytics events, plus location-reporting and
 * collection-mode settings, to a native analytics manager reached through a shared private API.
 * The private API is a static field installed with setPrivateApi. Every method looks it up at call
 * time and drops the call silently when it or its analytics manager is null, so events sent before
 * setup or after onDestroy are lost without an error. Callers build optional event context with
 * AnalyticsBundleBuilder and pass the bundle to the two-argument updateScreen or to
 * addSearchEvent.
 */
package com.calvitia.positioning;

import com.google.gson.annotations.Expose;
import com.calvitia.corepositioning.cppObjects.swig.AnalyticsBundleContent;
import com.calvitia.corepositioning.cppObjects.swig.MapAnalyticsActionType;
import com.calvitia.corepositioning.cppObjects.swig.MarketingEventType;
import com.calvitia.corepositioning.cppObjects.swig.MarketingInteractionType;
import com.calvitia.corepositioning.cppObjects.swig.MobileAnalyticsManager;
import com.calvitia.positioning.coreObjects.ISearchable;
import com.calvitia.positioning.coreObjects.Waypoint;
import com.calvitia.positioning.coreObjects.WaypointHelper;

public class CalvitiaAnalyticsApi implements CoreApi.AnalyticsManager {
    private static CalvitiaAnalyticsApi instance;
    /**
     * Static, so it is shared with whatever instance getInstance returns; onDestroy resets it to
     * null, and only setPrivateApi sets it again.
     */
    private static CalvitiaPrivateApi privateApi;

    /**
     * Creates the single instance lazily; synchronized so two first calls cannot each construct
     * one.
     */
    public static synchronized CalvitiaAnalyticsApi getInstance() {
        if (instance == null){
            instance = new CalvitiaAnalyticsApi();
        }
        return instance;
    }

    private CalvitiaAnalyticsApi() {
        // no instance
    }

    static void setPrivateApi(CalvitiaPrivateApi api) {
        privateApi = api;
    }

    @Override
    public void updateScreen(String screenName) {
        // The manager is fetched on every call rather than cached, so a private API installed or
        // replaced later is picked up.
        MobileAnalyticsManager mobileAnalyticsManager = (privateApi != null) ? privateApi.getMobileAnalyticsManager() : null;
        if (mobileAnalyticsManager != null) {
            mobileAnalyticsManager.updateCurrentScreen(screenName);
        }
    }

    /**
     * Allows user to update current screen.
     * @param screenName A name for current screen
     * @param bundleContent {@link CalvitiaAnalyticsApi.AnalyticsBundleBuilder#build()} analytics bundle content
     */
    @Override
    public void updateScreen(String screenName, AnalyticsBundleContent bundleContent){
        MobileAnalyticsManager mobileAnalyticsManager = (privateApi != null) ? privateApi.getMobileAnalyticsManager() : null;
        if (mobileAnalyticsManager != null) {
            mobileAnalyticsManager.updateCurrentScreen(screenName,bundleContent);
        }
    }

    public static class AnalyticsBundleBuilder {
        /**
         * Each builder has one content object, and build returns that same object, so setter calls
         * made after build still change the content already handed out.
         */
        private final AnalyticsBundleContent analyticsBundleContent = new AnalyticsBundleContent();

        public AnalyticsBundleBuilder setCategoryName(String categoryName) {
            analyticsBundleContent.addCategory(categoryName);
            return this;
        }

        public AnalyticsBundleBuilder setPropertyId(int propertyId) {
            analyticsBundleContent.addPropertyId(propertyId);
            return this;
        }

        public AnalyticsBundleBuilder setWaypoint(Waypoint waypoint) {
            // The waypoint is unwrapped to its native form; a null waypoint throws
            // NullPointerException here.
            analyticsBundleContent.addWaypoint(waypoint.getCppWaypoint());
            return this;
        }

        public AnalyticsBundleBuilder setCampaignId(String campaignId){
            analyticsBundleContent.addCampaignId(campaignId);
            return this;
        }

        public AnalyticsBundleContent build() {
            return analyticsBundleContent;
        }
    }

    /**
     * Holds the data of a search made by the user.
     */
    public static class SearchData {
        @Expose
        public final String searchBarId;
        @Expose
        public final String searchString;
        @Expose
        public final String selectedResultString;

        public SearchData(String searchBarId, String searchString, String selectedResultString) {
            this.searchBarId = searchBarId;
            this.searchString = searchString;
            this.selectedResultString = selectedResultString;
        }
    }

    @Override
    public void addSearchEvent(String searchString, String intentId, String searchRequestId, AnalyticsBundleContent searchData) {
        // Any null argument drops the event before the manager is consulted; the native call takes
        // its arguments in the order intent id, request id, bundle, search string.
        if (intentId == null || searchRequestId == null || searchString == null || searchData == null) {
            return;
        }

        MobileAnalyticsManager mobileAnalyticsManager = (privateApi != null) ? privateApi.getMobileAnalyticsManager() : null;
        if (mobileAnalyticsManager != null) {
            mobileAnalyticsManager.addSearchEvent(intentId,searchRequestId,searchData,searchString);
        }
    }

    @Override
    public void addMarketingAnalyticsEvent(String eventTitle, MarketingEventType customTags, MarketingInteractionType interactionType) {
        MobileAnalyticsManager mobileAnalyticsManager = (privateApi != null) ? privateApi.getMobileAnalyticsManager() : null;
        if (mobileAnalyticsManager != null) {
            mobileAnalyticsManager.addMarketingAnalyticsEvent(eventTitle,customTags,interactionType);
        }
    }

    public void addMapAnalyticsEvent(ISearchable iSearchable,MapAnalyticsActionType actionType){
        if (iSearchable == null) {
            return;
        }

        // The searchable is converted to a waypoint first; items the helper returns null for are
        // not reported.
        Waypoint wp = WaypointHelper.from(iSearchable);
        if (wp == null) {
            return;
        }

        MobileAnalyticsManager mobileAnalyticsManager = (privateApi != null) ? privateApi.getMobileAnalyticsManager() : null;
        if (mobileAnalyticsManager != null) {
            mobileAnalyticsManager.addMapAnalyticsEvent(wp.getCppWaypoint(), actionType);
        }
    }

    @Override
    public void enableLocationReporting(boolean enable) {
        if (privateApi != null) {
            privateApi.enablePostUserPosition(enable);
        }
    }

    @Override
    public void setAnalyticsCollectionMode(int mode) {
        if (privateApi != null) {
            privateApi.setAnalyticsCollectionMode(mode);
        }
    }

    /**
     * Clears both statics, so the next getInstance builds a fresh instance, and every call is a
     * no-op until setPrivateApi runs again.
     */
    public static void onDestroy() {
        privateApi = null;
        instance = null;
    }
}
