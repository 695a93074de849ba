/*
 * Receiver whose onReceive only writes a log line, ignoring the intent and its contents.
 */
package com.cydeno.flipsi.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cydeno.flipsi.utils.LogUtils;

public class DafaultMMSReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    LogUtils.log("DafaultMMSReceiver onReceive");
  }
}
