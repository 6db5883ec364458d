/*
 * Pairs an estimate string with the long time it was fetched, both set by the constructor and only
 * read afterwards; the constructor always replaces the field initializers.
 */
package com.calvitia.ui.models.beans.map;

public class SearchResultCached {
    private String estimate = "";
    private long fetchedTime = 0;

    public SearchResultCached(String estimate, long fetchedTime) {
        this.estimate = estimate;
        this.fetchedTime = fetchedTime;
    }

    public String getEstimate() {
        return estimate;
    }

    public long getFetchedTime() {
        return fetchedTime;
    }
}
