/*
 * Shared set-up for background tests built on HostTestBase. Before each test it drops the app
 * singletons, cached screen bundles and static MainActivity flags, serves networksJson() through
 * servePage and binds the service through FlipsiWebSManager. After each test it stops the host and
 * any FlipsServer it started. Subclasses create accounts with account() or signInToFlipsi() and
 * start the UI with openMainActivity(). They wait on replies or screen state with await, shown and
 * row.
 */
package com.cydeno.flipsi.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydeno.flipsi.HostTestBase;
import com.cydeno.flipsi.R;
import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.data.ContentRepository;
import com.cydeno.flipsi.data.MessageNotificationManager;
import com.cydeno.flipsi.data.NetworkManager;
import com.cydeno.flipsi.data.PendingMessagesManager;
import com.cydeno.flipsi.data.ScreenManager;
import com.cydeno.flipsi.network.FlipsiWebSManager;
import com.cydeno.flipsi.network.flipsnetwork.FlipsApi;
import com.cydeno.flipsi.network.requests.DialogsRequest;
import com.cydeno.flipsi.network.results.DialogResult;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.Dialog;
import com.cydeno.robowebs.request.WebSRequest;
import com.cydeno.flipsi.ui.MainActivity;
import com.cydeno.flipsi.utils.BundleCache;
import com.cydeno.stub.networks.NetworkServer;
import com.cydeno.stub.server.FlipsServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Shared setup of the background tests: the app's singletons started afresh, fresh in-memory
 * networks as the web view's page, and FlipsiWebSService bound through FlipsiWebSManager.
 */
public abstract class BackgroundTestBase extends HostTestBase {

    protected NetworkServer networks;
    protected FlipsServer flipsServer;

    {
        // Set in an instance initializer, so it is in place at construction, before any @Before
        // method runs.
        patience = 10000;
    }

