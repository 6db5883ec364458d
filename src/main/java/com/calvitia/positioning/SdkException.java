package com.calvitia.positioning;

/** An internal SDK failure. */
public class SdkException extends Exception {
    public SdkException(String message) {
        super(message);
    }
}
