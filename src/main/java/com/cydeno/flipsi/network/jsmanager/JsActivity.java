/*
 * Base activity that, on creation, fills its injected fields, starts the shared FlipsiWebSManager
 * service if it is not running, and hands each activity result to the listener registered for that
 * request code. onDestroy flushes the Mixpanel client.
 */
package com.cydeno.flipsi.network.jsmanager;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.cydeno.flipsi.FlipsApp;
import com.cydeno.flipsi.listener.ActivityResultListener;
import com.cydeno.flipsi.network.FlipsiWebSManager;
import com.cydeno.flipsi.utils.LogUtils;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.HashMap;
import java.util.Map;

public class JsActivity extends AppCompatActivity {

    MixpanelAPI mixpanelApi;

    /**
     * Static, so every JsActivity instance shares one map; registering the same request code again
     * replaces the earlier listener.
     */
    private static Map<Integer, ActivityResultListener> activityListeners = new HashMap<>();

    protected FlipsiWebSManager networkManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Injection runs before super.onCreate so mixpanelApi is set before any lifecycle work,
        // which onDestroy needs for its flush call.
        FlipsApp.getAppComponent().inject(this);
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
        // Using remove rather than get makes each registration fire at most once; codes with no
        // listener are only logged.
        ActivityResultListener listener = activityListeners.remove(requestCode);
        if (listener != null){
            LogUtils.log("RoboJSActivity onActivityResult3 ");
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void registerActivityResultListener(int requestCode, ActivityResultListener listener) {
        activityListeners.put(requestCode, listener);
    }

    public void unregisterActivityResultListener(int requestCode) {
        activityListeners.remove(requestCode);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mixpanelApi.flush();
    }
}