    @Before
    public void setUpBackground() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Mixpanel, started with MainActivity, makes any thread's failure end the process (the JVM
        // here); the JVM's own handling only prints it
        Thread.setDefaultUncaughtExceptionHandler(null);
        // Cleared before getInstance below, so manager is a new instance for this test's app.
        clearSingletons(FlipsiWebSManager.class, AccountStorage.class, PendingMessagesManager.class,
                ContentRepository.class, FlipsApi.class, MessageNotificationManager.class, NetworkManager.class,
                ScreenManager.class);
        // screens left on the back stack keep their state here, read by the next test's screens
        BundleCache.clearBundles();
        // These statics survive between tests in the same JVM, so they are reset with the
        // singletons.
        FlipsiWebSManager.debugEnabled = false;
        MainActivity.resumed = false;
        MainActivity.activityAlive = false;
        networks = servePage(networksJson());
        manager = FlipsiWebSManager.getInstance(app);
        bindService();
    }

    @After
    public void tearDownBackground() {
        stopHost();
        // Only tests that called signInToFlipsi have a FlipsServer, hence the null check.
        if (flipsServer != null) flipsServer.stop();
        FlipsiWebSManager.debugEnabled = false;
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    /** An enabled account whose auth string and session are the user's token in networks.json. */
    protected Account account(int netId, String uid, String token) {
        Account account = new Account(netId);
        // Same netId_uid form as stored accounts, e.g. net 3 and uid "300" give "3_300".
        account.setAccId(netId + "_" + uid);
        account.setUid(uid);
        account.setAuth_string(token);
        account.setSession_handle(token);
        account.setEnabled(true);
        return account;
    }

    /** The main screen a test opened. */
    protected MainActivity main;

    /** Starts the main screen, with the JVM's own handling of thread failures kept. */
    protected MainActivity openMainActivity() {
        // Built with no intent; the reset right after undoes the default handler MainActivity
        // installs.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Thread.setDefaultUncaughtExceptionHandler(null);
        return main;
    }

    /**
     * Polls until the reference is set and returns it; what labels the wait.
     */
    protected <T> T await(String what, final AtomicReference<T> value) {
        waitFor(what, new Callable<Boolean>() {
            public Boolean call() {
                return value.get() != null;
            }
        });
        return value.get();
    }

    protected static Callable<Boolean> size(final List<?> list, final int size) {
        return new Callable<Boolean>() {
            public Boolean call() {
                // At least, not exactly: the condition also holds once more elements arrive than
                // asked for.
                return list.size() >= size;
            }
        };
    }

    protected Fragment shown(final Class<? extends Fragment> type) {
        final Fragment[] found = new Fragment[1];
        waitFor(type.getSimpleName(), new Callable<Boolean>() {
            public Boolean call() {
                // Reads the main field, so a test must assign it before calling this.
                found[0] = main.getFragmentManager().findFragmentById(R.id.container);
                return type.isInstance(found[0]) && found[0].getView() != null;
            }
        });
        assertNotNull(found[0]);
        return found[0];
    }

    /** The list's row that shows the text, once it is there. */
    protected View row(final RecyclerView rows, final String text) {
        final View[] row = new View[1];
        waitFor("a row with " + text, new Callable<Boolean>() {
            public Boolean call() {
                // Laid out again on each poll so rows bound since the last check become children;
                // only rows bound within the 480x3000 bounds can match.
                laidOut(rows);
                for (int i = 0; i < rows.getChildCount(); i++) {
                    if (shows(rows.getChildAt(i), text)) {
                        row[0] = rows.getChildAt(i);
                        return true;
                    }
                }
                return false;
            }
        });
        return row[0];
    }

    protected static RecyclerView laidOut(RecyclerView rows) {
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 3000);
        return rows;
    }

    /** Whether the view or one of its children is a text view with the text (or a field with it as its label). */
    protected static boolean shows(View view, String text) {
        // A TextInputLayout matches only on an exact hint, a TextView by substring.
        if (view instanceof TextInputLayout && text.equals(String.valueOf(((TextInputLayout) view).getHint()))) return true;
        if (view instanceof TextView) return String.valueOf(((TextView) view).getText()).contains(text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    /**
     * Signs the phone in to the stand-in Flipsi server as Login2Activity does (auth; for a new
     * phone register, verify with the sent code and auth again) and stores the net 0 account.
     */
    protected Account signInToFlipsi(final String phone) throws Exception {
        // Started lazily on first use and stopped in tearDownBackground.
        if (flipsServer == null) flipsServer = FlipsServer.start();
        final FlipsApi api = FlipsApi.getInstance(app);
        JsonObject auth = flipsCall(new FlipsCall() {
            public void run(FlipsApi.ResponseCallback callback) {
                api.authenticate(phone, callback);
            }
        });
        // A code of 8 leads to register, verify with the code the server recorded for this phone,
        // then a second authenticate.
        if (auth.get("code").getAsInt() == 8) {
            final String regtoken = flipsCall(new FlipsCall() {
                public void run(FlipsApi.ResponseCallback callback) {
                    api.register(phone, callback);
                }
            }).get("regtoken").getAsString();
            flipsCall(new FlipsCall() {
                public void run(FlipsApi.ResponseCallback callback) {
                    api.verifyCode(phone, flipsServer.getIssuedCode(phone), regtoken, callback);
                }
            });
            auth = flipsCall(new FlipsCall() {
                public void run(FlipsApi.ResponseCallback callback) {
                    api.authenticate(phone, callback);
                }
            });
        }
        // The reply's JSON is the failure message, so a failed sign-in shows what came back.
        assertEquals(auth.toString(), 0, auth.get("code").getAsInt());
        // No token here: the account's session is the server's sessid, and sess_expired_at is
        // scaled by 1000, e.g. 60 becomes 60000.
        Account account = account(0, auth.get("uid").getAsString(), null);
        account.setPhone(phone);
        account.setSession_handle(auth.get("sessid").getAsString());
        account.setExpires_in(auth.get("sess_expired_at").getAsLong() * 1000);
        assertTrue(AccountStorage.saveAccount(account, app));
        api.setAccount(account);
        return account;
    }

    protected JsonObject flipsCall(FlipsCall call) {
        // The callback may run on another thread, so the reply passes through an AtomicReference;
        // a null response would leave await waiting until it times out.
        final AtomicReference<String> reply = new AtomicReference<>();
        call.run(new FlipsApi.ResponseCallback() {
            @Override
            public void onResponse(String response) {
                reply.set(response);
            }
        });
        return new JsonParser().parse(await("a Flipsi server reply", reply)).getAsJsonObject();
    }

    protected interface FlipsCall {
        void run(FlipsApi.ResponseCallback callback);
    }

    protected List<Notification> notifications() {
        ShadowNotificationManager shadow = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        return shadow.getAllNotifications();
    }

    /** Loads the dialogs into the cache as MessagesFragment does; returns the one-to-one dialog's id. */
    protected String personalDialog(Account account) {
        // The cache key is dialogs_ plus the account id, e.g. dialogs_0_1001.
        DialogResult result = result(new DialogsRequest(account, 30L, 0L, app), "dialogs_" + account.getAccId());
        for (Dialog dialog : result.getDialogList()) {
            // The first dialog that isn't a chat, in list order; the AssertionError follows when
            // the list is empty or holds only chats.
            if (!dialog.isChat()) return dialog.getDialogId();
        }
        throw new AssertionError("no personal dialog");
    }

    /** Sends the request as call does and gives its result, asserting that it did not fail. */
    protected <T> T result(WebSRequest<T> request, String cacheKey) {
        Answer<T> answer = call(request, cacheKey);
        // The error's text becomes the failure message, so a failed request shows why.
        assertNull(String.valueOf(answer.error), answer.error);
        assertNotNull(answer.result);
        return answer.result;
    }
}
