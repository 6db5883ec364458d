package com.calvitia.positioning;

/** Progress messages the SDK sends while it starts. */
public enum MessageType {
    CHECK_LICENCE,
    PREPARE_PROPERTY_LIST
}
