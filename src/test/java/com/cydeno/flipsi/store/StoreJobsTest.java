/*
 * Each test signs in an account and then drives one store job through the app's own classes and
 * screens, checking the coins, labels, preferences and files it leaves behind. The account in the
 * first two tests already owns product 5 and has 500 coins. The third test's account has too few
 * coins for the Sea pack. Callbacks and screens arrive later, so results are caught in
 * AtomicReference holders or Check callbacks and read back through await and waitFor before any
 * assertion uses them.
 */
package com.cydeno.flipsi.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.data.StoreManager;
import com.cydeno.flipsi.network.FlipsiWebSManager;
import com.cydeno.flipsi.network.requests.ContentRequest;
import com.cydeno.flipsi.objects.Bought;
import com.cydeno.flipsi.objects.Content;
import com.cydeno.flipsi.ui.MainActivity;
import com.cydeno.flipsi.ui.screen.ProductDetailFragment;
import com.cydeno.flipsi.ui.screen.StoreFragment;
import com.cydeno.messagebarlib.SmileBarFragment;
import com.cydeno.messagebarlib.stickers.Sticker;
import com.cydeno.messagebarlib.stickers.StickerFragment;
import com.cydeno.messagebarlib.stickers.StickerPack;
import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.listener.RequestListener;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

/** The store: product list and packet download, buying with coins, and buying coins. */
public class StoreJobsTest extends ServerTestBase {

    @Test
    public void storeListIsCachedAndBoughtStickersAreDownloadedForTheStickerBar() {
        signIn("+15550100102");
        // Code 0 is success. Of the three products listed, only product 5 is checked as bought,
        // and it is the packet expected to be downloaded below.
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
        // A cached balance of 500 equals the fresh one, so the cache holds the list just loaded;
        // await hands back the Content the listener stored.
        assertEquals(500, await(cached).getBalance());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The cast needs getBought to return an ArrayList, because loadPackets takes one; any
        // other List type throws ClassCastException here.
        StoreManager.getInstance(activity).loadPackets((ArrayList<Bought>) cached.get().getBought());

        final SharedPreferences prefs = activity.getSharedPreferences("flips_pref", Context.MODE_PRIVATE);
        // Product 5 is the only bought one, so "5" is the packet id expected under
        // pref_load_packet. The Check gives null while the key is still absent.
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
        // Only the bought pack 5 is offered to the sticker bar, not all three products.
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
        // Each sticker path must name a file on disk, meaning the packet was downloaded; the path
        // is the failure message, so a missing file is named.
        for (Sticker sticker : stickers.get()) assertTrue(sticker.getPath(), new File(sticker.getPath()).isFile());
    }

    @Test
    public void storeListsItsProductsOnTheFirstVisitAndAPackIsBoughtWithCoins() {
        signIn("+15550100102");
        StoreFragment store = openStore();
        // Cats is already owned by this account, so its buy button shows the bought label on the
        // very first visit.
        assertEquals(app.getString(R.string.bought), text(productRow(store, "Cats"), R.id.btn_buy));
        // The row's button opens the product screen, and that screen's btnBuy makes the purchase.
        productRow(store, "Sea").findViewById(R.id.btn_buy).performClick();
        ProductDetailFragment detail = waitForScreen(store.getActivity(), ProductDetailFragment.class);
        detail.getView().findViewById(R.id.btnBuy).performClick();

        // bought: the product screen closes and the store list shows the pack bought
        final StoreFragment list = waitForScreen(detail.getActivity(), StoreFragment.class);
        waitFor(new Check<Boolean>() {
            public Boolean get() {
                // The Check gives null rather than false while the row still offers the pack, as
                // every Check here uses null for "not yet".
                return app.getString(R.string.bought).equals(text(productRow(list, "Sea"), R.id.btn_buy)) ? true : null;
            }
        });
        // 500 coins before and 200 after means the Sea pack cost 300.
        assertEquals(200, load(new ContentRequest(app), null).getBalance());
    }

    @Test
    public void tooFewCoinsOfferATopUpAndTheProductScreenShowsTheNewBalance() {
        // This account holds 40 coins (see StoreRulesTest), too few for Sea, so the buy is
        // refused.
        signIn("+15550100101");
        StoreFragment store = openStore();
        productRow(store, "Sea").findViewById(R.id.btn_buy).performClick();
        final MainActivity main = (MainActivity) store.getActivity();
        waitForScreen(main, ProductDetailFragment.class).getView().findViewById(R.id.btnBuy).performClick();

        // code 28: the message offers a top-up, which opens the wallet
        final String shortOfCoins = app.getString(R.string.not_enough_coins) + "\n" + app.getString(R.string.feel_up);
        Dialog offer = waitFor(new Check<Dialog>() {
            public Dialog get() {
                // The latest dialog is null before any is shown and may be an older one, so only a
                // showing dialog with this message is accepted.
                Dialog shown = ShadowDialog.getLatestDialog();
                TextView message = shown == null ? null : (TextView) shown.findViewById(R.id.tvMessage);
                return message != null && shown.isShowing() && shortOfCoins.contentEquals(message.getText()) ? shown : null;
            }
        });
        offer.findViewById(R.id.btnOk).performClick();
        // coins_1 adds 100 coins: 40 plus 100 gives the 140 the toolbar subtitle must show.
        payInWallet(main, "coins_1");

        final String balance = app.getString(R.string.total) + " 140 " + app.getString(R.string.coins);
        waitFor(new Check<Boolean>() {
            public Boolean get() {
                return balance.equals(String.valueOf(main.getToolbar().getSubtitle())) ? true : null;
            }
        });
    }

    /**
     * String.valueOf turns a null text into "null" instead of throwing; a view that is not a
     * TextView throws ClassCastException.
     */
    private static String text(View root, int id) {
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }
}
