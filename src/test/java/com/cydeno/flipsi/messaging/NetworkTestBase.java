package com.cydeno.flipsi.messaging;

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

import com.cydeno.flipsi.objects.Message;
import com.cydeno.flipsi.network.results.MessageSendResult;
import com.cydeno.flipsi.data.DialogSource;
import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.data.ContentRepository;
import com.cydeno.flipsi.data.PendingMessagesManager;
import com.cydeno.flipsi.network.FlipsiWebSManager;
import com.cydeno.flipsi.network.FlipsiWebSService;
import com.cydeno.flipsi.utils.BundleCache;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.robowebs.exception.ServiceException;
import com.cydeno.robowebs.request.WebSRequest;
import com.cydeno.robowebs.request.listener.RequestCallback;
import com.cydeno.stub.networks.NetworkServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.cordova.engine.SystemWebViewEngine;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Shared setup of the messaging tests: fresh in-memory networks as the web view's page, stored
 * accounts, and the app's FlipsiWebSService bound through FlipsiWebSManager as the app binds it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class NetworkTestBase {

    protected Application app;
    protected NetworkServer server;
    protected FlipsiWebSManager manager;
    protected FlipsiWebSService service;
    private ServiceController<FlipsiWebSService> serviceController;
    private final List<BroadcastReceiver> receivers = new ArrayList<>();

    @Before
    public void setUpNetworks() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // the app's singletons keep the context and database of an earlier test
        clearSingleton(FlipsiWebSManager.class);
        clearSingleton(AccountStorage.class);
        clearSingleton(PendingMessagesManager.class);
        clearSingleton(ContentRepository.class);
        // receivers of activities from earlier test classes stay registered in the old instance
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
        // screens an earlier test class left open keep their state here, read by this test's screens
        BundleCache.clearBundles();
        server = new NetworkServer(new JsonParser().parse(new InputStreamReader(
                new FileInputStream("stubs/com/cydeno/stub/networks/networks.json"), "UTF-8")).getAsJsonObject());
        SystemWebViewEngine.setPage(server);
        manager = FlipsiWebSManager.getInstance(app);
    }

    @After
    public void tearDownNetworks() {
        // Mixpanel, started with the activities, makes a failure on any later thread end the JVM
        Thread.setDefaultUncaughtExceptionHandler(null);
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        }
        if (serviceController != null) {
            manager.stopService();
            serviceController.destroy();
            idle();
        }
        manager.getDbHelper().close();
    }

    private static void clearSingleton(Class<?> type) throws Exception {
        Field field = type.getDeclaredField("instance");
        field.setAccessible(true);
        field.set(null, null);
    }

    /** An enabled account whose auth string and session are the user's token in networks.json. */
    protected Account account(int netId, String uid, String token) {
        Account account = new Account(netId);
        account.setAccId(netId + "_" + uid);
        account.setUid(uid);
        account.setAuth_string(token);
        account.setSession_handle(token);
        account.setPhone("+1555010" + uid);
        account.setEnabled(true);
        return account;
    }

    /**
     * Stores the accounts, binds the service and waits until the service reports each of the
     * expected accounts signed in (auth_success).
     */
    protected void connect(int expectedOnline, Account... accounts) {
        for (Account account : accounts) {
            assertTrue(AccountStorage.saveAccount(account, app));
        }
        serviceController = Robolectric.buildService(FlipsiWebSService.class).create();
        service = serviceController.get();
        IBinder binder = service.onBind(new Intent(app, FlipsiWebSService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FlipsiWebSService.class), binder);
        manager.startService();
        final int expected = expectedOnline;
        waitFor("accounts signed in", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return manager.isServiceConnected() && service.getAccounts().size() == expected;
            }
        });
    }

    /** Runs what is due on the main looper. */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for at most 15 s. */
    protected void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 15000;
        try {
            while (true) {
                idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("Timed out waiting for " + what);
                }
                Thread.sleep(5);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(what, e);
        }
    }

    /** Sends the request through the manager (with a cache key when given) and waits for its answer. */
    protected <T> Answer<T> call(WebSRequest<T> request, String cacheKey) {
        final Answer<T> answer = new Answer<>();
        RequestCallback<T> callback = new RequestCallback<T>() {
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
        if (cacheKey != null) {
            manager.execute(request, cacheKey, -1L, callback);
        } else {
            manager.execute(request, callback);
        }
        await(answer);
        return answer;
    }

    /** Waits until the holder's done flag is set. */
    /** Sends the message through the network's DialogSource, as the chat screen does. */
    protected Answer<MessageSendResult> send(Message message) {
        final Answer<MessageSendResult> sent = new Answer<>();
        DialogSource.create(3, app).sendMessage(message, new RequestCallback<MessageSendResult>() {
            @Override
            public void onRequestSuccess(MessageSendResult result) {
                sent.result = result;
                sent.done = true;
            }

            @Override
            public void onRequestFailure(ServiceException exception) {
                sent.error = exception;
                sent.done = true;
            }
        });
        await(sent);
        return sent;
    }

    protected void await(final Answer<?> answer) {
        waitFor("an answer", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answer.done;
            }
        });
    }

    /** Collects the local broadcasts of one action. */
    protected List<Intent> listen(String action) {
        final List<Intent> intents = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intents.add(intent);
            }
        };
        receivers.add(receiver);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, new IntentFilter(action));
        return intents;
    }

    /** A plain Result's text as a JSON object. */
    protected static JsonObject json(String text) {
        return new JsonParser().parse(text).getAsJsonObject();
    }

    /** A result or failure handed to a callback. */
    protected static class Answer<T> {
        public volatile boolean done;
        public volatile T result;
        public volatile ServiceException error;
    }
}
