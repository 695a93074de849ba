package com.cydeno.flipsi.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.InAppBillingService;
import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.data.ContentRepository;
import com.cydeno.flipsi.data.StoreManager;
import com.cydeno.flipsi.network.FlipsiWebSManager;
import com.cydeno.flipsi.network.flipsnetwork.FlipsApi;
import com.cydeno.flipsi.network.flipsnetwork.FlipsRequestService;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.utils.PacketDownloader;
import com.cydeno.stub.server.FlipsServer;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        ContentRepository repository = ContentRepository.getInstance(app);
        if (repository.isStarted()) repository.shouldStop();
        server.stop();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Runs the main looper until the reference is set. */
    protected <T> T await(AtomicReference<T> result) {
        long end = System.currentTimeMillis() + WAIT_MILLIS;
        while (result.get() == null) {
            if (System.currentTimeMillis() > end) throw new AssertionError("no answer in time");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return result.get();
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
}
