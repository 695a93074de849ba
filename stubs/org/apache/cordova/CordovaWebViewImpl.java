/*
 * Stand-in for Apache Cordova's CordovaWebViewImpl (org.apache.cordova:framework, not on Maven
 * Central): the CordovaWebView over an engine. A finished page load is posted to the plugins' host
 * as the message "onPageFinished".
 */
package org.apache.cordova;

import java.util.List;

public class CordovaWebViewImpl implements CordovaWebView {

    private final CordovaWebViewEngine engine;
    private PluginManager pluginManager;

    public CordovaWebViewImpl(CordovaWebViewEngine cordovaWebViewEngine) {
        this.engine = cordovaWebViewEngine;
    }

    @Override
    public void init(CordovaInterface cordova, List<PluginEntry> pluginEntries, CordovaPreferences preferences) {
        if (pluginManager != null) {
            throw new IllegalStateException();
        }
        pluginManager = new PluginManager(this, cordova, pluginEntries);
        engine.init(this, cordova, new CordovaWebViewEngine.Client() {
            @Override
            public void onPageFinishedLoading(String url) {
                pluginManager.postMessage("onPageFinished", url);
            }
        }, pluginManager);
        pluginManager.init();
    }

    @Override
    public void loadUrl(String url) {
        engine.loadUrl(url, !url.startsWith("javascript:"));
    }

    @Override
    public void handleDestroy() {
        // Cordova's also calls the plugins' onDestroy and loads about:blank first.
        engine.destroy();
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public void sendPluginResult(PluginResult cr, String callbackId) {
        // Cordova's puts the result on its native-to-JS message queue instead.
        engine.sendPluginResult(cr, callbackId);
    }
}
