package com.cydeno.flipsi.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.Switch;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.data.AppPrefs;
import com.cydeno.flipsi.data.NetworkManager;
import com.cydeno.flipsi.data.ScreenManager;
import com.cydeno.flipsi.network.NetworkLoginActivity;
import com.cydeno.flipsi.network.requests.FriendsRequest;
import com.cydeno.flipsi.network.results.FriendsResult;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.Network;
import com.cydeno.flipsi.objects.User;
import com.cydeno.flipsi.ui.MainActivity;
import com.cydeno.flipsi.ui.screen.AccountsFragment;
import com.cydeno.robowebs.exception.ServiceException;
import com.cydeno.robowebs.request.listener.RequestCallback;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** The rules the social jobs rest on: failed logins, logins the network withdraws (306), enabling. */
public class SocialRulesTest extends SocialTestBase {

    @Test
    public void failedNetworkLoginsStoreNoAccount() throws Exception {
        MainActivity main = startMain(flipsiAccount());

        // a network the server cannot add: the listener hears the connection error, no page opens
        Outcome yahoo = logIn(main, 8);
        waitFor("Yahoo's failure", () -> yahoo.failure != null);
        assertEquals(app.getString(R.string.error_no_connect_server), yahoo.failure);
        assertNull(shadowOf(main).peekNextStartedActivityForResult());

        // VK's page hands back a token the network refuses: success without an account
        Outcome vk = logIn(main, 3);
        waitFor("the login page", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult login = shadowOf(main).getNextStartedActivityForResult();
        Activity page = Robolectric.buildActivity(NetworkLoginActivity.class, new Intent(login.intent)).setup().get();
        WebView web = (WebView) page.findViewById(R.id.vkontakteview);
        shadowOf(web).getWebViewClient().onPageStarted(web,
                "https://vk.networks.stub/blank#access_token=forged&expires_in=86400&user_id=300", null);
        shadowOf(main).receiveResult(login.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());
        waitFor("VK's answer", () -> vk.done);
        assertNull(vk.account);
        assertNull(vk.failure);

        assertNull(AccountStorage.getInstance(app).getAccountByNetId(8));
        assertNull(AccountStorage.getInstance(app).getAccountByNetId(3));
        assertEquals(1, service.getAccounts().size());
    }

    @Test
    public void aLoginTheNetworkWithdrawsWipesTheNetworkAndAsksForANewLogin() throws Exception {
        MainActivity main = startMain(flipsiAccount(), vkAccount());
        FriendsResult friends = cacheVkFriends();
        assertEquals(2, friends.getFriendsList().size());
        assertTrue(vkUserRows() > 0);
        List<Intent> failed = listen("auth_failed");

        // VK withdraws Ivan's login (INFORM_ERROR 306)
        networks.revokeLogin(3, "300");
        waitFor("auth_failed", () -> failed.size() == 1);
        assertEquals(3, ((Account) failed.get(0).getParcelableExtra("account")).getNetworkId());
        assertNull(AccountStorage.getInstance(app).getAccountByNetId(3));
        assertEquals(0, vkUserRows());
        assertNotNull(AccountStorage.getInstance(app).getAccountByNetId(0));
        assertEquals(1, service.getAccounts().size());

        // the main screen opens VK's login page again
        waitFor("a new login page", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        assertEquals(NetworkLoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void aStoredLoginTheNetworkNoLongerTakesIsDroppedAtStart() throws Exception {
        Account stale = vkAccount();
        stale.setAuth_string("expired-vk-login");
        List<Intent> failed = listen("auth_failed");
        assertTrue(AccountStorage.saveAccount(stale, app));
        connect(flipsiAccount());

        waitFor("auth_failed", () -> failed.size() == 1);
        assertNull(AccountStorage.getInstance(app).getAccountByNetId(3));
        assertEquals(1, service.getAccounts().size());
        assertTrue(AppPrefs.getAuthIds(app).contains(3));
    }

    @Test
    public void aDisabledNetworkStaysSignedOutUntilEnabled() throws Exception {
        Account vk = vkAccount();
        vk.setEnabled(false);
        assertTrue(AccountStorage.saveAccount(vk, app));
        MainActivity main = startMain(flipsiAccount());
        assertEquals(1, service.getAccounts().size());

        AccountsFragment accounts = openScreen(main, ScreenManager.ScreenType.ACCOUNTS, AccountsFragment.class);
        final RecyclerView list = (RecyclerView) accounts.getView().findViewById(R.id.list);
        waitFor("the VK row", () -> list.getChildCount() == 1);
        Switch enabled = (Switch) list.getChildAt(0).findViewById(R.id.swSwitch);
        assertTrue(!enabled.isChecked());

        enabled.setChecked(true);
        waitFor("VK signed in", () -> service.getAccounts().size() == 2);
        assertTrue(AccountStorage.getInstance(app).getAccountByNetId(3).isEnabled());
        assertEquals(2, cacheVkFriends().getFriendsList().size());
    }

    /** Starts a network login as AddNetworkDialog does; the outcome reaches the listener. */
    private Outcome logIn(MainActivity main, int netId) {
        final Outcome outcome = new Outcome();
        NetworkManager.getInstance(app).logIn(netId, true, main, new Network.NetworkLoginListener() {
            @Override
            public void loginSuccess(Account account) {
                outcome.account = account;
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
        final AtomicReference<Object> answer = new AtomicReference<>();
        manager.execute(new FriendsRequest(3, app), "friends_3", -1L, new RequestCallback<FriendsResult>() {
            @Override
            public void onRequestSuccess(FriendsResult result) {
                answer.set(result);
            }

            @Override
            public void onRequestFailure(ServiceException e) {
                answer.set(e);
            }
        });
        waitFor("friends", () -> answer.get() != null);
        assertTrue(String.valueOf(answer.get()), answer.get() instanceof FriendsResult);
        return (FriendsResult) answer.get();
    }

    private long vkUserRows() throws Exception {
        return manager.getDbHelper().getDao(User.class).queryBuilder().where().eq("network_id", 3).countOf();
    }

    private List<Intent> listen(String action) {
        final List<Intent> intents = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                intents.add(intent);
            }
        }, new IntentFilter(action));
        return intents;
    }

    private static class Outcome {
        volatile boolean done;
        volatile Account account;
        volatile String failure;
    }
}
