package com.cydeno.robowebs.exception;

/**
 * The failure handed to a RequestListener. It is a ServiceException, so it goes wherever one is
 * expected.
 */
public class RequestException extends ServiceException {
    public RequestException(final String message) {
        super(message);
    }
}
