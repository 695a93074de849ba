/*
 * Stand-in for Apache Cordova's CordovaWebView (org.apache.cordova:framework, not on Maven
 * Central): a web view that runs a page and its native plugins.
 */
package org.apache.cordova;

import java.util.List;

public interface CordovaWebView {

    void init(CordovaInterface cordova, List<PluginEntry> pluginEntries, CordovaPreferences preferences);

    void loadUrl(String url);

    void handleDestroy();

    PluginManager getPluginManager();

    void sendPluginResult(PluginResult cr, String callbackId);
}
