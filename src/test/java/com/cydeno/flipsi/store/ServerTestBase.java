/*
 * Prepares each store and account test. Static singletons and PacketDownloader's state are reset
 * by reflection, a FlipsServer starts, and the billing, RoboSpice and socket services are bound
 * through Robolectric's shadow application so that bindService finds them. Tests then reach the
 * server through FlipsApi callbacks with call, or through ContentRepository with load. Every wait
 * goes through waitFor, which idles the main looper until a check returns a value or 15 seconds
 * pass. signIn stores a session and hands it to api, so it comes before calls that need one;
 * openStore and payInWallet drive the UI on top of that.
 */
package com.cydeno.flipsi.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.InAppBillingService;
import com.android.vending.billing.PurchaseActivity;
import com.cydeno.flipsi.R;
import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.data.ContentRepository;
import com.cydeno.flipsi.data.ScreenManager;
import com.cydeno.flipsi.data.StoreManager;
import com.cydeno.flipsi.network.FlipsiWebSManager;
import com.cydeno.flipsi.network.FlipsiWebSService;
import com.cydeno.flipsi.network.flipsnetwork.FlipsApi;
import com.cydeno.flipsi.network.flipsnetwork.FlipsRequestService;
import com.cydeno.flipsi.network.requests.ContentRequest;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.Bought;
import com.cydeno.flipsi.objects.Content;
import com.cydeno.flipsi.objects.Product;
import com.cydeno.flipsi.ui.MainActivity;
import com.cydeno.flipsi.ui.drawer.DrawerItem;
import com.cydeno.flipsi.ui.screen.StoreFragment;
import com.cydeno.flipsi.utils.PacketDownloader;
import com.cydeno.stub.server.FlipsServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs the app's classes against the stand-in Flipsi server. The app's singletons keep the first
 * context they see, so each test starts them afresh for its own application. The device's billing
 * service and the app's RoboSpice and socket services are bound as Android would bind them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

    /**
     * The time limit in milliseconds for a single waitFor.
     */
    protected static final long WAIT_MILLIS = 15000;

    protected Application app;
    protected FlipsServer server;
    protected FlipsApi api;
    private ContentRepository repository;

    @Before
    public void startServer() throws Exception {
        for (Class<?> type : new Class<?>[]{FlipsApi.class, AccountStorage.class, FlipsiWebSManager.class,
                ContentRepository.class, StoreManager.class, ScreenManager.class}) {
            // Each of these classes must declare a static field named instance. Nulling it makes
            // the next getInstance build a new object for this test's application.
            setStatic(type, "instance", null);
        }
        setStatic(PacketDownloader.class, "activeBought", null);
        // Starts each test with a new empty queue and no active download.
        setStatic(PacketDownloader.class, "pendingQueue", new HashMap<>());
        app = RuntimeEnvironment.getApplication();
        server = FlipsServer.start();
        // Created after the reset, so api is built on this test's application.
        api = FlipsApi.getInstance(app);

        // Drops the products and approvals left over from earlier tests.
        InAppBillingService.reset();
        // Google Play's catalogue offers the app's smallest coin pack
        InAppBillingService.addProduct("coins_1", "100 coins", "$0.99");
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        IBinder billingBinder = Robolectric.setupService(InAppBillingService.class).onBind(billing);
        // A bindService call with an equal intent receives the binder of this Robolectric-created
        // service under the given component.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", InAppBillingService.class.getName()), billingBinder);
        Intent spice = new Intent(app, FlipsRequestService.class);
        IBinder spiceBinder = Robolectric.setupService(FlipsRequestService.class).onBind(spice);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(spice,
                new ComponentName(app, FlipsRequestService.class), spiceBinder);
        Intent socket = new Intent(app, FlipsiWebSService.class);
        IBinder socketBinder = Robolectric.setupService(FlipsiWebSService.class).onBind(socket);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(socket,
                new ComponentName(app, FlipsiWebSService.class), socketBinder);
    }

    @After
    public void stopServer() {
        // Mixpanel, started with the activities, makes a failure on any later thread end the JVM
        Thread.setDefaultUncaughtExceptionHandler(null);
        // repository is only set through repository(), so tests that never used it skip this step.
        if (repository != null) repository.shouldStop();
        server.stop();
    }

    /** The app's ContentRepository, started as MainActivity starts it (unless a MainActivity did). */
    protected ContentRepository repository() {
        if (repository == null) {
            repository = ContentRepository.getInstance(app);
            // isStarted is checked so that a repository MainActivity already started is not
            // started a second time.
            if (!repository.isStarted()) repository.start(app);
        }
        return repository;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        // The fields may be private, so access is opened first; the null target is used because
        // the fields are static.
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the reference is set. */
    protected <T> T await(final AtomicReference<T> result) {
        return waitFor(new Check<T>() {
            public T get() {
                return result.get();
            }
        });
    }

    /** Runs the main looper until the check gives a value other than null. */
    protected <T> T waitFor(Check<T> check) {
        // The deadline is set once for the whole wait. The check runs before any idling, so a
        // value that is already there returns at once.
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        T value;
        while ((value = check.get()) == null) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no answer in time");
            // idle runs the work posted to the main looper, and the short sleep gives background
            // threads time to move.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt ends the test as a failure instead of being swallowed.
                throw new AssertionError(e);
            }
        }
        return value;
    }

    protected interface Check<T> {
        T get();
    }

    /** Runs a ContentRequest through the ContentRepository as StoreFragment and ProductDetailFragment do. */
    protected Content load(ContentRequest request, String cacheKey) {
        final AtomicReference<Object> result = new AtomicReference<>();
        RequestListener<Content> listener = new RequestListener<Content>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
                result.set(spiceException);
            }

            @Override
            public void onRequestSuccess(Content content) {
                result.set(content);
            }
        };
        if (cacheKey == null) repository().execute(request, listener);
        else repository().execute(request, cacheKey, -1L, listener);
        Object content = await(result);
        // Failing with the result's text means a SpiceException shows up in the message.
        assertTrue(String.valueOf(content), content instanceof Content);
        return (Content) content;
    }

    protected static Product product(Content content, int pid) {
        for (Product product : content.getAvailable()) if (product.getPid() == pid) return product;
        // Null means the product is not among the available ones.
        return null;
    }

    protected static boolean bought(Content content, int id) {
        for (Bought bought : content.getBought()) if (bought.getId() == id) return true;
        return false;
    }

    /** Calls a FlipsApi method and waits for its callback's reply. */
    protected JsonObject call(ApiCall call) {
        final AtomicReference<String> reply = new AtomicReference<>();
        call.run(new FlipsApi.ResponseCallback() {
            @Override
            public void onResponse(String response) {
                reply.set(response);
            }
        });
        // The reply string must be a JSON object; anything else makes the parse or the cast throw.
        return new JsonParser().parse(await(reply)).getAsJsonObject();
    }

    protected interface ApiCall {
        void run(FlipsApi.ResponseCallback callback);
    }

    /**
     * Signs the phone in as Login2Activity does for a phone that may be new: auth, and on code 8
     * register and verify with the code the server sent, then auth again; the session is stored
     * as the net 0 account.
     */
    protected Account signIn(final String phone) {
        JsonObject auth = call(new ApiCall() {
            public void run(FlipsApi.ResponseCallback callback) {
                api.authenticate(phone, callback);
            }
        });
        if (auth.get("code").getAsInt() == 8) {
            final String regtoken = call(new ApiCall() {
                public void run(FlipsApi.ResponseCallback callback) {
                    api.register(phone, callback);
                }
            }).get("regtoken").getAsString();
            // Registration only counts if the code the server issued to this phone verifies with
            // code 0; only then is auth repeated.
            assertEquals(0, call(new ApiCall() {
                public void run(FlipsApi.ResponseCallback callback) {
                    api.verifyCode(phone, server.getIssuedCode(phone), regtoken, callback);
                }
            }).get("code").getAsInt());
            auth = call(new ApiCall() {
                public void run(FlipsApi.ResponseCallback callback) {
                    api.authenticate(phone, callback);
                }
            });
        }
        // The final auth must return code 0; its full JSON becomes the failure message.
        assertEquals(auth.toString(), 0, auth.get("code").getAsInt());
        Account account = new Account();
        account.setUid(auth.get("uid").getAsString());
        account.setEnabled(true);
        account.setNetworkId(0);
        account.setAccId("0_" + account.getUid());
        account.setPhone(phone);
        account.setSession_handle(auth.get("sessid").getAsString());
        // sess_expired_at is scaled by 1000 into milliseconds, so a value of 5 is stored as 5000.
        account.setExpires_in(auth.get("sess_expired_at").getAsLong() * 1000);
        final AtomicReference<Account> stored = new AtomicReference<>();
        AccountStorage.getInstance(app).updateAccountAsync(account, new AccountStorage.AccountUpdateCallback() {
            @Override
            public void onAccountUpdated(Account result) {
                stored.set(result);
            }
        });
        // api receives the account that storage handed back in the callback, not the local object
        // built above.
        api.setAccount(await(stored));
        assertNotNull(AccountStorage.getInstance(app).getAccountByNetId(0));
        return stored.get();
    }

    /** Opens the main screen of the signed-in user and, from its drawer, the Store. */
    protected StoreFragment openStore() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Taps the Store drawer item at position 0, as the drawer's click would.
        main.onItemClick(new DrawerItem(DrawerItem.DrawerItemType.STORE, R.string.market, R.drawable.ic_drawer_store), 0);
        return waitForScreen(main, StoreFragment.class);
    }

    protected <T extends Fragment> T waitForScreen(final Activity activity, final Class<T> type) {
        return type.cast(waitFor(new Check<Fragment>() {
            public Fragment get() {
                Fragment shown = activity.getFragmentManager().findFragmentById(R.id.container);
                // Returns null until the Store fragment sits in the container with a view, which
                // keeps waitFor polling.
                return type.isInstance(shown) && shown.getView() != null ? shown : null;
            }
        }));
    }

    /** The store list's row of the product with this name, once the list shows it. */
    protected View productRow(StoreFragment store, final String name) {
        final RecyclerView list = (RecyclerView) store.getView().findViewById(R.id.list);
        return waitFor(new Check<View>() {
            public View get() {
                for (int i = 0; i < list.getChildCount(); i++) {
                    TextView shown = (TextView) list.getChildAt(i).findViewById(R.id.tv_name);
                    // contentEquals compares the name with the shown CharSequence without
                    // converting it to a String first.
                    if (shown != null && name.contentEquals(shown.getText())) return list.getChildAt(i);
                }
                return null;
            }
        });
    }

    /**
     * Buys the coin pack in the wallet dialog that is showing (BillingHelper.startRefill opens it):
     * ticks the pack, taps Buy, and Google Play's purchase screen completes the purchase, which
     * only the test's own call approves, and hands its result back to the main screen. Returns the
     * purchase data Google Play handed back.
     */
    protected String payInWallet(MainActivity main, final String sku) {
        // The latest dialog is taken to be the wallet, so it must be the dialog showing when this
        // is called.
        final Dialog wallet = ShadowDialog.getLatestDialog();
        CheckBox pack = waitFor(new Check<CheckBox>() {
            public CheckBox get() {
                ListView list = (ListView) wallet.findViewById(R.id.lvList);
                for (int i = 0; i < list.getChildCount(); i++) {
                    CheckBox box = (CheckBox) list.getChildAt(i).findViewById(android.R.id.checkbox);
                    // A pack's checkbox is recognised by its tag being equal to the sku.
                    if (box != null && sku.equals(box.getTag())) return box;
                }
                return null;
            }
        });
        pack.performClick();
        wallet.findViewById(R.id.btnBuy).performClick();

        // Takes the purchase screen request that tapping Buy started.
        ShadowActivity.IntentForResult screen = shadowOf(main).getNextStartedActivityForResult();
        // Approval is given before the purchase screen is built, because the screen finishes the
        // purchase during setup.
        InAppBillingService.approveNextPurchase();
        ShadowActivity paid = shadowOf(Robolectric.buildActivity(PurchaseActivity.class, screen.intent).setup().get());
        // The purchase screen's result is handed back to the main screen as Google Play would
        // return it.
        shadowOf(main).receiveResult(screen.intent, paid.getResultCode(), paid.getResultIntent());
        // INAPP_PURCHASE_DATA is the extra in which the purchase screen returns the purchase data.
        return paid.getResultIntent().getStringExtra("INAPP_PURCHASE_DATA");
    }
}
