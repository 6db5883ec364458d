/*
 * Holds four lists, one for each kind of content, and each grows only through its adder. Entries
 * keep the order they were added in, and repeats are kept.
 */
package com.calvitia.corepositioning.cppObjects.swig;

import java.util.ArrayList;
import java.util.List;

/** Extra content attached to a mobile analytics event. */
public class AnalyticsBundleContent {
    private final List<String> categories = new ArrayList<>();
    private final List<Integer> propertyIds = new ArrayList<>();
    private final List<CppWaypoint> waypoints = new ArrayList<>();
    private final List<String> campaignIds = new ArrayList<>();

    /**
     * A null category is stored as is, since the list accepts nulls.
     */
    public void addCategory(String category) {
        categories.add(category);
    }

    public void addPropertyId(int propertyId) {
        propertyIds.add(propertyId);
    }

    public void addWaypoint(CppWaypoint waypoint) {
        waypoints.add(waypoint);
    }

    public void addCampaignId(String campaignId) {
        campaignIds.add(campaignId);
    }
}
