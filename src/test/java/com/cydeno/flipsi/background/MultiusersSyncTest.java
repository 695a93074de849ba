/*
 * Tests that StartupTask keeps the merged contacts JSON in AppPrefs in step with the Flipsi
 * server, together with the server's save time. Each test first saves a version of the contacts
 * from a separate thread, as another device would, then runs StartupTask and polls AppPrefs until
 * that JSON is stored. FIRST and LATER are two versions of one contact, so a later save must
 * replace the earlier one locally. The last test stops the server and checks that a failed sync
 * neither throws nor changes what is stored.
 */
package com.cydeno.flipsi.background;

import static org.junit.Assert.assertEquals;

import com.cydeno.flipsi.data.AppPrefs;
import com.cydeno.flipsi.network.flipsnetwork.FlipsApi;
import com.cydeno.flipsi.utils.StartupTask;

import android.os.AsyncTask;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/** The merged contacts ("multiusers") kept in step with the Flipsi server by StartupTask. */
public class MultiusersSyncTest extends BackgroundTestBase {

    private static final String FIRST = "[{\"name\":\"Olga\",\"users\":[\"3_301\",\"0_101\"]}]";
    private static final String LATER = "[{\"name\":\"Olga K\",\"users\":[\"3_301\",\"0_101\",\"13_5550123\"]}]";

    @Before
    public void signIn() throws Exception {
        signInToFlipsi("+15550177001");
    }

    @Test
    public void theStartupTaskDownloadsTheContactsSavedOnAnotherDevice() throws Exception {
        long saved = saveFromAnotherDevice(FIRST);

        new StartupTask().execute();
        waitForLocal(FIRST);
        // The server's timestamp is in seconds and is stored in milliseconds, so 1500 from the
        // server is stored as 1500000.
        assertEquals(saved * 1000, AppPrefs.getMultiuserTimestamp(app));
    }

    @Test
    public void newerContactsOnTheServerAreDownloadedNotOverwrittenByOlderLocalOnes() throws Exception {
        saveFromAnotherDevice(FIRST);
        new StartupTask().execute();
        waitForLocal(FIRST);

        // Waiting more than a second gives LATER a later whole-second timestamp than FIRST, so the
        // server's copy counts as newer.
        Thread.sleep(1100);
        saveFromAnotherDevice(LATER);
        new StartupTask().execute();
        waitForLocal(LATER);
    }

    @Test
    public void withTheServerUnreachableTheSyncFailsQuietlyAndKeepsTheLocalContacts() throws Exception {
        saveFromAnotherDevice(FIRST);
        new StartupTask().execute();
        waitForLocal(FIRST);
        long timestamp = AppPrefs.getMultiuserTimestamp(app);
        final List<Throwable> crashes = new ArrayList<>();
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        // Errors thrown on any thread are collected instead of failing the run, so the assertion
        // below can require that none happened.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable error) {
                crashes.add(error);
            }
        });
        try {
            flipsServer.stop();
            // The task is kept so the wait can check that it has finished.
            final AsyncTask<Void, Void, Void> startup = new StartupTask().execute();
            waitFor("the start-up task", new Callable<Boolean>() {
                public Boolean call() {
                    return startup.getStatus() == AsyncTask.Status.FINISHED;
                }
            });
            // the sync runs next on the same serial executor; this marker runs after it
            new AsyncTask<Void, Void, Void>() {
                protected Void doInBackground(Void... params) {
                    return null;
                }
            }.execute().get(10, TimeUnit.SECONDS);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
            // The server is already stopped at this point, so the field is cleared.
            flipsServer = null;
        }
        assertEquals(new ArrayList<Throwable>(), crashes);
        assertEquals(FIRST, AppPrefs.getMultiuserJson(app));
        // The stored timestamp must stay as it was, so the next sync still compares against the
        // last successful one.
        assertEquals(timestamp, AppPrefs.getMultiuserTimestamp(app));
    }

    private void waitForLocal(final String json) {
        waitFor("the contacts stored", new Callable<Boolean>() {
            public Boolean call() {
                // A stored timestamp of 0 counts as not yet synced, even if the JSON already
                // matches.
                return json.equals(AppPrefs.getMultiuserJson(app)) && AppPrefs.getMultiuserTimestamp(app) != 0;
            }
        });
    }

    /** save_multiusers as another device of the same user sends it; returns the server's timestamp. */
    private long saveFromAnotherDevice(final String json) throws Exception {
        final AtomicReference<String> reply = new AtomicReference<>();
        // The save call is made on its own thread, and the test waits up to ten seconds for it to
        // finish.
        Thread device = new Thread(new Runnable() {
            public void run() {
                reply.set(FlipsApi.getInstance(app).saveMultiusers(json));
            }
        });
        device.start();
        device.join(10000);
        // Only the timestamp field of the server's reply is read.
        return new com.google.gson.JsonParser().parse(reply.get()).getAsJsonObject().get("timestamp").getAsLong();
    }
}
