/*
 * Stand-in for Apache Cordova's CordovaWebViewEngine (org.apache.cordova:framework, not on Maven
 * Central): what actually loads pages and runs their script for a CordovaWebView.
 */
package org.apache.cordova;

public interface CordovaWebViewEngine {

    void init(CordovaWebView parentWebView, CordovaInterface cordova, Client client, PluginManager pluginManager);

    /**
     * A "javascript:" url runs the script in the loaded page; any other url loads the page.
     */
    void loadUrl(String url, boolean clearNavigationStack);

    /**
     * Hands a plugin's answer to the callback the page gave to cordova.exec.
     */
    void sendPluginResult(PluginResult cr, String callbackId);

    void destroy();

    interface Client {
        void onPageFinishedLoading(String url);
    }
}
