/*
 * Tests how the app's social layer handles network logins, logins a network withdraws, enabling a
 * network, friend requests, album paging and photo refresh, driving real app classes on top of
 * SocialTestBase. A test edits networkData before startMain or connect, because connect serves the
 * data as it stands at that moment. Login flows go through logIn, whose Outcome fields are filled
 * by listener callbacks and then polled with waitFor. UI checks find RecyclerView rows by their
 * text through row. cacheVkFriends reads friends back through the same cached request the screens
 * use.
 */
package com.cydeno.flipsi.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.view.View;
import android.widget.Switch;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.data.AppPrefs;
import com.cydeno.flipsi.data.NetworkManager;
import com.cydeno.flipsi.data.ScreenManager;
import com.cydeno.flipsi.network.NetworkLoginActivity;
import com.cydeno.flipsi.network.requests.FriendRequestsRequest;
import com.cydeno.flipsi.network.requests.FriendsRequest;
import com.cydeno.flipsi.network.results.FriendsRequestsResult;
import com.cydeno.flipsi.network.results.FriendsResult;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.Network;
import com.cydeno.flipsi.objects.Photo;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.ui.MainActivity;
import com.cydeno.flipsi.ui.screen.AccountsFragment;
import com.cydeno.flipsi.ui.adapters.AlbumListAdapter;
import com.cydeno.flipsi.ui.adapters.PhotoAdapter;
import com.cydeno.flipsi.ui.screen.AlbumsFragment;
import com.cydeno.flipsi.ui.screen.EventsFragment;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** The rules the social jobs rest on: failed logins, logins the network withdraws (306), enabling. */
public class SocialRulesTest extends SocialTestBase {

    @Test
    public void failedNetworkLoginsStoreNoAccount() throws Exception {
        JsonArray nets = networkData.getAsJsonArray("networks");
        // Removes every network entry whose netId is 8. The loop walks backwards so that a removal
        // never shifts an index it has not yet visited.
        for (int i = nets.size() - 1; i >= 0; i--) if (nets.get(i).getAsJsonObject().get("netId").getAsInt() == 8) nets.remove(i);
        MainActivity main = startMain(flipsiAccount());

        // a network the server cannot add (Yahoo, left out of its data): the listener hears the
        // connection error, no page opens
        Outcome yahoo = logIn(main, 8);
        // logIn returns before the listener is answered, so the test polls for failure instead of
        // asserting at once.
        waitFor("Yahoo's failure", () -> yahoo.failure != null);
        assertEquals(app.getString(R.string.error_no_connect_server), yahoo.failure);
        // peek leaves the queue as it is. Null here means the failed login started no activity for
        // result.
        assertNull(shadowOf(main).peekNextStartedActivityForResult());

        // VK's page hands back a token the network refuses: success without an account
        Outcome vk = logIn(main, 3);
        waitFor("the login page", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        // Takes the login page's request off the queue, so the receiveResult below is matched
        // against this same intent.
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        // Builds NetworkLoginActivity from a copy of the requested intent, as the platform would
        // launch it, so its WebView and client exist.
        Activity page = Robolectric.buildActivity(NetworkLoginActivity.class, new Intent(login.intent)).setup().get();
        WebView web = (WebView) page.findViewById(R.id.vkontakteview);
        // Feeds the redirect URL straight to the page's WebViewClient as if the page had started
        // loading it. The client reads the token from the fragment and sets the activity's result.
        shadowOf(web).getWebViewClient().onPageStarted(web,
                "https://vk.networks.stub/blank#access_token=forged&expires_in=86400&user_id=300", null);
        // Hands the page's result code and intent back to MainActivity, as if the page had
        // returned from startActivityForResult.
        shadowOf(main).receiveResult(login.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        waitFor("VK's answer", () -> vk.done);
        // Once done is set with both fields null, the listener was answered with neither an
        // account nor an error message.
        assertNull(vk.account);
        assertNull(vk.failure);

        assertNull(AccountStorage.getInstance(app).getAccountByNetId(8));
        assertNull(AccountStorage.getInstance(app).getAccountByNetId(3));
        // Neither failed network left an account behind, so the service still holds only the
        // Flipsi account.
        assertEquals(1, service.getAccounts().size());
    }

    @Test
    public void withTheVkAppInstalledItsLoginSignsInIvan() throws Exception {
        // the VK app on the device, answering the SDK's sign-in action
        PackageInfo vkApp = new PackageInfo();
        // Registers a package under VK's package name so that the package manager reports the VK
        // app as installed.
        vkApp.packageName = "com.vkontakte.android";
        vkApp.applicationInfo = new ApplicationInfo();
        vkApp.applicationInfo.packageName = vkApp.packageName;
        shadowOf(app.getPackageManager()).installPackage(vkApp);
        ResolveInfo signIn = new ResolveInfo();
        signIn.activityInfo = new ActivityInfo();
        signIn.activityInfo.packageName = vkApp.packageName;
        signIn.activityInfo.name = "com.vkontakte.android.SdkAuthActivity";
        signIn.activityInfo.applicationInfo = vkApp.applicationInfo;
        // Makes an intent with the SDK_AUTH action resolve to this activity, so a query for that
        // action finds the VK app.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent("com.vkontakte.android.action.SDK_AUTH"), signIn);
        MainActivity main = startMain(flipsiAccount());

        Outcome vk = logIn(main, 3);
        // The wait only ends on a dialog that contains tvApp. A dialog shown earlier without that
        // view does not count.
        waitFor("the choice of app or web", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.tvApp) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.tvApp).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // Choosing the app must start the SDK_AUTH intent for result rather than the web login
        // page.
        assertEquals("com.vkontakte.android.action.SDK_AUTH", request.intent.getAction());

        // the app signs Ivan in and hands back his token and numeric user id
        Intent result = new Intent();
        result.putExtra("access_token", "vk-ivan");
        // user_id is put as an int, yet the assertion below expects the uid string "300", so the
        // login converts the numeric id to text.
        result.putExtra("user_id", 300);
        result.putExtra("expires_in", 86400);
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, result);
        waitFor("the connected account", () -> vk.done);
        assertEquals("300", vk.account.getUid());
        // The result intent carries no name, so the stored first name must come from the network's
        // user data for uid 300.
        assertEquals("Ivan", AccountStorage.getInstance(app).getAccountByNetId(3).getFirst_name());
    }

