/*
 * Wraps another WebSRequest with a cache key and a cache duration, so it can be queued like any
 * other request. Result type, priority, cancellation state and priority ordering are delegated to
 * the wrapped request, while the key and duration are held here. Equality and hashing combine the
 * key with the wrapped request.
 */
package com.cydeno.robowebs.request;

public class CachedWebSRequest<RESULT> extends WebSRequest {

    private final WebSRequest<RESULT> request;
    private final long cacheDuration;
    private boolean cacheable = true;
    private boolean expired;
    private Object cacheKey;

    @Override
    public int compareTo(final Object another) {
        return comparePriority((WebSRequest) another);
    }

    /**
     * The super call copies the wrapped request's result type, method and args. The progress
     * listener is copied only once, so a listener set on the wrapped request later is not seen
     * here.
     */
    public CachedWebSRequest(WebSRequest<RESULT> request, final Object requestCacheKey, final long cacheDuration) {
        super(request.getResultType(), request.getMethod(), request.getArgs());
        cacheKey = requestCacheKey;
        this.cacheDuration = cacheDuration;
        this.request = request;
        setRequestProgressListener(request.getRequestProgressListener());
    }

    @Override
    public Class<RESULT> getResultType() {
        return request.getResultType();
    }

    public boolean isCacheable() {
        return cacheable;
    }

    @Override
    public void cancel() {
        // Cancelling forwards to the wrapped request first, then sets this wrapper's own flag and
        // fires its own cancellation listener. isCancelled reads only the wrapped request's flag.
        request.cancel();
        super.cancel();
    }

    @Override
    public boolean isCancelled() {
        return request.isCancelled();
    }

    public Object getCacheKey() {
        return cacheKey;
    }

    public long getCacheDuration() {
        return cacheDuration;
    }

    @Override
    public void setPriority(final int priority) {
        request.setPriority(priority);
    }

    @Override
    public int getPriority() {
        return request.getPriority();
    }

    public boolean isExpired() {
        return expired;
    }

    @Override
    public String toString() {
        return "CachedWebSRequest [requestCacheKey=" + cacheKey + ", cacheDuration=" + cacheDuration + ", webSRequest=" + request + "]";
    }

    @Override
    public int comparePriority(final WebSRequest other) {
        if (this == other) {
            return 0;
        }
        // A null other yields -1, placing this wrapper before it.
        if (other == null) {
            return -1;
        }
        // Compares the wrapped request's priority with other's. For example, wrapped priority 20
        // against a request at 50 gives -30, so this wrapper sorts first in ascending order.
        return request.comparePriority(other);
    }


    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Cache duration is left out of hashing and equals, so two wrappers with the same key
        // around equal requests match even when their durations differ.
        result = prime * result + ((cacheKey == null) ? 0 : cacheKey.hashCode());
        return prime * result + ((request == null) ? 0 : request.hashCode());
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if ((obj == null) || (getClass() != obj.getClass())) {
            return false;
        }
        final CachedWebSRequest another = (CachedWebSRequest) obj;
        if (cacheKey == null) {
            if (another.cacheKey != null) {
                return false;
            }
        } else if (!cacheKey.equals(another.cacheKey)) {
            return false;
        }
        if (request == null) {
            if (another.request != null) {
                return false;
            }
        } else if (!request.equals(another.request)) {
            return false;
        }
        return true;
    }

}
