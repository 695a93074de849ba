/*
 * Raised by OrmLitePersistence.save, wrapping only the SQLException's message.
 */
package com.cydeno.robowebs.persistence.exception;

/**
 * Thrown when a result cannot be written to the cache.
 */
public class SaveException extends CacheException {
    public SaveException(final String message) {
        super(message);
    }
}
