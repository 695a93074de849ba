package com.cydeno.flipsi.social;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.data.ContentRepository;
import com.cydeno.flipsi.data.NetworkManager;
import com.cydeno.flipsi.data.PendingMessagesManager;
import com.cydeno.flipsi.data.ScreenManager;
import com.cydeno.flipsi.network.FlipsiWebSManager;
import com.cydeno.flipsi.network.FlipsiWebSService;
import com.cydeno.flipsi.network.flipsnetwork.FlipsApi;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.ui.MainActivity;
import com.cydeno.robowebs.exception.ServiceException;
import com.cydeno.robowebs.request.WebSRequest;
import com.cydeno.robowebs.request.listener.RequestCallback;
import com.cydeno.stub.networks.NetworkServer;
import com.cydeno.stub.server.FlipsServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.cordova.engine.SystemWebViewEngine;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Shared setup of the social tests: fresh in-memory networks as the web view's page, the Flipsi
 * server stand-in, stored accounts (Ben on Flipsi, Ivan on VK, as in networks.json), the app's
 * FlipsiWebSService bound through FlipsiWebSManager, and MainActivity as the host screen.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SocialTestBase {

    protected Application app;
    protected NetworkServer networks;
    /** The networks' starting data (networks.json); a test may change it before connecting. */
    protected JsonObject networkData;
    protected FlipsServer flipsServer;
    protected FlipsiWebSManager manager;
    protected FlipsiWebSService service;
    protected ActivityController<MainActivity> mainController;
    private ServiceController<FlipsiWebSService> serviceController;

    @Before
    public void setUpSocial() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Host glue: Robolectric keeps static fields from test to test; the app's singletons start anew.
        for (Class<?> type : new Class<?>[]{AccountStorage.class, FlipsApi.class, FlipsiWebSManager.class,
                ContentRepository.class, NetworkManager.class, ScreenManager.class, PendingMessagesManager.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        flipsServer = FlipsServer.start();
        networkData = new JsonParser().parse(new InputStreamReader(
                new FileInputStream("stubs/com/cydeno/stub/networks/networks.json"), "UTF-8")).getAsJsonObject();
        manager = FlipsiWebSManager.getInstance(app);
    }

    @After
    public void tearDownSocial() {
        // Mixpanel, started with the activities, makes a failure on any later thread end the JVM
        Thread.setDefaultUncaughtExceptionHandler(null);
        if (mainController != null) {
            mainController.pause().stop().destroy();
        }
        if (serviceController != null) {
            manager.stopService();
            serviceController.destroy();
            idle();
        }
        manager.getDbHelper().close();
        flipsServer.stop();
    }

    /** Ben's Flipsi account (net 0). */
    protected static Account flipsiAccount() {
        return account(0, "101", "flipsi-ben");
    }

    /** Ivan's VK account (net 3). */
    protected static Account vkAccount() {
        return account(3, "300", "vk-ivan");
    }

    /** An enabled account signed in with the user's token from networks.json. */
    protected static Account account(int netId, String uid, String token) {
        Account account = new Account(netId);
        account.setAccId(netId + "_" + uid);
        account.setUid(uid);
        account.setAuth_string(token);
        account.setSession_handle(token);
        account.setPhone("1555010" + uid);
        account.setFirst_name("User " + uid);
        account.setEnabled(true);
        return account;
    }

    /**
     * Stores the accounts, binds the service as the app binds it and waits until every account is
     * signed in (auth_success).
     */
    protected void connect(Account... accounts) {
        for (Account account : accounts) {
            assertTrue(AccountStorage.saveAccount(account, app));
        }
        networks = new NetworkServer(networkData);
        SystemWebViewEngine.setPage(networks);
        serviceController = Robolectric.buildService(FlipsiWebSService.class).create();
        service = serviceController.get();
        IBinder binder = service.onBind(new Intent(app, FlipsiWebSService.class));
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, FlipsiWebSService.class), binder);
        manager.startService();
        final int expected = accounts.length;
        waitFor("accounts signed in", () -> manager.isServiceConnected() && service.getAccounts().size() == expected);
    }

    /** Connects the accounts and opens the main screen on them. */
    protected MainActivity startMain(Account... accounts) {
        connect(accounts);
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return mainController.get();
    }

    /** Opens a drawer screen as MainActivity does and waits until its view exists. */
    protected <T extends Fragment> T openScreen(MainActivity main, ScreenManager.ScreenType type, Class<T> fragmentType) {
        ScreenManager.getInstance().changeScreen(type, main.getFragmentManager());
        return waitForFragment(main, fragmentType);
    }

    protected <T extends Fragment> T waitForFragment(final MainActivity main, final Class<T> type) {
        final Fragment[] found = new Fragment[1];
        waitFor(type.getSimpleName(), () -> {
            main.getFragmentManager().executePendingTransactions();
            found[0] = main.getFragmentManager().findFragmentById(R.id.container);
            return type.isInstance(found[0]) && found[0].getView() != null;
        });
        return type.cast(found[0]);
    }

    /** Runs what is due on the main looper. */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper (and lets background threads work) until the condition holds, at most 30 s. */
    protected void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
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

    /** Sends the request through the manager, as the screens do, and waits for its answer. */
    protected <T> Answer<T> call(WebSRequest<T> request) {
        return call(request, null);
    }

    /** As call(request), stored in the cache under the key when one is given. */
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
        waitFor("an answer", () -> answer.done);
        return answer;
    }

    /** Rows of the VK network in the user table. */
    protected long vkUserRows() throws Exception {
        return manager.getDbHelper().getDao(User.class).queryBuilder().where().eq("network_id", 3).countOf();
    }

    /** The shown row whose text view has the text, or null. */
    protected static View row(RecyclerView list, int id, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (child.findViewById(id) != null && text(child, id).equals(text)) {
                return child;
            }
        }
        return null;
    }

    protected static String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    /** A result or failure handed to a callback. */
    protected static class Answer<T> {
        public volatile boolean done;
        public volatile T result;
        public volatile ServiceException error;
    }
}
