package com.cydeno.flipsi.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.cydeno.flipsi.billing.Purchase;
import com.cydeno.flipsi.data.StoreManager;
import com.cydeno.flipsi.network.FlipsiWebSManager;
import com.cydeno.flipsi.network.flipsnetwork.FlipsApi;
import com.cydeno.flipsi.network.requests.ContentRequest;
import com.cydeno.flipsi.objects.Bought;
import com.cydeno.flipsi.objects.Content;
import com.cydeno.messagebarlib.SmileBarFragment;
import com.cydeno.messagebarlib.stickers.Sticker;
import com.cydeno.messagebarlib.stickers.StickerFragment;
import com.cydeno.messagebarlib.stickers.StickerPack;
import com.google.gson.JsonObject;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

/** The store: product list and packet download, buying with coins, and buying coins. */
public class StoreJobsTest extends ServerTestBase {

    @Test
    public void storeListIsCachedAndBoughtStickersAreDownloadedForTheStickerBar() {
        signIn("+15550100102");
        Content fresh = load(new ContentRequest(app), "content");
        assertEquals(0, fresh.getCode());
        assertEquals(500, fresh.getBalance());
        assertEquals(3, fresh.getAvailable().size());
        assertTrue(product(fresh, 5).isBought());

        // StoreFragment draws the list from the cache and hands the bought packets to StoreManager
        final AtomicReference<Content> cached = new AtomicReference<>();
        repository().loadContent(new RequestListener<Content>() {
            @Override
            public void onRequestFailure(SpiceException spiceException) {
            }

            @Override
            public void onRequestSuccess(Content content) {
                cached.set(content);
            }
        });
        assertEquals(500, await(cached).getBalance());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        StoreManager.getInstance(activity).loadPackets((ArrayList<Bought>) cached.get().getBought());

        final SharedPreferences prefs = activity.getSharedPreferences("flips_pref", Context.MODE_PRIVATE);
        String loaded = waitFor(new Check<String>() {
            public String get() {
                return prefs.getString("pref_load_packet", null);
            }
        });
        assertEquals("5", loaded);

        final AtomicReference<ArrayList<StickerPack>> packs = new AtomicReference<>();
        FlipsiWebSManager.getInstance(app).getStickerProducts(new SmileBarFragment.PacketsLoadedListener() {
            @Override
            public void onPacketsLoaded(ArrayList<StickerPack> packets) {
                packs.set(packets);
            }
        });
        assertEquals(1, await(packs).size());
        assertEquals(5, packs.get().get(0).getId());
        final AtomicReference<ArrayList<Sticker>> stickers = new AtomicReference<>();
        FlipsiWebSManager.getInstance(app).getStickers(5, new StickerFragment.StickersCallback() {
            @Override
            public void onStickersLoaded(ArrayList<Sticker> list) {
                stickers.set(list);
            }
        });
        assertEquals(2, await(stickers).size());
        for (Sticker sticker : stickers.get()) assertTrue(sticker.getPath(), new File(sticker.getPath()).isFile());
    }

    @Test
    public void productIsBoughtWithCoins() {
        signIn("+15550100102");
        Content result = load(new ContentRequest(7, app), null);
        assertEquals(0, result.getCode());
        assertEquals(200, result.getBalance());
        assertTrue(bought(result, 7));
        assertTrue(product(result, 7).isBought());
    }

    @Test
    public void coinsBoughtThroughGooglePlayAreCreditedToTheBalance() {
        signIn("+15550100101");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final Purchase purchase = buyCoins(activity, "coins_1", true);
        assertNotNull(String.valueOf(lastBillingResult), purchase);

        JsonObject refill = call(new ApiCall() {
            public void run(FlipsApi.ResponseCallback callback) {
                api.refillBalance(purchase.getToken(), callback);
            }
        });
        assertEquals(refill.toString(), 0, refill.get("code").getAsInt());
        assertEquals(140, refill.get("balance").getAsInt());
    }
}