    @Test
    public void aLoginTheNetworkWithdrawsWipesTheNetworkAndAsksForANewLogin() throws Exception {
        MainActivity main = startMain(flipsiAccount(), vkAccount());
        FriendsResult friends = cacheVkFriends();
        assertEquals(2, friends.getFriendsList().size());
        // Both counts are checked first, so that the zero row count after the withdrawal proves
        // the wipe actually removed rows.
        assertTrue(vkUserRows() > 0);
        // Listening starts before the withdrawal so the auth_failed event cannot arrive unheard.
        List<Intent> failed = listen("auth_failed");

        // VK withdraws Ivan's login (INFORM_ERROR 306)
        networks.revokeLogin(3, "300");
        waitFor("auth_failed", () -> failed.size() == 1);
        // The event carries the withdrawn Account as a parcelable extra under "account". Its
        // network id must be 3.
        assertEquals(3, ((Account) failed.get(0).getParcelableExtra("account")).getNetworkId());
        assertNull(AccountStorage.getInstance(app).getAccountByNetId(3));
        assertEquals(0, vkUserRows());
        assertNotNull(AccountStorage.getInstance(app).getAccountByNetId(0));
        // Only net 3 is wiped: the Flipsi account stays both in storage and in the service.
        assertEquals(1, service.getAccounts().size());

        // the main screen opens VK's login page again
        waitFor("a new login page", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        // getNext removes the request that peek found. It must target NetworkLoginActivity.
        assertEquals(NetworkLoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void aStoredLoginTheNetworkNoLongerTakesIsDroppedAtStart() throws Exception {
        Account stale = vkAccount();
        // Replaces the token that vkAccount copies from the network data with an auth string the
        // network does not take.
        stale.setAuth_string("expired-vk-login");
        List<Intent> failed = listen("auth_failed");
        // Saved directly to storage before connect, so the service finds this account when it
        // starts.
        assertTrue(AccountStorage.saveAccount(stale, app));
        // connect waits for one account, because accounts.length counts only the Flipsi account
        // passed here.
        connect(flipsiAccount());

        waitFor("auth_failed", () -> failed.size() == 1);
        assertNull(AccountStorage.getInstance(app).getAccountByNetId(3));
        assertEquals(1, service.getAccounts().size());
        // Besides the account being dropped, net id 3 is recorded in AppPrefs' auth ids.
        assertTrue(AppPrefs.getAuthIds(app).contains(3));
    }

    @Test
    public void aDisabledNetworkStaysSignedOutUntilEnabled() throws Exception {
        Account vk = vkAccount();
        vk.setEnabled(false);
        assertTrue(AccountStorage.saveAccount(vk, app));
        MainActivity main = startMain(flipsiAccount());
        // The disabled VK account is stored but never signed in, so the service holds only the
        // Flipsi account.
        assertEquals(1, service.getAccounts().size());

        AccountsFragment accounts = openScreen(main, ScreenManager.ScreenType.ACCOUNTS, AccountsFragment.class);
        final RecyclerView list = (RecyclerView) accounts.getView().findViewById(R.id.list);
        // The list shows exactly one row, and the switch found in it belongs to the VK account.
        waitFor("the VK row", () -> list.getChildCount() == 1);
        Switch enabled = (Switch) list.getChildAt(0).findViewById(R.id.swSwitch);
        assertTrue(!enabled.isChecked());

        enabled.setChecked(true);
        // Checking the switch signs VK in; a second account in the service shows the connection
        // finished.
        waitFor("VK signed in", () -> service.getAccounts().size() == 2);
        // the account is saved enabled after the service takes it (Network.setEnabled)
        waitFor("VK stored enabled", () -> AccountStorage.getInstance(app).getAccountByNetId(3).isEnabled());
        // Friends load for net 3 only once it is signed in; the network data gives two friends.
        assertEquals(2, cacheVkFriends().getFriendsList().size());
    }

    @Test
    public void aDeclinedRequestGoesAndOneTheNetworkRefusesStays() throws Exception {
        // Lena asks Ivan for friendship too
        JsonObject vk = networkData.getAsJsonArray("networks").get(1).getAsJsonObject();
        JsonObject lena = new JsonObject();
        lena.addProperty("id", "304");
        lena.addProperty("firstName", "Lena");
        lena.addProperty("lastName", "Sokolova");
        lena.addProperty("token", "vk-lena");
        lena.addProperty("online", 0);
        lena.addProperty("lastSeen", 1765700000);
        vk.getAsJsonArray("users").add(lena);
        JsonArray request = new JsonArray();
        request.add(new JsonPrimitive("304"));
        request.add(new JsonPrimitive("300"));
        // A request is a pair of uids, the asker first: here "304" asks "300".
        vk.getAsJsonArray("requests").add(request);
        MainActivity main = startMain(flipsiAccount(), vkAccount());
        EventsFragment events = openScreen(main, ScreenManager.ScreenType.EVENTS, EventsFragment.class);
        final RecyclerView list = (RecyclerView) events.getView().findViewById(R.id.list);
        // Maria's request already comes from the network data; Lena's was added above.
        waitFor("both requests", () -> row(list, R.id.tvName, "Maria Volkova") != null && row(list, R.id.tvName, "Lena Sokolova") != null);

        // declined: Lena's request leaves the list and the network
        row(list, R.id.tvName, "Lena Sokolova").findViewById(R.id.tvDecline).performClick();
        waitFor("Lena's request gone", () -> row(list, R.id.tvName, "Lena Sokolova") == null);

        // Ivan accepted Maria on another device: the network refuses a second accept, the event stays
        networks.requestFriend(3, "300", "303");
        // accept is read before the click, because the wait below looks the row up again each
        // round.
        final View accept = row(list, R.id.tvName, "Maria Volkova").findViewById(R.id.tvAccept);
        accept.performClick();
        // The wait ends once the row reports enabled again, which the test takes as the refused
        // accept having been answered.
        waitFor("the refused accept answered", () -> row(list, R.id.tvName, "Maria Volkova").isEnabled());
        assertNotNull(row(list, R.id.tvName, "Maria Volkova"));

        // Pending requests for net 3 are asked for afresh: none remain, since one was declined and
        // the network counts the other as accepted.
        Answer<FriendsRequestsResult> requests = call(new FriendRequestsRequest(3, 20L, 0L, app));
        assertEquals(0, requests.result.getEventList().size());
        List<String> friends = new ArrayList<>();
        for (User user : cacheVkFriends().getFriendsList()) {
            friends.add(user.getUid());
        }
        // The list is sorted first because the order of the cached friends is not relied on; 303
        // has joined 301 and 302.
        assertEquals(Arrays.asList("301", "302", "303"), sorted(friends));
    }

    @Test
    public void theAlbumsListPagesThroughMoreThanOneNetworkPage() throws Exception {
        // Ivan has made 20 more albums: 21 in all, more than the 16 of the first network page
        JsonArray albums = networkData.getAsJsonArray("networks").get(1).getAsJsonObject().getAsJsonArray("albums");
        for (int i = 1; i <= 20; i++) {
            JsonObject album = new JsonObject();
            album.addProperty("owner", "300");
            album.addProperty("title", "Album " + i);
            // Each album gets a distinct created value, rising by 60 per album.
            album.addProperty("created", 1765100000 + i * 60);
            album.add("photos", new JsonArray());
            albums.add(album);
        }
        MainActivity main = startMain(flipsiAccount(), vkAccount());
        AlbumsFragment fragment = openScreen(main, ScreenManager.ScreenType.ALBUMS, AlbumsFragment.class);
        final RecyclerView list = (RecyclerView) fragment.getView().findViewById(R.id.list);
        final AlbumListAdapter adapter = (AlbumListAdapter) list.getAdapter();
        // The first load holds 10 albums even though, by the comment above, the first network page
        // has 16.
        waitFor("the first window", () -> adapter.getDataCount() == 10);

        waitFor("every album", () -> {
            // Each poll scrolls to the last item, which lets the list ask for the next window. The
            // wait ends at 21, the one stored album plus the 20 added.
            list.scrollToPosition(adapter.getItemCount() - 1);
            return adapter.getDataCount() == 21;
        });
    }

    private static List<String> sorted(List<String> list) {
        // Sorts the given list in place and returns that same list, not a copy.
        Collections.sort(list);
        return list;
    }

    /** Starts a network login as AddNetworkDialog does; the outcome reaches the listener. */
    private Outcome logIn(MainActivity main, int netId) {
        // Polled by the caller: the callbacks below only set its fields, and logIn itself returns
        // at once.
        final Outcome outcome = new Outcome();
        // The true argument and the activity as host are passed as AddNetworkDialog passes them.
        NetworkManager.getInstance(app).logIn(netId, true, main, new Network.NetworkLoginListener() {
            @Override
            public void loginSuccess(Account account) {
                outcome.account = account;
                // done is written last, so a reader that sees done also sees account.
                outcome.done = true;
            }

            @Override
            public void loginFailure(String errorMsg) {
                outcome.failure = errorMsg;
                outcome.done = true;
            }
        });
        return outcome;
    }

    /** Loads Ivan's friends as FriendsFragment does, cached under friends_3. */
    private FriendsResult cacheVkFriends() {
        Answer<FriendsResult> friends = call(new FriendsRequest(3, app), "friends_3");
        // The message is the error's text, so a failure shows its cause in the report.
        assertNull(String.valueOf(friends.error), friends.error);
        return friends.result;
    }

    /**
     * Written on the thread that answers the listener and read by the polling test thread;
     * volatile makes those writes visible to it.
     */
    private static class Outcome {
        volatile boolean done;
        volatile Account account;
        volatile String failure;
    }

    @Test
    public void anAlbumRefreshKeepsAPhotoThatHasOnlyASmallImage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The adapter starts with a photo that has only a small image, and the refresh hands it an
        // equal photo.
        PhotoAdapter adapter = new PhotoAdapter(new ArrayList<>(Collections.singletonList(smallPhotoOnly())), activity);
        adapter.setPhotos(new ArrayList<>(Collections.singletonList(smallPhotoOnly())));
        // The count stays at 1: setPhotos keeps a photo that has nothing but its small image.
        assertEquals(1, adapter.getItemCount());
    }

    private static Photo smallPhotoOnly() {
        // Only the id and the small image are set; every other image field is left unset.
        Photo photo = new Photo();
        photo.setPid("p1");
        photo.setImage_s("http://localhost/p1_s.jpg");
        return photo;
    }
}
