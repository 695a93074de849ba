/*
 * Stand-in for Apache Cordova's PluginManager (org.apache.cordova:framework, not on Maven
 * Central): makes the plugins of config.xml and runs the page's cordova.exec calls on them.
 */
package org.apache.cordova;

import org.json.JSONArray;
import org.json.JSONException;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PluginManager {

    private final CordovaWebView app;
    private final CordovaInterface ctrl;
    private final Map<String, PluginEntry> entryMap = new LinkedHashMap<String, PluginEntry>();
    private final Map<String, CordovaPlugin> pluginMap = new LinkedHashMap<String, CordovaPlugin>();

    public PluginManager(CordovaWebView cordovaWebView, CordovaInterface cordova, List<PluginEntry> pluginEntries) {
        this.app = cordovaWebView;
        this.ctrl = cordova;
        if (pluginEntries != null) {
            for (PluginEntry entry : pluginEntries) {
                entryMap.put(entry.service, entry);
            }
        }
    }

    /**
     * Makes the plugins marked onload at once; the others on their first call.
     */
    public void init() {
        for (PluginEntry entry : entryMap.values()) {
            if (entry.onload) {
                getPlugin(entry.service);
            }
        }
    }

    /**
     * What the page's cordova.exec(success, fail, service, action, args) does: rawArgs is the
     * JSON array of args. The answer goes back with callbackId.
     */
    public void exec(String service, String action, String callbackId, String rawArgs) {
        CordovaPlugin plugin = getPlugin(service);
        if (plugin == null) {
            app.sendPluginResult(new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION), callbackId);
            return;
        }
        CallbackContext callbackContext = new CallbackContext(callbackId, app);
        try {
            if (!plugin.execute(action, new CordovaArgs(new JSONArray(rawArgs)), callbackContext)) {
                callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.INVALID_ACTION));
            }
        } catch (JSONException e) {
            callbackContext.sendPluginResult(new PluginResult(PluginResult.Status.JSON_EXCEPTION));
        }
    }

    public synchronized CordovaPlugin getPlugin(String service) {
        CordovaPlugin plugin = pluginMap.get(service);
        if (plugin == null) {
            PluginEntry entry = entryMap.get(service);
            if (entry == null) {
                return null;
            }
            try {
                plugin = (CordovaPlugin) Class.forName(entry.pluginClass).newInstance();
            } catch (Exception e) {
                throw new RuntimeException("Error adding plugin " + entry.pluginClass + ".", e);
            }
            plugin.privateInitialize(ctrl);
            pluginMap.put(service, plugin);
        }
        return plugin;
    }

    public Object postMessage(String id, Object data) {
        // This goes straight to the host. Cordova's first offers the message to each plugin's
        // onMessage and returns the first answer that is not null.
        return ctrl.onMessage(id, data);
    }
}
