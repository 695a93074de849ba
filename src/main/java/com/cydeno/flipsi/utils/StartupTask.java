/*
 * AsyncTask with no result and no onPostExecute, run once and left to finish. It passes the
 * application context, not an activity, to MultiUser.startSyncMultiusers.
 */
package com.cydeno.flipsi.utils;

import android.os.AsyncTask;

import com.cydeno.flipsi.FlipsApp;
import com.cydeno.flipsi.objects.MultiUser;

/**
 * Start-up work of the main screen, off the main thread: it starts the sync of the merged
 * contacts ("multiusers") with the server.
 */
public class StartupTask extends AsyncTask<Void, Void, Void> {

    @Override
    protected Void doInBackground(Void... params) {
        LogUtils.log("StartupTask doInBackground");
        MultiUser.startSyncMultiusers(FlipsApp.getAppContext());
        return null;
    }
}
