package com.cydeno.robowebs.persistence;

import android.app.Application;

import com.cydeno.robowebs.persistence.exception.LoadException;
import com.cydeno.robowebs.persistence.exception.SaveException;

/**
 * A {@link TypedPersistence} handles caching of results of a specific type.
 *
 * @param <T> the type handled by this {@link TypedPersistence}.
 */
public abstract class TypedPersistence<T> implements TypeSupport {

    private Class<T> type;
    private Application application;
    private boolean enabled;

    /**
     * The handled type is fixed here with no setter, and it is what supports() compares against.
     */
    public TypedPersistence(final Application application, final Class<T> type) {
        super();
        this.application = application;
        this.type = type;
    }

    public Application getApplication() {
        return application;
    }

    public Class<T> getType() {
        return type;
    }

    @Override
    public boolean supports(final Class<?> type) {
        return type.equals(this.type);
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Attempts to load a result from cache.
     */
    abstract public T load(Object cacheKey, long maxCacheAge) throws LoadException;

    /**
     * Writes a response to the cache and returns the object written to cache.
     */
    abstract public T save(T data, Object cacheKey) throws SaveException;

    /**
     * Returns true if the cache contains the provided cache key or false otherwise.
     */
    abstract public boolean exists(Object cacheKey);

    /**
     * Returns true if the cached data for the provided cache key is still fresh or
     * false otherwise.
     */
    abstract public boolean isFresh(Object cacheKey, long maxCacheAge);

}
