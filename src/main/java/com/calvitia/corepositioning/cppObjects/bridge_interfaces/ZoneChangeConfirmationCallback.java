package com.calvitia.corepositioning.cppObjects.bridge_interfaces;

import com.calvitia.corepositioning.cppObjects.swig.ZoneChangeConfirmationRequest;

/** The core asks for a zone change confirmation through this. */
public interface ZoneChangeConfirmationCallback {
    void onZoneChangeConfirmationRequest(ZoneChangeConfirmationRequest request);
}
