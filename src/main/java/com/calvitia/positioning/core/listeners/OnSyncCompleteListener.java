package com.calvitia.positioning.core.listeners;

/** Told when a sync pass of the unsent data has ended. */
public interface OnSyncCompleteListener {

    void onSyncComplete();
}
