package com.calvitia.positioning.core.serialized_files;

/** An item kept by a SerializedFileManager, unique by its id. */
public interface SerializedFileItem {

    int getId();
}
