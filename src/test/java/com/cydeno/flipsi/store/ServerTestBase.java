package com.cydeno.flipsi.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.android.vending.billing.PurchaseActivity;
import com.cydeno.flipsi.billing.BillingHelper;
import com.cydeno.flipsi.billing.BillingResult;
import com.cydeno.flipsi.billing.Purchase;
import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.data.ContentRepository;
import com.cydeno.flipsi.data.StoreManager;
import com.cydeno.flipsi.network.FlipsiWebSManager;
import com.cydeno.flipsi.network.flipsnetwork.FlipsApi;
import com.cydeno.flipsi.network.flipsnetwork.FlipsRequestService;
import com.cydeno.flipsi.network.requests.ContentRequest;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.Bought;
import com.cydeno.flipsi.objects.Content;
import com.cydeno.flipsi.objects.Product;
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

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Runs the app's classes against the stand-in Flipsi server. The app's singletons keep the first
 * context they see, so each test starts them afresh for its own application. The device's billing
 * service and the app's RoboSpice service are bound as Android would bind them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTestBase {

    protected static final long WAIT_MILLIS = 15000;

    protected Application app;
    protected FlipsServer server;
    protected FlipsApi api;
    private ContentRepository repository;

    @Before
    public void startServer() throws Exception {
        for (Class<?> type : new Class<?>[]{FlipsApi.class, AccountStorage.class, FlipsiWebSManager.class,
                ContentRepository.class, StoreManager.class}) {
            setStatic(type, "instance", null);
        }
        setStatic(PacketDownloader.class, "activeBought", null);
        setStatic(PacketDownloader.class, "pendingQueue", new HashMap<>());
        app = RuntimeEnvironment.getApplication();
        server = FlipsServer.start();
        api = FlipsApi.getInstance(app);

        InAppBillingService.reset();
        Intent billing = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        IBinder billingBinder = Robolectric.setupService(InAppBillingService.class).onBind(billing);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(billing,
                new ComponentName("com.android.vending", InAppBillingService.class.getName()), billingBinder);
        Intent spice = new Intent(app, FlipsRequestService.class);
        IBinder spiceBinder = Robolectric.setupService(FlipsRequestService.class).onBind(spice);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(spice,
                new ComponentName(app, FlipsRequestService.class), spiceBinder);
    }

    @After
    public void stopServer() {
        // Mixpanel, started with the activities, makes a failure on any later thread end the JVM
        Thread.setDefaultUncaughtExceptionHandler(null);
        if (repository != null) repository.shouldStop();
        server.stop();
    }

    /** The app's ContentRepository, started as MainActivity starts it. */
    protected ContentRepository repository() {
        if (repository == null) {
            repository = ContentRepository.getInstance(app);
            repository.start(app);
        }
        return repository;
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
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
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        T value;
        while ((value = check.get()) == null) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no answer in time");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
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
        assertTrue(String.valueOf(content), content instanceof Content);
        return (Content) content;
    }

    protected static Product product(Content content, int pid) {
        for (Product product : content.getAvailable()) if (product.getPid() == pid) return product;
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
        assertEquals(auth.toString(), 0, auth.get("code").getAsInt());
        Account account = new Account();
        account.setUid(auth.get("uid").getAsString());
        account.setEnabled(true);
        account.setNetworkId(0);
        account.setAccId("0_" + account.getUid());
        account.setPhone(phone);
        account.setSession_handle(auth.get("sessid").getAsString());
        account.setExpires_in(auth.get("sess_expired_at").getAsLong() * 1000);
        final AtomicReference<Account> stored = new AtomicReference<>();
        AccountStorage.getInstance(app).updateAccountAsync(account, new AccountStorage.AccountUpdateCallback() {
            @Override
            public void onAccountUpdated(Account result) {
                stored.set(result);
            }
        });
        api.setAccount(await(stored));
        assertNotNull(AccountStorage.getInstance(app).getAccountByNetId(0));
        return stored.get();
    }

    /**
     * Buys the coin pack through Google Play as WalletDialog does: billing set-up, the purchase
     * screen (approved by the test, as a paying user would), the server's verification and the
     * consumption. Returns the purchase, or null with the failure in lastBillingResult.
     */
    protected Purchase buyCoins(Activity activity, String sku, boolean userPays) {
        InAppBillingService.addProduct(sku, "Coins", "0.99");
        BillingHelper billing = new BillingHelper(activity);
        final AtomicReference<BillingResult> setup = new AtomicReference<>();
        billing.startSetup(new BillingHelper.SetupListener() {
            @Override
            public void onSetupFinished(BillingResult result) {
                setup.set(result);
            }
        });
        assertTrue(await(setup).toString(), setup.get().isSuccess());

        if (userPays) InAppBillingService.approveNextPurchase();
        final AtomicReference<Object[]> finished = new AtomicReference<>();
        billing.launchPurchaseFlow(activity, sku, 1035, new BillingHelper.PurchaseListener() {
            @Override
            public void onPurchaseFinished(BillingResult result, Purchase purchase) {
                finished.set(new Object[]{result, purchase});
            }
        });
        // Android opens Google Play's purchase screen and hands its result back to the activity
        Intent screen = shadowOf(app).getNextStartedActivity();
        ShadowActivity purchaseScreen = shadowOf(Robolectric.buildActivity(PurchaseActivity.class, screen).setup().get());
        billing.handleActivityResult(1035, purchaseScreen.getResultCode(), purchaseScreen.getResultIntent());
        lastBillingResult = (BillingResult) await(finished)[0];
        final Purchase purchase = (Purchase) finished.get()[1];
        if (purchase == null) return null;

        final AtomicReference<BillingResult> consumed = new AtomicReference<>();
        billing.consumeAsync(purchase, new BillingHelper.ConsumeListener() {
            @Override
            public void onConsumeFinished(Purchase consumedPurchase, BillingResult result) {
                consumed.set(result);
            }
        });
        assertTrue(await(consumed).toString(), consumed.get().isSuccess());
        billing.dispose();
        return purchase;
    }

    protected BillingResult lastBillingResult;
}
