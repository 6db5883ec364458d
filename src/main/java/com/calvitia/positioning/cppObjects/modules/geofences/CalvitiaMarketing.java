package com.calvitia.positioning.cppObjects.modules.geofences;

import com.calvitia.corepositioning.cppObjects.bridge_interfaces.MarketingEventCallback;
import com.calvitia.corepositioning.cppObjects.swig.MarketingDataCallback;

import java.util.HashSet;

/**
 * CalvitiaMarketing handles registered listeners for the marketing events.
 * Marketing content requests are forwarded to all listeners through
 * {@link MarketingEventCallback#onMarketingContentRequest(int, MarketingDataCallback)},
 * and marketing events through {@link MarketingEventCallback#onMarketingEvent(int, String, String)}.
 */
public class CalvitiaMarketing implements MarketingEventCallback {
    // Every marketing request or event received from the core is forwarded to all registered listeners
    private final HashSet<MarketingEventCallback> listeners = new HashSet<>();

    @Override
    public void onMarketingContentRequest(int actionType, MarketingDataCallback marketingDataCallback) {
        // The same callback marketingDataCallback goes to every listener, so with several
        // listeners each may answer it.
        // Nobody can answer the request, so report that no data is available
        if (listeners.isEmpty() && marketingDataCallback != null)
            marketingDataCallback.onMarketingDataReady(actionType, false, null);

        // With listeners present, answering marketingDataCallback is left entirely to them.
        for (MarketingEventCallback l : listeners) {
            if (l != null) l.onMarketingContentRequest(actionType, marketingDataCallback);
        }
    }

    @Override
    public void onMarketingEvent(int marketingAction, String eventId, String eventInfo) {
        // A null listener is skipped, as in the content request.
        for (MarketingEventCallback l : listeners) {
            if (l != null) l.onMarketingEvent(marketingAction, eventId, eventInfo);
        }
    }

    /***
     * Subscribes listener to the CalvitiaMarketing Event Callback.
     * @param listener callback.
     */
    public void registerMarketingEventListener(MarketingEventCallback listener) {
        // A HashSet holds each listener once, so a repeated register has no effect; null is
        // accepted and skipped on dispatch.
        listeners.add(listener);
    }

    /***
     * Unregisters listener to the MarketingEventCallback.
     * @param listener listener to be removed.
     */
    public void unRegisterMarketingEventListener(MarketingEventCallback listener) {
        listeners.remove(listener);
    }
}
