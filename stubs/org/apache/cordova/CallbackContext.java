/*
 * Stand-in for Apache Cordova's CallbackContext (org.apache.cordova:framework, not on Maven
 * Central): answers one cordova.exec call of the page.
 */
package org.apache.cordova;

public class CallbackContext {

    private final String callbackId;
    private final CordovaWebView webView;
    private boolean finished;

    public CallbackContext(String callbackId, CordovaWebView webView) {
        this.callbackId = callbackId;
        this.webView = webView;
    }

    /**
     * Only the first result of a call is sent; later ones are dropped.
     */
    public void sendPluginResult(PluginResult pluginResult) {
        synchronized (this) {
            if (finished) {
                return;
            }
            // This stub always finishes the call. Cordova keeps the callback open when the result
            // asks for keepCallback, a flag this stub lacks.
            finished = true;
        }
        webView.sendPluginResult(pluginResult, callbackId);
    }

    public void success() {
        sendPluginResult(new PluginResult(PluginResult.Status.OK));
    }

    public void success(byte[] message) {
        sendPluginResult(new PluginResult(PluginResult.Status.OK, message));
    }

    public void error(int message) {
        sendPluginResult(new PluginResult(PluginResult.Status.ERROR, message));
    }
}
