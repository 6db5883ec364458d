package com.calvitia.ui.map;

/** What the map screen currently shows about the selected place. */
public enum MapStatus {
    /** Nothing selected. */
    NONE,
    /** The entity nearest to the user among a search result's places is selected. */
    ENTITY_NEAREST,
    /** One given entity is selected. */
    ENTITY_SPECIFIC
}
