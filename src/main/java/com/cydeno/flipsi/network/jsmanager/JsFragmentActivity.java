/*
 * FragmentActivity counterpart of JsActivity without Mixpanel injection: on creation it starts the
 * FlipsiWebSManager service if it is not running, and it hands each activity result to the
 * listener registered for that request code.
 */
package com.cydeno.flipsi.network.jsmanager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.cydeno.flipsi.listener.ActivityResultListener;
import com.cydeno.flipsi.network.FlipsiWebSManager;
import com.cydeno.flipsi.utils.LogUtils;

import java.util.HashMap;
import java.util.Map;

public class JsFragmentActivity extends FragmentActivity {

    /**
     * Static and separate from JsActivity's map, so listeners registered here are shared only
     * among JsFragmentActivity instances.
     */
    private static Map<Integer, ActivityResultListener> activityListeners = new HashMap<>();

    protected FlipsiWebSManager networkManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        networkManager = FlipsiWebSManager.getInstance(getApplicationContext());
        if (!networkManager.isServiceRunning()) {
            networkManager.startService();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.log("RoboJSActivity onActivityResult " + requestCode + " " + resultCode);
        LogUtils.log("RoboJSActivity onActivityResult2 " + activityListeners.size());
        // Removing the entry makes each registration one-shot; with no unregister method here, a
        // listener stays until its request code comes back.
        ActivityResultListener listener = activityListeners.remove(requestCode);
        if (listener != null){
            LogUtils.log("RoboJSActivity onActivityResult3 ");
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void registerActivityResultListener(int requestCode, ActivityResultListener listener) {
        activityListeners.put(requestCode, listener);
    }
}
