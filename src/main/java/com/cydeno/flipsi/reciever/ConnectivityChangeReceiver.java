/*
 * Abstract receiver for connectivity broadcasts. When a network is active and
 * FlipsiWebSManager.debugEnabled is set, it restarts the manager's service if it is not running,
 * or asks it to reconnect if it is. In every case it then tells the subclass whether any network
 * is active.
 */
package com.cydeno.flipsi.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.cydeno.flipsi.network.FlipsiWebSManager;
import com.cydeno.flipsi.utils.LogUtils;

public abstract class ConnectivityChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // debugEnabled is set by MainActivity once its account list has loaded, so earlier
        // broadcasts leave the service alone.
        if (activeNetwork != null && FlipsiWebSManager.debugEnabled) {
            LogUtils.log("ConnectionChangeReceiver Active Network Type : " + activeNetwork.getTypeName());
            FlipsiWebSManager manager = FlipsiWebSManager.getInstance(context);
            if (!manager.isServiceRunning()) {
                LogUtils.log("ConnectionChangeReceiver1");
                manager.stopService();
                manager.startService();
            } else {
                LogUtils.log("ConnectionChangeReceiver2");
                manager.reconnect();
            }
        }
        // Reported even when the flag is off. "Connected" only means some active network exists,
        // not that it can reach anything.
        onConnectionChanged(activeNetwork != null);
    }

    /**
     * Subclasses supply the reaction to connectivity changes.
     */
    public abstract void onConnectionChanged(boolean connected);

}
