package com.calvitia.corepositioning.cppObjects.swig;

/** Answer to the core's request for marketing content. */
public class MarketingDataCallback {
    public void onMarketingDataReady(int requestType, boolean available, Object data) {
        throw new UnsupportedOperationException("marketing content");
    }
}
