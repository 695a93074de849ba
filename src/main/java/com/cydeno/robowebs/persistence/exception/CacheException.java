/*
 * Base of the cache layer's errors, LoadException and SaveException; it carries only a message,
 * with no cause attached.
 */
package com.cydeno.robowebs.persistence.exception;

import com.cydeno.robowebs.exception.ServiceException;

/**
 * Thrown by the cache layer; the dispatcher catches it as a ServiceException.
 */
public class CacheException extends ServiceException {
    public CacheException(final String message) {
        super(message);
    }
}
