/*
 * Stands in for the page file:///android_asset/www/index.html and the social-network servers
 * behind it (neither is in the project): an in-memory replacement answering apiCall through
 * FlipsiPlugin's "response" action.
 */
package com.cydeno.stub.networks;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.json.JSONArray;

public class NetworkServer implements SystemWebViewEngine.Page {

    private static NetworkServer instance;

    private PluginManager plugins;
    private int callbackCount;

    public static synchronized NetworkServer getInstance() {
        if (instance == null) {
            instance = new NetworkServer();
        }
        return instance;
    }

    @Override
    public synchronized void attach(PluginManager pluginManager) {
        plugins = pluginManager;
    }

    @Override
    public synchronized void detach(PluginManager pluginManager) {
        if (plugins == pluginManager) {
            plugins = null;
        }
    }

    @Override
    public synchronized void evaluate(String script) {
        String json = script.substring(script.indexOf('(') + 1, script.lastIndexOf(')'));
        JsonObject call = new JsonParser().parse(json).getAsJsonObject();
        JsonObject answer = new JsonObject();
        answer.addProperty("type", 1);
        answer.addProperty("reqId", call.get("reqId").getAsInt());
        JsonObject error = new JsonObject();
        error.addProperty("code", 101);
        answer.add("error", error);
        answer.addProperty("errorDescription", "Unknown method " + call.get("method").getAsString());
        send(answer);
    }

    @Override
    public void onPluginResult(String callbackId, PluginResult result) {
    }

    private void send(JsonObject message) {
        if (plugins != null) {
            plugins.exec("FlipsiPlugin", "response", "FlipsiPlugin" + (++callbackCount), new JSONArray().put(message.toString()).toString());
        }
    }
}
