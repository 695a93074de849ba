/*
 * Stand-in for Apache Cordova's CordovaArgs (org.apache.cordova:framework, not on Maven Central):
 * the argument array of a cordova.exec call.
 */
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONException;

public class CordovaArgs {

    private final JSONArray baseArgs;

    public CordovaArgs(JSONArray args) {
        this.baseArgs = args;
    }

    public String getString(int index) throws JSONException {
        return baseArgs.getString(index);
    }
}
