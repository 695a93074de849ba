/*
 * Routes cache reads and writes by result class: each call asks the provider for that class's
 * persistence and delegates to it. Until setDatabaseHelper is called, every call throws
 * CacheException except delete, which returns false.
 */
package com.cydeno.robowebs.persistence;

import com.cydeno.robowebs.persistence.exception.CacheException;
import com.cydeno.robowebs.persistence.ormlite.OrmLiteCacheProvider;

/**
 * Entry point of the result cache used by the request dispatcher. It hands each call to the
 * persistence of the result's type, taken from the provider set with setDatabaseHelper.
 */
public class CacheManager {

    private OrmLiteCacheProvider provider;

    public void setDatabaseHelper(OrmLiteCacheProvider provider) {
        this.provider = provider;
    }

    private <T> TypedPersistence<T> forType(Class<T> clazz) throws CacheException {
        if (provider == null) {
            throw new CacheException("No cache provider set");
        }
        return provider.forType(clazz);
    }

    /**
     * True when a result of this type is cached under the key and is not older than maxCacheAge
     * (0 accepts any age).
     */
    public boolean isCacheValid(Class<?> clazz, Object cacheKey, long maxCacheAge) throws CacheException {
        return forType(clazz).isFresh(cacheKey, maxCacheAge);
    }

    /**
     * Returns the cached result, or null when there is none or it is older than maxCacheAge.
     */
    public <T> T load(Class<T> clazz, Object cacheKey, long maxCacheAge) throws CacheException {
        return forType(clazz).load(cacheKey, maxCacheAge);
    }

    @SuppressWarnings("unchecked")
    public <T> T store(T data, Object cacheKey) throws CacheException {
        // The persistence is chosen by the runtime class of data, so a subclass instance needs its
        // own cached type. Null data throws NullPointerException.
        return forType((Class<T>) data.getClass()).save(data, cacheKey);
    }

    public boolean delete(Class<?> clazz, Object cacheKey) {
        // Unlike the other calls, a missing provider gives false here instead of an exception.
        return provider != null && provider.remove(clazz, cacheKey);
    }
}
