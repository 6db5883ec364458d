package com.calvitia.positioning.core.errors;

/** An unexpected answer from the SDK's server. */
public class CalvitiaServerException extends Exception {

    public CalvitiaServerException(String message) {
        super(message);
    }
}
