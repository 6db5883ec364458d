/*
 * Pairs a core zone-change confirmation request with the private API, so whoever receives it can
 * read the request and answer through sendResponse without holding an API reference of its own.
 */
package com.calvitia.positioning.coreObjects;

import com.calvitia.corepositioning.cppObjects.swig.ZoneChangeConfirmationRequest;
import com.calvitia.corepositioning.cppObjects.swig.ZoneChangeConfirmationResponse;
import com.calvitia.positioning.CalvitiaPrivateApi;

/** The core's request to confirm a zone change, and the way to answer it. */
public class ZoneChangeConfirmation {
    private final CalvitiaPrivateApi privateApi;
    private final ZoneChangeConfirmationRequest request;

    public ZoneChangeConfirmation(CalvitiaPrivateApi privateApi, ZoneChangeConfirmationRequest request) {
        this.privateApi = privateApi;
        this.request = request;
    }

    public ZoneChangeConfirmationRequest getRequest() {
        return request;
    }

    /**
     * Passes the answer straight to the private API's setter; the stored request is not sent along
     * with it.
     */
    public void sendResponse(ZoneChangeConfirmationResponse response) {
        privateApi.setAssistPosZoneChangeConfirmationResponse(response);
    }
}
