/*
 * Stand-in for Apache Cordova's CordovaInterface (org.apache.cordova:framework, not on Maven
 * Central): the host of a web view, here in the variant whose host gives a Context and a web view
 * handler instead of an Activity.
 */
package org.apache.cordova;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import java.util.concurrent.ExecutorService;

public interface CordovaInterface {

    void startActivityForResult(CordovaPlugin command, Intent intent, int requestCode);

    void setActivityResultCallback(CordovaPlugin plugin);

    Context getContext();

    Object onMessage(String id, Object data);

    ExecutorService getThreadPool();

    void requestPermission(CordovaPlugin plugin, int requestCode, String permission);

    void requestPermissions(CordovaPlugin plugin, int requestCode, String[] permissions);

    boolean hasPermission(String permission);

    Handler getWebViewHandler();
}
