package com.calvitia.corepositioning.cppObjects.swig;

/** What a marketing interaction was about. */
public enum MarketingEventType {
    ALERT,
    CAMPAIGN;

    public final int swigValue() {
        return ordinal();
    }
}
