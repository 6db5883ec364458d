package com.calvitia.corepositioning.cppObjects.swig;

/** What the user did with marketing content. */
public enum MarketingInteractionType {
    VIEWED,
    OPENED,
    DISMISSED;

    public final int swigValue() {
        return ordinal();
    }
}
