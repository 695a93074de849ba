/*
 * Checked exception carrying only a message; request failure callbacks receive it.
 */
package com.cydeno.robowebs.exception;

public class ServiceException extends Exception {
    public ServiceException(final String message) {
        super(message);
    }
}
