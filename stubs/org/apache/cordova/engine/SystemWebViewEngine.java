/*
 * Stand-in for Apache Cordova's SystemWebViewEngine (org.apache.cordova:framework, not on Maven
 * Central). There is no android.webkit.WebView and no page asset: the page is a Page object (by
 * default the in-memory networks of com.cydeno.stub.networks.NetworkServer) that runs on one
 * script thread, as a page's script would.
 */
package org.apache.cordova.engine;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.cydeno.stub.networks.NetworkServer;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPreferences;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewEngine;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class SystemWebViewEngine implements CordovaWebViewEngine {

    /**
     * What the loaded page runs. It calls native plugins with pluginManager.exec, as cordova.exec
     * would.
     */
    public interface Page {
        void attach(PluginManager pluginManager);

        void detach(PluginManager pluginManager);

        /** The script of a "javascript:" url, e.g. apiCall({...}). */
        void evaluate(String script);

        void onPluginResult(String callbackId, PluginResult result);
    }

    private static final ExecutorService scriptThread = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, "page script");
            thread.setDaemon(true);
            return thread;
        }
    });
    private static Page page;

    private final Handler mainHandler;
    private final Page loadedPage;
    private Client client;
    private PluginManager pluginManager;

    public SystemWebViewEngine(Context context, CordovaPreferences preferences) {
        mainHandler = new Handler(Looper.getMainLooper());
        // The context and preferences go unused. Cordova's engine builds an android.webkit.WebView
        // from the context, while here the view runs whichever Page is set when the engine is
        // made.
        loadedPage = getPage();
    }

    /**
     * Sets the page that views made from now on run.
     */
    public static synchronized void setPage(Page newPage) {
        page = newPage;
    }

    public static synchronized Page getPage() {
        if (page == null) {
            page = NetworkServer.getInstance();
        }
        return page;
    }

    @Override
    public void init(CordovaWebView parentWebView, CordovaInterface cordova, Client client, PluginManager pluginManager) {
        this.client = client;
        this.pluginManager = pluginManager;
    }

    @Override
    public void loadUrl(final String url, boolean clearNavigationStack) {
        if (url.startsWith("javascript:")) {
            final String script = url.substring("javascript:".length());
            scriptThread.execute(new Runnable() {
                @Override
                public void run() {
                    loadedPage.evaluate(script);
                }
            });
            return;
        }
        scriptThread.execute(new Runnable() {
            @Override
            public void run() {
                loadedPage.attach(pluginManager);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        client.onPageFinishedLoading(url);
                    }
                });
            }
        });
    }

    @Override
    public void sendPluginResult(final PluginResult cr, final String callbackId) {
        scriptThread.execute(new Runnable() {
            @Override
            public void run() {
                loadedPage.onPluginResult(callbackId, cr);
            }
        });
    }

    @Override
    public void destroy() {
        scriptThread.execute(new Runnable() {
            @Override
            public void run() {
                // Cordova's engine destroys its WebView. Here the Page is only detached, and the
                // shared script thread keeps running.
                loadedPage.detach(pluginManager);
            }
        });
    }
}
