package com.calvitia.map.models.interfaces;

/** A map item that is set up once before use and can be built anew. */
public interface IsMapItemInitialized {
    boolean isInitialized();

    void setInitialized(boolean initialized);

    /** Builds the item anew; it then counts as not set up. */
    void reInitialize();
}
