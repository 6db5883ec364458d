package com.calvitia.corepositioning.cppObjects.swig;

/** Answer to the core's request for marketing content: it goes back to the core that asked. */
public class MarketingDataCallback {
    private final CalvitiaPositioningCpp core;

    MarketingDataCallback(CalvitiaPositioningCpp core) {
        this.core = core;
    }

    public void onMarketingDataReady(int requestType, boolean available, Object data) {
        core.onMarketingDataReady(requestType, available, data);
    }
}
