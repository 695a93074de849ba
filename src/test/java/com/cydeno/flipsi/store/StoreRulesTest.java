package com.cydeno.flipsi.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.cydeno.flipsi.billing.Purchase;
import com.cydeno.flipsi.billing.PurchaseVerifier;
import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.network.flipsnetwork.FlipsApi;
import com.cydeno.flipsi.network.requests.ContentRequest;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.Content;
import com.google.gson.JsonObject;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.atomic.AtomicReference;

/** The rules the account and store jobs rest on: session renewal, coins short, unpaid refills. */
public class StoreRulesTest extends ServerTestBase {

    @Test
    public void expiredSessionIsRenewedAndTheRequestSentAgain() {
        server.setSessionSeconds(0);
        Account expired = signIn("+15550100102");
        server.setSessionSeconds(3600);

        // FlipsApi queues the request, signs in again and resends it with the new session
        JsonObject profile = call(new ApiCall() {
            public void run(FlipsApi.ResponseCallback callback) {
                api.getProfile(callback);
            }
        });
        assertEquals(profile.toString(), 0, profile.get("code").getAsInt());
        String renewed = AccountStorage.getInstance(app).getAccountByNetId(0).getSession_handle();
        assertNotEquals(expired.getSession_handle(), renewed);

        // the store's request signs in again by itself and reloads
        server.setSessionSeconds(0);
        expired = signIn("+15550100102");
        server.setSessionSeconds(3600);
        Content content = load(new ContentRequest(app), null);
        assertEquals(0, content.getCode());
        assertEquals(500, content.getBalance());
        assertNotEquals(expired.getSession_handle(), AccountStorage.getInstance(app).getAccountByNetId(0).getSession_handle());
    }

    @Test
    public void productCostingMoreCoinsThanTheBalanceIsRefused() {
        signIn("+15550100101");
        Content refused = load(new ContentRequest(7, app), null);
        assertEquals(28, refused.getCode());

        Content content = load(new ContentRequest(app), null);
        assertEquals(40, content.getBalance());
        assertFalse(bought(content, 7));
    }

    @Test
    public void coinsNotPaidThroughGooglePlayAreNotCredited() throws Exception {
        signIn("+15550100101");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // the purchase screen comes back cancelled
        assertNull(buyCoins(activity, "coins_4", false));
        assertEquals("user cancelled", -1015, lastBillingResult.getResponse());

        // purchase data Google Play never issued fails the server's check
        final String forged = "{\"orderId\":\"x\",\"packageName\":\"com.cydeno.flipsi\",\"productId\":\"coins_4\","
                + "\"purchaseState\":0,\"developerPayload\":\"\",\"purchaseToken\":\"forged-token\"}";
        final AtomicReference<Boolean> verified = new AtomicReference<>();
        new Thread(new Runnable() {
            @Override
            public void run() {
                verified.set(PurchaseVerifier.verifyPurchase("billing-stub:forged-token", forged, app));
            }
        }).start();
        assertFalse(await(verified));
        assertEquals(403, refill("forged-token").get("code").getAsInt());

        // a paid purchase is credited once
        Purchase paid = buyCoins(activity, "coins_1", true);
        assertNotNull(paid);
        assertEquals(140, refill(paid.getToken()).get("balance").getAsInt());
        assertEquals(403, refill(paid.getToken()).get("code").getAsInt());
        assertEquals(140, load(new ContentRequest(app), null).getBalance());
    }

    private JsonObject refill(final String token) {
        return call(new ApiCall() {
            public void run(FlipsApi.ResponseCallback callback) {
                api.refillBalance(token, callback);
            }
        });
    }
}
