/*
 * Stand-in for Apache Cordova's CordovaPlugin (org.apache.cordova:framework, not on Maven
 * Central): a native plugin that the page reaches through cordova.exec.
 */
package org.apache.cordova;

import org.json.JSONException;

public class CordovaPlugin {

    public CordovaInterface cordova;

    public final void privateInitialize(CordovaInterface cordova) {
        // This stub only sets cordova; Cordova's also calls initialize.
        this.cordova = cordova;
    }

    /**
     * Returns false for an action the plugin does not know.
     */
    public boolean execute(String action, CordovaArgs args, CallbackContext callbackContext) throws JSONException {
        return false;
    }
}
