package com.calvitia.ui.map;

/** The outcome of the map screen's start-up: success, an error that ends it, or a message to show. */
public class UserPositionInitResult {

    public enum ResultType {
        /** A property (or outdoor mode) was chosen and the map can be shown. */
        SUCCESS,
        /** The start-up failed (no connection, no properties) and may be tried again. */
        ERROR,
        /** The SDK reported a failure whose text is shown as it is. */
        MESSAGE
    }

    private final ResultType resultType;
    private final String message;

    private UserPositionInitResult(ResultType resultType, String message) {
        this.resultType = resultType;
        this.message = message;
    }

    public static UserPositionInitResult createSuccess() {
        return new UserPositionInitResult(ResultType.SUCCESS, null);
    }

    public static UserPositionInitResult createError(String message) {
        return new UserPositionInitResult(ResultType.ERROR, message);
    }

    public static UserPositionInitResult createMessage(String message) {
        return new UserPositionInitResult(ResultType.MESSAGE, message);
    }

    public ResultType getResultType() {
        return resultType;
    }

    /** The text of an error or a message; null for success. */
    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return resultType + (message == null ? "" : ": " + message);
    }
}
