/*
 * Runs API calls through a Cordova web view that has no Activity behind it. Requests are
 * registered with their callbacks in listenersByRequest. Each one is sent as a JavaScript
 * apiCall(...) to the loaded page, and replies come back through onMessage on a pool thread.
 * startCordova must run first: until the page reports "onPageFinished", waitingForPage stays true
 * and nothing is sent, though registered requests are sent once the page finishes. handleResponse
 * decodes each reply by its numeric type and matches its reqId against the registered requests to
 * deliver results, errors or progress, storing results in the cache when a request has a key. stop
 * destroys the web view and fails every request still registered.
 */
package com.cydeno.robowebs.socket;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.cydeno.robowebs.exception.ServiceException;
import com.cydeno.robowebs.request.CachedWebSRequest;
import com.cydeno.robowebs.request.listener.CancellationListener;
import com.cydeno.robowebs.request.listener.ProgressListener;
import com.cydeno.robowebs.request.listener.RequestCallback;
import com.cydeno.robowebs.request.listener.RequestStatus;
import com.cydeno.robowebs.persistence.CacheManager;
import com.cydeno.robowebs.socket.model.ErrorListener;
import com.cydeno.robowebs.socket.model.EventListener;
import com.cydeno.robowebs.socket.model.PushError;
import com.cydeno.robowebs.socket.model.PushEvent;

import roboguice.util.temp.Ln;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.cordova.ConfigXmlParser;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.engine.SystemWebViewEngine;

/**
 * Implements CordovaInterface so it can host the Cordova web view itself; the activity-result and
 * permission-request methods do nothing.
 */
public class WebSocketClientManager<T> implements CordovaInterface {

    /**
     * Page that startCordova loads into the web view; sendRequest calls apiCall in this page's
     * JavaScript context.
     */
    private static final String START_URL = "file:///android_asset/www/index.html";

    //T for method execution result
    protected final Map<CachedWebSRequest<T>, Set<RequestCallback<T>>> listenersByRequest = Collections.synchronizedMap(new LinkedHashMap<CachedWebSRequest<T>, Set<RequestCallback<T>>>());
    /**
     * Runnables keyed by request; dispatchResult removes a request's entry through cancelScheduled
     * before delivering its answer.
     */
    protected final Map<CachedWebSRequest<T>, Runnable> pendingRunnables = Collections.synchronizedMap(new LinkedHashMap<CachedWebSRequest<T>, Runnable>());

    /**
     * True until the page sends "onPageFinished", and set back to true by stop; while it is true,
     * enqueueRequest and sendRequest send nothing.
     */
    private boolean waitingForPage = true;
    private Gson gson;
    private CacheManager responseCache;
    private EventListener informListener;
    private ErrorListener informErrorListener;
    private Context context;
    /**
     * Makes the waitingForPage check in enqueueRequest and the teardown in stop exclusive of each
     * other.
     */
    private ReentrantLock lock;
    /**
     * Bound to the Looper of the thread that runs the constructor.
     */
    private Handler handler;
    private int maxRetries;

    //cordova fields
    private CordovaWebView webView;
    /**
     * Read from config.xml by loadConfig, then used to build the engine and to init the web view.
     */
    private CordovaPreferences preferences;
    private ArrayList<PluginEntry> pluginEntries;
    /**
     * Created in initCordova, which startCordova runs on the main looper, so JavaScript calls
     * posted here run on the main thread.
     */
    private Handler webViewHandler;


    /**
     * new Handler() with no Looper argument binds to the calling thread's Looper, so this
     * constructor must run on a thread that has one.
     */
    public WebSocketClientManager(CacheManager responseCache, Gson gson, EventListener informListener, ErrorListener informErrorListener, Context context) {
        this.responseCache = responseCache;
        this.gson = gson;
        this.informListener = informListener;
        this.informErrorListener = informErrorListener;
        this.context = context;
        this.maxRetries = 5;
        this.lock = new ReentrantLock();

        this.handler = new Handler();
    }

