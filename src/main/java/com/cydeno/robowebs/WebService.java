package com.cydeno.robowebs;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.google.gson.Gson;
import com.cydeno.robowebs.persistence.CacheManager;
import com.cydeno.robowebs.persistence.exception.CacheException;
import com.cydeno.robowebs.request.CachedWebSRequest;
import com.cydeno.robowebs.request.listener.RequestCallback;
import com.cydeno.robowebs.socket.WebSocketClientManager;
import com.cydeno.robowebs.socket.model.ErrorListener;
import com.cydeno.robowebs.socket.model.EventListener;

import java.util.Set;

/**
 * <p>Service entry point for managing web service requests.<br>
 * Subclasses provide the cache manager, the Gson instance and optional listeners
 * used by the request dispatcher.
 * </p>
 */
public abstract class WebService extends Service {


	/**
	 * Hands bound clients the service object itself, so they must run in the same process to call
	 * it directly.
	 */
	public static class LocalBinder extends Binder {

		private final WebService service;

		public LocalBinder(WebService service) {
			this.service = service;
		}

		public WebService getService() {
			return service;
		}
	}
	
	/*
	 * - - - - INSTANCE FIELDS - - - -
	 */
	private WebSocketClientManager dispatcher;
	private CacheManager cacheManager;

	private int requestCount = 0;
	private LocalBinder binder = new LocalBinder(this);
	private boolean bound;
	
	/*
	 * - - - - LIFE CYCLE METHODS - - - -
	 */

	/**
	 * Called when the Service is created.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
		try {
			cacheManager = createCacheManager(getApplication());
		} catch (CacheException e) {
			roboguice.util.temp.Ln.e(e);
			// Returning here leaves the dispatcher null, which onDestroy allows for.
			this.stopSelf();
			return;
		}
		
		// A null cache manager counts as failure, like a thrown CacheException: it is logged and
		// the service stops.
		if(cacheManager != null) {
			// The dispatcher is built from the cache manager, so this must come after that
			// succeeds.
			dispatcher = createDispatcher(cacheManager, createGson());
			roboguice.util.temp.Ln.d("WebSService instance created.");
		}
		else {
			roboguice.util.temp.Ln.e(new CacheException("createCacheManager() can't create a null cacheManager"));
			this.stopSelf();
		}
	}

	protected WebSocketClientManager createDispatcher(CacheManager cache, Gson gson) {
		return new WebSocketClientManager<>(cache, gson, createListener(), createInterceptor(), getApplicationContext());
	}
	
	/**
	 * By default the dispatcher gets null here; subclasses may override.
	 */
	protected EventListener createListener() {
		return null;
	}

	protected ErrorListener createInterceptor() {
		return null;
	}

	
	/**
	 * The dispatcher exists only when onCreate obtained a cache manager.
	 */
	public void startRequests() {
		dispatcher.startCordova();;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		super.onStartCommand(intent, flags, startId);
		// If we get killed, after returning from here, don't restart
		return Service.START_NOT_STICKY;
	}

	/**
	 * Called by the system when the service is destroyed, e.g. after
	 * stopSelf() or stopService().<br>
	 * Stops the request dispatcher.
	 */
	@Override
	public void onDestroy() {
		// The dispatcher is missing when the cache manager could not be created
		if (dispatcher != null) {
			dispatcher.stop();
		}
		
		roboguice.util.temp.Ln.d("WebSService instance destroyed.");
		super.onDestroy();
	}


	protected abstract Gson createGson();

	public abstract CacheManager createCacheManager(Application app) throws CacheException;


	/*
	 * - - - - API methods - - - -
	 */

	/**
	 * <p>Asks the cache implementation if there is already a valid cache version for
	 * the given parameters.</p>
	 * 
	 * @param clazz - cache class enabled by this CacheManager implementation.
	 * @param data - data parameter needed by the implementation to check if it 
	 * represents a valid cache for that object type
	 * @param maxCacheAge the max cache age
	 * @return true if the cache is valid, false otherwise 
	 * @throws CacheException from the implementation layer
	 */
	public boolean hasValidCache(Class<?> clazz, Object data, long maxCacheAge) throws CacheException {
		return cacheManager.isCacheValid(clazz, data, maxCacheAge);
	}

	/**
	 * Send a WebSRequest to be schedulled.
	 * 
	 * @param request the request to schedule
	 * @param callbacks the callbacks for the request
	 */
	public void addRequest(CachedWebSRequest<?> request, Set<RequestCallback<?>> callbacks) {
		this.requestCount++;
		// Uses the dispatcher, so onCreate must have obtained a cache manager.
		dispatcher.addRequest(request, callbacks);
		
		roboguice.util.temp.Ln.d("WebSService addRequest");
	}

	@Override
	public IBinder onBind(Intent intent) {
		bound = true;
		return binder;
	}

	@Override
	public void onRebind(Intent intent) {
		bound = true;
		super.onRebind(intent);
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Clearing the flag first means stopIfUnbound always stops the service once the last
		// client unbinds.
		bound = false;
		
		stopIfUnbound();
		// Returning true makes the system call onRebind when a client binds again.
		return true;
	}

	private void stopIfUnbound() {
		if (!bound) {
			stopSelf();
		}
	}
	
	public void pauseRequests() {
		dispatcher.stop();
	}
}
