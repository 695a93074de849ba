/*
 * Raised by OrmLitePersistence.load, wrapping only the SQLException's message.
 */
package com.cydeno.robowebs.persistence.exception;

/**
 * Thrown when a cached result cannot be read.
 */
public class LoadException extends CacheException {
    public LoadException(final String message) {
        super(message);
    }
}
