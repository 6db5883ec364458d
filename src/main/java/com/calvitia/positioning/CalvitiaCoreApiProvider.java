package com.calvitia.positioning;

/** Implemented by a host (an Activity) that owns the CoreApi its fragments use. */
public interface CalvitiaCoreApiProvider {
    CoreApi provideCalvitiaCoreApi();
}
