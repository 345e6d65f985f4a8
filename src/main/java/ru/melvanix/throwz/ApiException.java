package ru.melvanix.throwz;

/**
 * A Bot API call refused before it was sent, or answered with an error.
 */
public class ApiException extends Exception {
    public ApiException(final String message) {
        super(message);
    }

    public ApiException(final String message, final Throwable cause) {
        super(message, cause);
    }

    public ApiException(final Throwable cause) {
        super(cause);
    }
}
