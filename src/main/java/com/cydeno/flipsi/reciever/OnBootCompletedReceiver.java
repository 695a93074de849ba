/*
 * Starts the FlipsiWebSManager service on this broadcast unless it already reports running. The
 * application context is used because a receiver's context is only valid during onReceive.
 */
package com.cydeno.flipsi.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cydeno.flipsi.network.FlipsiWebSManager;
import com.cydeno.flipsi.utils.LogUtils;

public class OnBootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtils.log("OnBootCompletedReceiver onReceive");
        FlipsiWebSManager manager = FlipsiWebSManager.getInstance(context.getApplicationContext());
        if (!manager.isServiceRunning()) {
            manager.startService();
        }
    }
}