    /**
     * Posts to the main looper because the web view must be created and loaded on the main thread;
     * the finished page load later arrives as the "onPageFinished" message.
     */
    public void startCordova() {
        new Handler(context.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Ln.i("WebSocketClientManager startCordova ");
                initCordova();
                webView.loadUrl(START_URL);
            }
        });
    }

    /**
     * Holding the lock stops enqueueRequest from sending while teardown runs. The flag is reset
     * before the web view is destroyed, so later sends return early until a new page load
     * finishes.
     */
    public void stop() {
        lock.lock();
        try {
            waitingForPage = true;
            if (webView != null) {
                webView.handleDestroy();
            }
            webView = null;

            clearAllRequests();
        } finally {
            lock.unlock();
        }
        Ln.i("WebSocketClientManager shouldStop");
    }

    /**
     * Fails every registered request with a ServiceException, delivered on the main thread, and
     * empties the map. The map's monitor is held while iterating, as a synchronized map requires
     * for iteration.
     */
    public void clearAllRequests() {
        synchronized (listenersByRequest) {
            Ln.d("ClearAllRequests : count " + listenersByRequest.size());
            Iterator<Map.Entry<CachedWebSRequest<T>, Set<RequestCallback<T>>>> it = listenersByRequest.entrySet().iterator();
            while (it.hasNext()) {
                final Map.Entry<CachedWebSRequest<T>, Set<RequestCallback<T>>> entry = it.next();
                final CachedWebSRequest<T> request = entry.getKey();
                request.setRequestStatus(RequestStatus.COMPLETE);

                // The callback set is captured before the entry is removed, so the posted runnable
                // still reaches those callbacks.
                Handler h = new Handler(context.getMainLooper());
                final Set<RequestCallback<T>> callbacks = entry.getValue();
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        if (callbacks != null) {
                            for (RequestCallback<T> callback : callbacks) {
                                if (callback != null) {
                                    Ln.d("notifyListenersOfRequestFailure Cancell All requests");
                                    callback.onRequestFailure(new ServiceException("Cancell All requests"));
                                }
                            }
                        }
                        request.setRequestStatus(RequestStatus.COMPLETE);
                    }
                });
                // Removal goes through the iterator; removing through the map during iteration
                // would throw ConcurrentModificationException.
                it.remove();
            }
        }
    }

    /**
     * Reads the integer "type" field and compares it with MessageType ordinals (OK 0, ERROR 1,
     * INFORM_OK 2, INFORM_ERROR 3, PROGRESS 4); any other number is ignored. Content that is not a
     * JSON object fails the cast to JsonObject.
     */
    public void handleResponse(String content) {
        Ln.i("onMessage " + content);

        JsonParser parser = new JsonParser();
        JsonObject obj = (JsonObject) parser.parse(content);

        final JsonElement type = obj.get("type");
        int intType = type.getAsInt();

        if (intType == MessageType.OK.ordinal()) {
            int reqId = obj.get("reqId").getAsInt();
            JsonElement jsonElement = obj.get("response");
            // An object "response" becomes the result on its own. Otherwise the whole message,
            // minus type and reqId, is parsed, e.g. {"type":0,"reqId":7,"response":[1,2]} is
            // dispatched as {"response":[1,2]}.
            if (jsonElement.isJsonObject()) {
                JsonObject response = jsonElement.getAsJsonObject();
                dispatchResult(reqId, response, false);
            } else {
                obj.remove("type");
                obj.remove("reqId");
                dispatchResult(reqId, obj, false);
            }
        } else if (intType == MessageType.ERROR.ordinal()) {
            Ln.d("WebSocketClientManager say ERROR.");
            JsonObject error = obj.getAsJsonObject("error");
            int errorCode = error.get("code").getAsInt();
            // Code 102 is logged and is also dispatched to the request below.
            if (errorCode == 102) {
                Ln.w("Error code 102:ERROR_SERVICE_INVALID_REQUEST. ErrorDescription: " + obj.get("errorDescription"));
            }
            // Code 109 also raises a FATAL_ERROR push error to informErrorListener, and the
            // request still fails through dispatchResult below.
            if (errorCode == 109) {

                PushError pushError = new PushError();
                pushError.setError(PushError.ErrorType.FATAL_ERROR);
                onInformError(pushError);
            }

            // The error object's JSON text becomes the ServiceException message that the request's
            // callbacks receive.
            dispatchResult(obj.get("reqId").getAsInt(), error, true);
        } else if (intType == MessageType.INFORM_OK.ordinal()) {
            // Each entry of the "inform" array becomes a PushEvent tagged with the message's
            // account id and goes to informListener.
            String accId = obj.get("accId").getAsString();
            JsonArray informArray = obj.getAsJsonArray("inform");

            for (JsonElement jsonElement : informArray) {
                JsonObject message = jsonElement.getAsJsonObject();

                if (message != null) {
                    PushEvent pushEvent = PushEvent.parse(accId, message);
                    onInform(pushEvent);
                }
            }
        } else if (intType == MessageType.INFORM_ERROR.ordinal()) {
            String accId = obj.get("accId").getAsString();
            JsonObject error = obj.getAsJsonObject("error");

            if (error != null) {
                PushError pushError = PushError.parse(accId, error);
                onInformError(pushError);
            }
        } else if (intType == MessageType.PROGRESS.ordinal()) {
            // Progress counts go to the matching request's ProgressListener; the request stays
            // registered and waits for its final answer.
            int reqId = obj.get("reqId").getAsInt();
            int ready = obj.get("ready").getAsInt();
            int total = obj.get("total").getAsInt();

            Ln.d("WebSocketClientManager send PROGRESS reqId=" + reqId + " ready=" + ready + " total=" + total);

            notifyProgress(reqId, ready, total);
        }
    }

    /**
     * Only the first registered request whose reqId matches gets the progress, through its
     * listener posted to the main thread; if no request matches, nothing happens.
     */
    private void notifyProgress(int reqId, final int ready, final int total) {
        synchronized (listenersByRequest) {
            for (CachedWebSRequest<T> request : listenersByRequest.keySet()) {
                if (request.getReqId() != reqId)
                    continue;

                Ln.d("onRequestProgress reqId=" + reqId + " ready=" + ready + " total=" + total);

                final ProgressListener progressListener = request.getRequestProgressListener();

                if (progressListener != null) {
                    Handler mainThread = new Handler(context.getMainLooper());
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            Ln.d("onRequestProgress2 ready=" + ready + " total=" + total);
                            progressListener.onProgress(ready, total);
                        }
                    });
                }
                break;
            }
        }
    }


    /**
     * Called from handleResponse on the Cordova message thread, not posted to the main thread, so
     * informListener runs on that background thread.
     */
    public void onInform(PushEvent info) {
        Ln.d("onInform " + info.getType());
        if (informListener != null) {
            informListener.onEvent(info);
        }
    }

    /**
     * Runs on the calling thread as well; a null informErrorListener means the error is only
     * logged.
     */
    public void onInformError(PushError info) {
        Ln.d("onInformError " + info.getError());
        if (informErrorListener != null) {
            informErrorListener.onError(info);
        }
    }

    /**
     * Delivers a reply to the first registered request with the same reqId; replies for unknown
     * ids are dropped. On success the JSON is turned into the request's result type and, if there
     * is a result and a cache key, stored before delivery. Errors fail the request instead.
     */
    private void dispatchResult(int reqId, final JsonObject obj, boolean isError) {
        synchronized (listenersByRequest) {
            for (final CachedWebSRequest<T> request : listenersByRequest.keySet()) {
                if (request.getReqId() == reqId) {
                    cancelScheduled(request);
                    if (!isError) {
                        // Adding the request's own args to the reply lets the result type carry
                        // the arguments of the call that produced it.
                        if (request.getArgs() != null)
                            obj.add("args", gson.toJsonTree(request.getArgs()));
                        // A null result skips caching and is passed to the callbacks as null.
                        T result = gson.fromJson(obj.toString(), request.getResultType());
                        if (result != null && request.getCacheKey() != null) {
                            try {
                                if (!request.isCancelled()) {
                                    request.setRequestStatus(RequestStatus.WRITING_TO_CACHE);

                                    Ln.d("Start caching content...");

                                    final long cacheSaveStartTime = System.currentTimeMillis();
                                    // The value returned by the cache store, not the parsed one,
                                    // is what the callbacks receive.
                                    result = responseCache.store(result, request.getCacheKey());
                                    Ln.d("Done caching content(%d ms)", System.currentTimeMillis() - cacheSaveStartTime);

                                    /*
                                     * If the request was cancelled while it was in the stage of writing to cache we will just not send the response.
                                     */

                                    if (!request.isCancelled()) {
                                        notifySuccess(request, result);
                                    }
                                }
                            } catch (ServiceException e) {
                                Ln.e(e, "An exception occurred during service execution :" + e.getMessage(), new Object[0]);
                                notifySuccess(request, result); // if caching fails pass the result anyway
                                // After the result is still delivered, the cache entry for this
                                // key is deleted.
                                responseCache.delete(request.getResultType(), request.getCacheKey());
                                Ln.e(e, "Cache file deleted.", new Object[0]);
                                Ln.d("WebSocketClientManager Response is received. Remaining " + listenersByRequest.size() + " requests in queue");
                            }
                        } else {
                            notifySuccess(request, result);
                            // no result or we don't need to cache
                        }
                    } else {
                        Ln.d("Send Exeption to listeners " + obj);
                        final String errMsg = obj != null ? obj.toString() : "WebSocketClientManager. Response is error.";
                        notifyFailure(request, new ServiceException(errMsg));
                    }
                    // notifySuccess and notifyFailure remove the request from the map, so
                    // iteration must stop here rather than continue over the changed key set.
                    break;
                }
            }
        }
    }

    /**
     * Adds request to execution queue
     *
     * @param request request to execute
     * @param listeners callbacks to notify about the result
     */
    public void addRequest(final CachedWebSRequest<T> request, Set<RequestCallback<T>> listeners) {
        // first of all check if this request was cancelled before it was added
        Ln.d("Adding request to queue " + hashCode() + ": " + request + " size is " + listenersByRequest.size());
        // A cancelled request cancels the equal request already registered, if there is one, and
        // returns without registering anything.
        if (request.isCancelled()) {
            synchronized (listenersByRequest) {

                for (final CachedWebSRequest<T> aRequest : listenersByRequest.keySet()) {
                    if (aRequest.equals(request)) {
                        aRequest.cancel();
                        return;
                    }
                }
            }
        }

        Set<RequestCallback<T>> requestListeners = null;
        boolean exists = false;
        synchronized (listenersByRequest) {
            requestListeners = listenersByRequest.get(request);
            if (requestListeners == null) {
                // A new request is registered only if validateContext passes. If it fails, its
                // listeners are not stored, but the request is still enqueued below with no
                // callbacks to receive its answer.
                if (request.validateContext()) {
                    Ln.d("Adding entry for type %s and cacheKey %s.", request.getResultType(), request.getCacheKey());
                    requestListeners = Collections.synchronizedSet(new HashSet<RequestCallback<T>>());
                    listenersByRequest.put(request, requestListeners);
                }
            } else {
                Ln.d("Request for type %s and cacheKey %s already exists.", request.getResultType(), request.getCacheKey());
                // An equal request already registered shares its entry: the new listeners are
                // merged in and the request is not sent a second time.
                exists = true;
            }

            if (listeners != null && requestListeners != null) {
                requestListeners.addAll(listeners);
            }
        }

        // Cancelling later drops the entry, so a reply arriving afterwards finds no match in
        // dispatchResult.
        request.setRequestCancellationListener(new CancellationListener() {
            @Override
            public void onCancel() {
                listenersByRequest.remove(request);
            }
        });

        // Checked again after registration, because the request may have been cancelled in the
        // meantime.
        if (request.isCancelled()) {
            listenersByRequest.remove(request);
        } else {
            if (!exists) {
                enqueueRequest(request);
            }
        }
    }

    /**
     * While waiting for the page the request is not sent now, but it stays in listenersByRequest,
     * and onCordovaMessage sends it when "onPageFinished" arrives.
     */
    public void enqueueRequest(CachedWebSRequest<T> request) {
        lock.lock();
        try {
            if (waitingForPage) {
                Ln.w("Dropping request : " + request + " as runner is stopped.");
                return;
            }

            loadRequest(request);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Checks the cache first when there is a key and the duration is not -1. A hit within the
     * duration completes the request with no network call. Otherwise the request is sent; a cache
     * read error deletes the entry first.
     */
    private void loadRequest(CachedWebSRequest<T> request) {
        if (request.getCacheKey() != null && request.getCacheDuration() != -1) {
            try {
                Ln.d("Loading request from cache : " + request);
                request.setRequestStatus(RequestStatus.READING_FROM_CACHE);
                final T result = responseCache.load(request.getResultType(), request.getCacheKey(), request.getCacheDuration());
                if (result != null) {
                    Ln.d("Request loaded from cache : " + request + " result=" + result);

                    notifySuccess(request, result);
                    return;
                }
                // if the cache entry has expired
                if (request.isExpired()) {
                    // For an expired request, the entry is read again with duration 0L. If it is
                    // found, it goes to the callbacks through notifyCachedSuccess, which keeps the
                    // request registered, so the network reply is still delivered after it.
                    final T expiredResult = responseCache.load(request.getResultType(), request.getCacheKey(), 0L);

                    if (expiredResult != null) {
                        notifyCachedSuccess(request, expiredResult);
                    }
                }
            } catch (ServiceException exception) {
                Ln.e(exception, "Cache file could not be read.", new Object[0]);
                responseCache.delete(request.getResultType(), request.getCacheKey());
                Ln.e(exception, "Cache file deleted.", new Object[0]);

            }
        }

        sendRequest(request);
    }

    /**
     * Removing the entry here means any later reply or progress for the same reqId finds no
     * request. The callbacks captured at removal run on the main thread after the status is
     * already COMPLETE.
     */
    private void notifySuccess(final CachedWebSRequest<T> request, final T result) {
        Handler h = new Handler(context.getMainLooper());
        final Set<RequestCallback<T>> callbacks = listenersByRequest.remove(request);
        request.setRequestStatus(RequestStatus.COMPLETE);
        h.post(new Runnable() {
            @Override
            public void run() {
                if (callbacks != null) {
                    for (RequestCallback<T> callback : callbacks) {
                        if (callback != null) {
                            callback.onRequestSuccess(result);
                        }
                    }
                }
            }
        });
    }

    /**
     * Same removal and ordering as notifySuccess, but each callback receives the given exception.
     */
    protected void notifyFailure(final CachedWebSRequest<T> request, final ServiceException exception) {
        Handler h = new Handler(context.getMainLooper());
        final Set<RequestCallback<T>> callbacks = listenersByRequest.remove(request);
        request.setRequestStatus(RequestStatus.COMPLETE);
        h.post(new Runnable() {
            @Override
            public void run() {
                if (callbacks != null) {
                    for (RequestCallback<T> callback : callbacks) {
                        if (callback != null) {
                            Ln.d("notifyListenersOfRequestFailure");
                            callback.onRequestFailure(exception);
                        }
                    }
                }
            }
        });
    }


    /**
     * Unlike notifySuccess, this leaves the request registered and does not change its status, so
     * the network answer can follow.
     */
    private void notifyCachedSuccess(final CachedWebSRequest<T> request, final T result) {
        synchronized (listenersByRequest) {
            Handler h = new Handler(context.getMainLooper());
            final Set<RequestCallback<T>> callbacks = listenersByRequest.get(request);
            h.post(new Runnable() {
                @Override
                public void run() {
                    if (callbacks != null) {
                        for (RequestCallback<T> callback : callbacks) {
                            if (callback != null) {
                                callback.onRequestSuccess(result);
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Builds e.g. {"reqId":3,"method":"getX"} (with "args" when present) and posts
     * javascript:apiCall({...}) to the web view handler. The status moves to
     * WAIT_RESPONSE_FROM_NETWORK before the post runs.
     */
    protected void sendRequest(CachedWebSRequest<T> request) {
        if (waitingForPage || webView == null)
            return;

        Ln.d("Send request " + request.hashCode() + ": " + request);

        JsonObject globalObj = new JsonObject();
        globalObj.addProperty("reqId", request.getReqId());
        globalObj.addProperty("method", request.getMethod());
        if (request.getArgs() != null)
            globalObj.add("args", gson.toJsonTree(request.getArgs()));
        Ln.d("Send request2 " + globalObj.toString());

        final JsonObject json = globalObj;
        final Runnable sendRunnable = new Runnable() {
            @Override
            public void run() {
                final String javaScript = "apiCall(" + json.toString() + ")";

                Ln.d("Cordova call 'loadUrl'");
                // Checked again inside the runnable because stop may have cleared webView between
                // posting and running.
                if (webView != null) {
                    webView.loadUrl("javascript:" + javaScript);
                }
            }
        };

        webViewHandler.post(sendRunnable);
        request.setRequestStatus(RequestStatus.WAIT_RESPONSE_FROM_NETWORK);
    }


    /**
     * Removes any runnable stored for the request and unregisters it from handler.
     */
    private void cancelScheduled(CachedWebSRequest<T> request) {
        Runnable prev = pendingRunnables.remove(request);
        handler.removeCallbacks(prev);
    }


    /* CORDOVA FUNCTIONS */

    // Handles messages from Cordova; must not run on the main thread.
    public void onCordovaMessage(String id, Object data) {
        // Throws if called on the main thread. The first "onPageFinished" while waiting clears the
        // flag and sends every registered request; "response" data is a JSON string for
        // handleResponse, and other ids are ignored.
        Looper currentLooper = Looper.myLooper();
        Looper mainLooper = Looper.getMainLooper();

        if (currentLooper == mainLooper) {
            throw new RuntimeException("NOT run this in MAIN thread!! ");
        }

        Ln.d("cordovaOnMessage " + id);
        if (waitingForPage && id.equals("onPageFinished")) {
            waitingForPage = false;
            Ln.d("cordovaOnMessage say HELLO. Pending request count " + listenersByRequest.size());

            if (listenersByRequest.size() != 0) {
                synchronized (listenersByRequest) {
                    for (CachedWebSRequest<T> specialReq : listenersByRequest.keySet()) {
                        sendRequest(specialReq);
                    }
                }
            }

        } else if (id.equals("response")) {
            String content = (String) data;
            handleResponse(content);
        }
    }

    /**
     * Config is loaded before the engine is built because the engine and init need its preferences
     * and plugin entries. This runs on the main looper through startCordova, so webViewHandler
     * binds to the main thread.
     */
    private void initCordova() {
        loadConfig();
        CordovaWebView cordovaWebView = createWebView();
        webViewHandler = new Handler();
        attachWebView(cordovaWebView);

        Ln.i("cordovaInit");
    }

    // Load the config.xml file.
    protected void loadConfig() {
        ConfigXmlParser parser = new ConfigXmlParser();
        parser.parse(context);
        preferences = parser.getPreferences();
        pluginEntries = parser.getPluginEntries();
    }

    protected CordovaWebView createWebView() {
        return new CordovaWebViewImpl(createWebViewEngine());
    }

    private CordovaWebViewEngine createWebViewEngine() {
        return new SystemWebViewEngine(context, preferences);

    }

    /**
     * A null argument makes a new web view. init runs only when there is no plugin manager yet, so
     * a web view that is already set up is not initialized twice.
     */
    public void attachWebView(CordovaWebView _webView) {
        webView = _webView != null ? _webView : createWebView();

        if (webView.getPluginManager() == null) {
            webView.init(this, pluginEntries, preferences);
        }
    }


    @Override
    public void startActivityForResult(CordovaPlugin cordovaPlugin, Intent intent, int i) {
    }

    @Override
    public void setActivityResultCallback(CordovaPlugin cordovaPlugin) {
    }

    @Override
    public Context getContext() {
        return context;
    }

    /**
     * Hands each message to a pool thread so onCordovaMessage, which refuses the main thread, can
     * run, and returns null right away.
     */
    @Override
    public Object onMessage(final String id, final Object data) {
        // Messages are handled off the main thread.
        getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                onCordovaMessage(id, data);
            }
        });

        return null;
    }

    @Override
    public ExecutorService getThreadPool() {
        // Each call creates a new cached thread pool.
        return Executors.newCachedThreadPool();
    }

    @Override
    public void requestPermission(CordovaPlugin cordovaPlugin, int i, String s) {

    }

    @Override
    public void requestPermissions(CordovaPlugin cordovaPlugin, int i, String[] strings) {

    }

    @Override
    public boolean hasPermission(String s) {
        // Reports every permission as granted.
        return true;
    }

    /**
     * Null until initCordova has run.
     */
    @Override
    public Handler getWebViewHandler() {
        return webViewHandler;
    }

}
