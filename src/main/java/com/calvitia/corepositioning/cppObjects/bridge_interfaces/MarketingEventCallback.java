/*
 * Told when the user enters (1) or leaves (2) a marketing alert's zone; entering also requests
 * content for the alert's type.
 */
package com.calvitia.corepositioning.cppObjects.bridge_interfaces;

import com.calvitia.corepositioning.cppObjects.swig.MarketingDataCallback;

public interface MarketingEventCallback {
    void onMarketingContentRequest(int actionType, MarketingDataCallback marketingDataCallback);

    void onMarketingEvent(int marketingAction, String eventId, String eventInfo);
}
