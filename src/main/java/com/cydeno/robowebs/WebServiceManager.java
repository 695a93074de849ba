/*
 * Keeps one started and bound WebService for the app and routes requests to it. Requests made
 * while no service is bound wait in pendingRequests under the manager's lock. The connection
 * callback stores the service, and onServiceBound drains the queue into it. stopService undoes
 * start and drops the queued work, and reconnect chains the two.
 */
package com.cydeno.robowebs;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.cydeno.robowebs.persistence.exception.CacheException;
import com.cydeno.robowebs.request.CachedWebSRequest;
import com.cydeno.robowebs.request.WebSRequest;
import com.cydeno.robowebs.request.listener.RequestCallback;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Client side of a WebService: start(Context) starts and binds the service, and requests are
 * handed to it once it is bound. Requests sent before that wait here and go out, in order, when
 * the binding completes.
 */
public class WebServiceManager {

    private final Class<? extends WebService> serviceClass;
    private Context context;
    private WebService service;
    /**
     * True from start until stopService; it keeps the service from being started or bound twice.
     */
    private boolean started;
    private final List<PendingRequest> pendingRequests = new ArrayList<>();

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The service's onBind must return a WebService.LocalBinder, or this cast throws
            // ClassCastException.
            service = ((WebService.LocalBinder) binder).getService();
            try {
                onServiceBound();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // With no service, later requests wait in the queue until the next binding.
            service = null;
        }
    };

    public WebServiceManager(Class<? extends WebService> serviceClass) {
        this.serviceClass = serviceClass;
    }

    /**
     * Starts and binds the service. Does nothing while already started.
     */
    public synchronized void start(Context context) {
        if (started) {
            return;
        }
        // The application context is kept, so later unbinding and stopping do not depend on the
        // caller's context.
        this.context = context.getApplicationContext();
        Intent intent = new Intent(this.context, serviceClass);
        // Starting as well as binding keeps the service alive past unbindService until stopService
        // stops it.
        this.context.startService(intent);
        this.context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
        started = true;
    }

    /**
     * Called on the main thread once the service is bound: starts the service's request runner
     * and hands it the requests that waited for the binding.
     */
    protected void onServiceBound() throws InterruptedException {
        List<PendingRequest> waiting;
        synchronized (this) {
            // The queue is copied and cleared under the same lock that addRequest uses. Because
            // service is set before this lock is taken, each request either lands in this copy or
            // sees the bound service, so none is left waiting.
            waiting = new ArrayList<>(pendingRequests);
            pendingRequests.clear();
        }
        // The runner is started before any waiting request is handed over.
        service.startRequests();
        for (PendingRequest pending : waiting) {
            service.addRequest(pending.request, pending.callbacks);
        }
    }

    /**
     * The bound service, or null while it is not bound.
     */
    protected WebService getService() {
        return service;
    }

    public synchronized boolean isServiceRunning() {
        return started;
    }

    /**
     * Unbinds and stops the service. Requests still waiting for a binding are dropped.
     */
    public synchronized void stopService() {
        if (!started) {
            return;
        }
        started = false;
        pendingRequests.clear();
        context.unbindService(connection);
        context.stopService(new Intent(context, serviceClass));
        // Cleared here because onServiceDisconnected does not run for an explicit unbind.
        service = null;
    }

    /**
     * Stops the service and starts it again, so it binds anew.
     */
    public void reconnect() {
        // Needs an earlier start: without one the context is null and start throws
        // NullPointerException.
        Context appContext = context;
        stopService();
        start(appContext);
    }

    /**
     * Sends the request without the cache.
     */
    public void execute(WebSRequest<?> request, RequestCallback<?> callback) {
        addRequest(new CachedWebSRequest<>(request, null, -1L), callback);
    }

    /**
     * Returns a result cached under cacheKey that is not older than cacheDuration, else sends the
     * request and caches its result under cacheKey. A cacheDuration of -1 skips the cache lookup.
     */
    public void execute(WebSRequest<?> request, Object cacheKey, long cacheDuration, RequestCallback<?> callback) {
        addRequest(new CachedWebSRequest<>(request, cacheKey, cacheDuration), callback);
    }

    /**
     * True when the service's cache holds a result of this type under cacheKey that is not older
     * than maxCacheAge.
     */
    public boolean isInCache(Class<?> clazz, Object cacheKey, long maxCacheAge) throws CacheException {
        // Read once, so the null check and the call see the same reference.
        WebService boundService = service;
        if (boundService == null) {
            throw new CacheException("WebService is not bound");
        }
        return boundService.hasValidCache(clazz, cacheKey, maxCacheAge);
    }

    private void addRequest(CachedWebSRequest<?> request, RequestCallback<?> callback) {
        // Each request gets its own set, and a null callback leaves it empty.
        Set<RequestCallback<?>> callbacks = new HashSet<>();
        if (callback != null) {
            callbacks.add(callback);
        }
        WebService boundService;
        synchronized (this) {
            boundService = service;
            if (boundService == null) {
                pendingRequests.add(new PendingRequest(request, callbacks));
                return;
            }
        }
        // Handed over outside the lock, so the manager is not held while the service takes the
        // request.
        boundService.addRequest(request, callbacks);
    }

    private static class PendingRequest {
        final CachedWebSRequest<?> request;
        final Set<RequestCallback<?>> callbacks;

        PendingRequest(CachedWebSRequest<?> request, Set<RequestCallback<?>> callbacks) {
            this.request = request;
            this.callbacks = callbacks;
        }
    }
}
