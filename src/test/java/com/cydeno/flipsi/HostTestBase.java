/*
 * Base for Robolectric tests that drive the app's web service against in-memory networks.
 * Subclasses assign app and manager, reset singletons and serve a page. connect then binds a real
 * FlipsiWebSService instance, starts it through the manager and waits for sign-in. Requests and
 * broadcasts are observed by stepping the main looper in waitFor until a condition holds or
 * patience runs out, and stopHost undoes the setup.
 */
package com.cydeno.flipsi;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.network.FlipsiWebSManager;
import com.cydeno.flipsi.network.FlipsiWebSService;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.robowebs.exception.ServiceException;
import com.cydeno.robowebs.request.WebSRequest;
import com.cydeno.robowebs.request.listener.RequestCallback;
import com.cydeno.stub.networks.NetworkServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.cordova.engine.SystemWebViewEngine;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Host glue the network-side test bases share: the app's singletons started anew, in-memory
 * networks as the web view's page, FlipsiWebSService bound through FlipsiWebSManager, and waiting
 * on the main looper for the app's answers.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostTestBase {

    /**
     * Not assigned here, so it must be set before connect, call, listen or stopHost.
     */
    protected Application app;
    protected FlipsiWebSManager manager;
    protected FlipsiWebSService service;
    /**
     * Null until bindService runs; connect binds only while it is null, and stopHost stops only a
     * bound service.
     */
    private ServiceController<FlipsiWebSService> serviceController;
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    /** How long waitFor waits, in ms. */
    protected long patience = 15000;

    /**
     * Passing null as the target sets a static field, and setAccessible lets private fields be
     * written.
     */
    protected static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Robolectric keeps static fields from test to test; the app's singletons start anew. */
    protected static void clearSingletons(Class<?>... types) throws Exception {
        for (Class<?> type : types) {
            // Each type must declare a static field named instance, or NoSuchFieldException is
            // thrown.
            setStatic(type, "instance", null);
        }
    }

    /** The networks' starting data (networks.json). */
    protected static JsonObject networksJson() throws Exception {
        // Read from a path relative to the test's working directory.
        return new JsonParser().parse(new InputStreamReader(
                new FileInputStream("stubs/com/cydeno/stub/networks/networks.json"), "UTF-8")).getAsJsonObject();
    }

    /** In-memory networks on the data, as the web view's page. */
    protected static NetworkServer servePage(JsonObject data) {
        NetworkServer networks = new NetworkServer(data);
        SystemWebViewEngine.setPage(networks);
        return networks;
    }

    /** Creates the service; Robolectric hands bindService a null binder unless told which service answers. */
    protected void bindService() {
        serviceController = Robolectric.buildService(FlipsiWebSService.class).create();
        service = serviceController.get();
        // The service's own binder is registered for its component, so the manager's bindService
        // connects to this very instance.
        IBinder binder = service.onBind(new Intent(app, FlipsiWebSService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FlipsiWebSService.class), binder);
    }

    /**
     * Stores the accounts, binds the service (unless bound) and starts it as the app does, and
     * waits until the service reports the expected accounts signed in (auth_success).
     */
    protected void connect(final int expectedOnline, Account... accounts) {
        for (Account account : accounts) {
            assertTrue(AccountStorage.saveAccount(account, app));
        }
        if (serviceController == null) {
            bindService();
        }
        // Started the way the app starts it, through the manager.
        manager.startService();
        // Both the connection and the account count must hold; a count that never reaches
        // expectedOnline fails after patience ms.
        waitFor("accounts signed in", () -> manager.isServiceConnected() && service.getAccounts().size() == expectedOnline);
    }

    /** Drops the test's receivers, stops a bound service and closes the database. */
    protected void stopHost() {
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
        if (serviceController != null) {
            // Stopped through the manager before Robolectric destroys the service, and then the
            // looper runs whatever that queued.
            manager.stopService();
            serviceController.destroy();
            idle();
        }
        // Closed even when no service was bound.
        manager.getDbHelper().close();
    }

    /** Runs what is due on the main looper. */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** One step of waitFor: runs the main looper. */
    protected void step() {
        // Overridable, so a subclass can do more on each wait step.
        idle();
    }

    /** Steps the main looper until the condition holds, for at most the patience. */
    protected void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + patience;
        try {
            while (true) {
                step();
                // The condition is checked after each step, so it sees what the looper just ran.
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("Timed out waiting for " + what);
                }
                // A short sleep lets work on other threads progress between steps.
                Thread.sleep(5);
            }
        } catch (AssertionError e) {
            // A timeout keeps its own message. Any other exception, including one thrown by the
            // condition, becomes an AssertionError naming what was awaited.
            throw e;
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
    }

    /** Waits until the holder's done flag is set. */
    protected void await(final Answer<?> answer) {
        waitFor("an answer", () -> answer.done);
    }

    /** A callback that hands its result or failure to the holder. */
    protected static <T> RequestCallback<T> into(final Answer<T> answer) {
        return new RequestCallback<T>() {
            @Override
            public void onRequestSuccess(T result) {
                answer.result = result;
                answer.done = true;
            }

            @Override
            public void onRequestFailure(ServiceException exception) {
                answer.error = exception;
                answer.done = true;
            }
        };
    }

    /** Sends the request through the manager (with a cache key when given) and waits for its answer. */
    protected <T> Answer<T> call(WebSRequest<T> request, String cacheKey) {
        final Answer<T> answer = new Answer<>();
        if (cacheKey != null) {
            // A max age of -1 skips the cache lookup, so the request is sent and its result is
            // cached under the key.
            manager.execute(request, cacheKey, -1L, into(answer));
        } else {
            manager.execute(request, into(answer));
        }
        await(answer);
        return answer;
    }

    /** Collects the local broadcasts of one action. */
    protected List<Intent> listen(String action) {
        final List<Intent> intents = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Filled as the main looper runs, so the list grows during waitFor.
                intents.add(intent);
            }
        };
        receivers.add(receiver);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(action));
        return intents;
    }

    /** A result or failure handed to a callback. */
    public static class Answer<T> {
        /**
         * Volatile so that writes made on a callback's thread are seen by the polling loop.
         */
        public volatile boolean done;
        public volatile T result;
        public volatile ServiceException error;
    }
}
