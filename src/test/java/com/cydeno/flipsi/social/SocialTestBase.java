/*
 * Provides the common host for the social tests. Before each test the app's singletons are
 * cleared, a fresh FlipsServer starts and the networks data is read. connect then serves that data
 * and waits until the given accounts have signed in, and startMain opens MainActivity on top of
 * them. After the test, the activity is destroyed before the host and the server stop. All waiting
 * goes through waitFor, whose step idles the main looper in 10 ms slices so posted work and
 * background threads both move forward.
 */
package com.cydeno.flipsi.social;

import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.cydeno.flipsi.HostTestBase;
import com.cydeno.flipsi.R;
import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.data.ContentRepository;
import com.cydeno.flipsi.data.NetworkManager;
import com.cydeno.flipsi.data.PendingMessagesManager;
import com.cydeno.flipsi.data.ScreenManager;
import com.cydeno.flipsi.network.FlipsiWebSManager;
import com.cydeno.flipsi.network.flipsnetwork.FlipsApi;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.ui.MainActivity;
import com.cydeno.robowebs.request.WebSRequest;
import com.cydeno.stub.networks.NetworkServer;
import com.cydeno.stub.server.FlipsServer;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * Shared setup of the social tests: fresh in-memory networks as the web view's page, the Flipsi
 * server stand-in, stored accounts (Ben on Flipsi, Ivan on VK, as in networks.json), the app's
 * FlipsiWebSService bound through FlipsiWebSManager, and MainActivity as the host screen.
 */
public abstract class SocialTestBase extends HostTestBase {

    /**
     * Set only by connect; it stays null in a test that never connects.
     */
    protected NetworkServer networks;
    /** The networks' starting data (networks.json); a test may change it before connecting. */
    protected JsonObject networkData;
    protected FlipsServer flipsServer;
    protected ActivityController<MainActivity> mainController;

    {
        // Set in an instance initializer, so it is already in place when the @Before methods run.
        patience = 30000;
    }

    @Before
    public void setUpSocial() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Host glue: Robolectric keeps static fields from test to test; the app's singletons start anew.
        clearSingletons(AccountStorage.class, FlipsApi.class, FlipsiWebSManager.class,
                ContentRepository.class, NetworkManager.class, ScreenManager.class, PendingMessagesManager.class);
        flipsServer = FlipsServer.start();
        networkData = networksJson();
        // Fetched after the clearing, so this is a new manager bound to this app.
        manager = FlipsiWebSManager.getInstance(app);
    }

    @After
    public void tearDownSocial() {
        // Mixpanel, started with the activities, makes a failure on any later thread end the JVM
        Thread.setDefaultUncaughtExceptionHandler(null);
        // Null in tests that only connect. Otherwise the activity is taken to destroyed before the
        // host stops.
        if (mainController != null) {
            mainController.pause().stop().destroy();
        }
        stopHost();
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
        // accId joins the net id and uid, so 3 and "300" give "3_300". The phone appends the uid,
        // giving "1555010300".
        account.setAccId(netId + "_" + uid);
        account.setUid(uid);
        // The same token serves as both the auth string and the session handle.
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
        // Serves networkData as it is at this moment; the count passed on is how many accounts to
        // wait for.
        networks = servePage(networkData);
        connect(accounts.length, accounts);
    }

    /** Connects the accounts and opens the main screen on them. */
    protected MainActivity startMain(Account... accounts) {
        connect(accounts);
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        // setup takes MainActivity through create, start and resume; idling then runs the work it
        // posted before the activity is returned.
        idle();
        return mainController.get();
    }

    /** Opens a drawer screen as MainActivity does and waits until its view exists. */
    protected <T extends Fragment> T openScreen(MainActivity main, ScreenManager.ScreenType type, Class<T> fragmentType) {
        ScreenManager.getInstance().changeScreen(type, main.getFragmentManager());
        return waitForFragment(main, fragmentType);
    }

    protected <T extends Fragment> T waitForFragment(final MainActivity main, final Class<T> type) {
        // A one-slot array carries the fragment out of the lambda, which can only capture
        // effectively final locals.
        final Fragment[] found = new Fragment[1];
        waitFor(type.getSimpleName(), () -> {
            // Runs the transaction that changeScreen committed. A fragment that has no view yet
            // does not end the wait.
            main.getFragmentManager().executePendingTransactions();
            found[0] = main.getFragmentManager().findFragmentById(R.id.container);
            return type.isInstance(found[0]) && found[0].getView() != null;
        });
        return type.cast(found[0]);
    }

    /** Idles the main looper for 10 ms a step, letting background threads work. */
    @Override
    protected void step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    }

    /** Sends the request through the manager, as the screens do, and waits for its answer. */
    protected <T> Answer<T> call(WebSRequest<T> request) {
        // A null cache key sends the request without caching.
        return call(request, null);
    }

    /** Rows of the VK network in the user table. */
    protected long vkUserRows() throws Exception {
        // Counts the rows whose network_id is 3.
        return manager.getDbHelper().getDao(User.class).queryBuilder().where().eq("network_id", 3).countOf();
    }

    /** The shown row whose text view has the text, or null. */
    protected static View row(RecyclerView list, int id, String text) {
        // Only laid-out children are searched, so a row scrolled off screen gives null.
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            // The findViewById check comes first, so a row without that view never reaches text
            // and its cast.
            if (child.findViewById(id) != null && text(child, id).equals(text)) {
                return child;
            }
        }
        return null;
    }

    protected static String text(View root, int id) {
        // String.valueOf turns a null text into "null" instead of throwing.
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }
}
