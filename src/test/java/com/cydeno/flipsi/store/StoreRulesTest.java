/*
 * Checks three rules against the server field the base class provides. An expired session is
 * renewed and the request is resent. A purchase costing more coins than the balance is refused,
 * with nothing taken. The coins of one wallet purchase are credited only once. The last two tests
 * use the account holding 40 coins.
 */
package com.cydeno.flipsi.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import com.cydeno.flipsi.billing.BillingHelper;
import com.cydeno.flipsi.billing.IntCallback;
import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.network.flipsnetwork.FlipsApi;
import com.cydeno.flipsi.network.requests.ContentRequest;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.Content;
import com.cydeno.flipsi.ui.MainActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.atomic.AtomicReference;

/** The rules the account and store jobs rest on: session renewal, coins short, a purchase credited once. */
public class StoreRulesTest extends ServerTestBase {

    @Test
    public void expiredSessionIsRenewedAndTheRequestSentAgain() {
        // A lifetime of 0 makes the session from signIn expire at once. 3600 is set back before
        // the request so that the renewed session stays valid for the rest of the test.
        server.setSessionSeconds(0);
        Account expired = signIn("+15550100102");
        server.setSessionSeconds(3600);

        // FlipsApi queues the request, signs in again and resends it with the new session
        JsonObject profile = call(new ApiCall() {
            public void run(FlipsApi.ResponseCallback callback) {
                api.getProfile(callback);
            }
        });
        // The whole reply is the failure message; code 0 means the resent request succeeded.
        assertEquals(profile.toString(), 0, profile.get("code").getAsInt());
        String renewed = AccountStorage.getInstance(app).getAccountByNetId(0).getSession_handle();
        // A stored handle that differs from the expired one shows that the renewal was saved for
        // net id 0.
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
        // Code 28 is the not-enough-coins answer, which the store screen turns into a top-up
        // offer.
        assertEquals(28, refused.getCode());

        Content content = load(new ContentRequest(app), null);
        // The balance is still 40 and product 7 is not bought: the refused purchase took no coins.
        assertEquals(40, content.getBalance());
        assertFalse(bought(content, 7));
    }

    @Test
    public void coinsOfAPurchaseAreCreditedOnlyOnce() {
        signIn("+15550100101");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final AtomicReference<Integer> refilled = new AtomicReference<>();
        BillingHelper.startRefill(main, new IntCallback() {
            @Override
            public void onValue(int value) {
                refilled.set(value);
            }
        });
        String purchase = payInWallet(main, "coins_1");
        assertEquals(1, (int) await(refilled));

        // the same purchase sent again is refused
        String token = new JsonParser().parse(purchase).getAsJsonObject().get("purchaseToken").getAsString();
        assertEquals(403, refill(token).get("code").getAsInt());
        // 140 is 40 plus the 100 coins of one coins_1 credit; a second credit would have made 240.
        assertEquals(140, load(new ContentRequest(app), null).getBalance());
    }

    /**
     * Sends refillBalance straight through the API and returns the server's reply.
     */
    private JsonObject refill(final String token) {
        return call(new ApiCall() {
            public void run(FlipsApi.ResponseCallback callback) {
                api.refillBalance(token, callback);
            }
        });
    }
}
