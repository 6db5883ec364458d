package com.calvitia.positioning.core.utils.helpers;

import java.io.PrintWriter;
import java.io.StringWriter;

/** Text of errors for logs. */
public class ErrorHelper {

    /**
     * The throwable with its stack trace, as printStackTrace writes it.
     */
    public static String getError(Throwable throwable) {
        final StringWriter text = new StringWriter();
        throwable.printStackTrace(new PrintWriter(text));
        return text.toString();
    }
}
