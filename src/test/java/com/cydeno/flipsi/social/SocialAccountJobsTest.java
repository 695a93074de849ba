/*
 * Robolectric tests drive account jobs through the real screens: connecting a network from its
 * login page, switching an account off and deleting it from the accounts list, sorting that list
 * by name, and logging out of everything from the drawer. Each test starts the main screen with a
 * set of accounts, then acts on views, dialogs or web view callbacks. It then polls with waitFor
 * until storage, the service's signed-in list or the network's replies show the change. The login
 * tests pass the page's result back to the main activity themselves. Two helpers tap the dialog
 * confirmation and start a login up to its page.
 */
package com.cydeno.flipsi.social;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.webkit.WebView;
import android.widget.Switch;

import com.cydeno.flipsi.R;
import com.cydeno.flipsi.data.AccountStorage;
import com.cydeno.flipsi.data.NetworkManager;
import com.cydeno.flipsi.data.ScreenManager;
import com.cydeno.flipsi.network.NetworkLoginActivity;
import com.cydeno.flipsi.network.requests.FriendsRequest;
import com.cydeno.flipsi.network.results.FriendsResult;
import com.cydeno.flipsi.objects.Account;
import com.cydeno.flipsi.objects.Network;
import com.cydeno.flipsi.ui.MainActivity;
import com.cydeno.flipsi.ui.drawer.DrawerItem;
import com.cydeno.flipsi.ui.login2.Login2Activity;
import com.cydeno.flipsi.ui.screen.AccountsFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicReference;

/** Accounts: connect a network, disable and log out of one, log out of all. */
public class SocialAccountJobsTest extends SocialTestBase {

    @Test
    public void connectingVkThroughItsLoginPageStoresAndSignsInTheAccount() throws Exception {
        final MainActivity main = startMain(flipsiAccount());
        final AtomicReference<Account> connected = new AtomicReference<>();
        // Network id 3 is the one the later checks look up in storage and ask for friends; the
        // listener fills connected when login succeeds.
        ShadowActivity.IntentForResult login = openLoginPage(main, 3, connected);
        assertEquals(NetworkLoginActivity.class.getName(), login.intent.getComponent().getClassName());

        // the network's page loads, Ivan signs in and it redirects with his token
        Activity page = Robolectric.buildActivity(NetworkLoginActivity.class, new Intent(login.intent)).setup().get();
        // The page is built from a copy of the recorded intent, so it gets the same extras the
        // main screen sent with its request.
        WebView web = (WebView) page.findViewById(R.id.vkontakteview);
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("https://vk.networks.stub/oauth/authorize"));
        // Calling onPageStarted directly plays the redirect; the part after # carries the token,
        // expiry and user id, and the page must finish as soon as it reads them.
        shadowOf(web).getWebViewClient().onPageStarted(web,
                "https://vk.networks.stub/blank#access_token=vk-ivan&expires_in=86400&user_id=300", null);
        assertTrue(page.isFinishing());
        // The result code and intent the page set are handed back to main against the original
        // request intent, which is what main receives for that request.
        shadowOf(main).receiveResult(login.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());

        // Storing and signing in follow the result and can still be running, so the test polls
        // instead of asserting at once.
        waitFor("the connected account", () -> connected.get() != null);
        Account stored = AccountStorage.getInstance(app).getAccountByNetId(3);
        assertEquals("300", stored.getUid());
        assertEquals("Ivan", stored.getFirst_name());
        // Matching account ids tie the record in storage to the account handed to loginSuccess.
        assertEquals(connected.get().getAccId(), stored.getAccId());
        assertNotNull(stored.getAuth_string());
        waitFor("the service signs it in", () -> service.getAccounts().contains(stored));
        // the stored account works on the network: Ivan's friends come back
        Answer<FriendsResult> friends = call(new FriendsRequest(3, app));
        assertNull(friends.error);
        assertEquals(2, friends.result.getFriendsList().size());
    }

    @Test
    public void connectingYahooThroughItsCodePageStoresAndSignsInTheAccount() throws Exception {
        final MainActivity main = startMain(flipsiAccount());
        final AtomicReference<Account> connected = new AtomicReference<>();
        ShadowActivity.IntentForResult login = openLoginPage(main, 8, connected);

        // Yahoo's page shows Lisa's code once she signs in; the screen reads it off the page
        Activity page = Robolectric.buildActivity(NetworkLoginActivity.class, new Intent(login.intent)).setup().get();
        WebView web = (WebView) page.findViewById(R.id.vkontakteview);
        // Finishing the first page makes the screen load a javascript: URL that passes the page's
        // HTML to the HTMLOUT bridge, which the next line checks.
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
        assertTrue(shadowOf(web).getLastLoadedUrl().startsWith("javascript:window.HTMLOUT.processHTML("));
        Object bridge = shadowOf(web).getJavascriptInterface("HTMLOUT");
        // The bridge is reached by reflection and made accessible, and invoking processHTML with a
        // shortCode span plays the page's own call into it.
        Method processHtml = bridge.getClass().getMethod("processHTML", String.class);
        processHtml.setAccessible(true);
        processHtml.invoke(bridge, "<head></head><body><span id=\"shortCode\">yahoo-lisa</span></body>");
        assertTrue(page.isFinishing());
        shadowOf(main).receiveResult(login.intent, shadowOf(page).getResultCode(), shadowOf(page).getResultIntent());

        waitFor("the connected account", () -> connected.get() != null);
        Account stored = AccountStorage.getInstance(app).getAccountByNetId(8);
        assertEquals("800", stored.getUid());
        assertEquals("Lisa", stored.getFirst_name());
        waitFor("the service signs it in", () -> service.getAccounts().contains(stored));
    }

    @Test
    public void disablingThenLoggingOutOfVkSignsItOutAndWipesItsData() throws Exception {
        MainActivity main = startMain(flipsiAccount(), vkAccount());
        // Loading friends for id 3 first fills the VK user rows, so the delete below has data to
        // wipe.
        assertNull(call(new FriendsRequest(3, app), "friends_3").error);
        assertTrue(vkUserRows() > 0);

        AccountsFragment accounts = openScreen(main, ScreenManager.ScreenType.ACCOUNTS, AccountsFragment.class);
        final RecyclerView list = (RecyclerView) accounts.getView().findViewById(R.id.list);
        waitFor("the VK row", () -> list.getChildCount() == 1);
        View row = list.getChildAt(0);

        // switch off: the service drops the account and the network forgets it
        ((Switch) row.findViewById(R.id.swSwitch)).setChecked(false);
        // Switching off takes effect in steps: storage marks the account disabled, the service
        // drops it, and only then do calls for id 3 start failing, hence each step is awaited.
        waitFor("disabled", () -> !AccountStorage.getInstance(app).getAccountByNetId(3).isEnabled());
        assertFalse(service.getAccounts().contains(vkAccount()));
        waitFor("signed out on the network", () -> call(new FriendsRequest(3, app)).error != null);

        // delete: after the confirmation the account and every VK row are gone
        row.findViewById(R.id.ivDel).performClick();
        confirm();
        // idle runs the work posted by the confirmed delete before storage and user rows are
        // checked.
        idle();
        assertNull(AccountStorage.getInstance(app).getAccountByNetId(3));
        assertEquals(0, vkUserRows());
        // The account under net id 0 must survive deleting another network's account.
        assertNotNull(AccountStorage.getInstance(app).getAccountByNetId(0));
        waitFor("the list empties", () -> list.getChildCount() == 0);
    }

    @Test
    public void anAccountNamedFromItsNetworkKeepsItsSortedPlaceWhenTheListReloads() throws Exception {
        Account vk = vkAccount();
        // no name of its own: the row takes Ivan's from VK
        vk.setFirst_name(null);
        MainActivity main = startMain(flipsiAccount(), vk, account(8, "800", "yahoo-lisa"));
        // This net id 13 account has no token; its name is set by hand and it is saved straight to
        // storage rather than through a login.
        Account phoneBook = account(13, "13", null);
        phoneBook.setFirst_name("Anna");
        assertTrue(AccountStorage.saveAccount(phoneBook, app));
        AccountsFragment accounts = openScreen(main, ScreenManager.ScreenType.ACCOUNTS, AccountsFragment.class);
        final RecyclerView list = (RecyclerView) accounts.getView().findViewById(R.id.list);
        // With three rows, Ivan in row 1 shows the list is ordered by shown name: Anna, Ivan, then
        // User 800.
        waitFor("Ivan's name", () -> list.getChildCount() == 3 && text(list.getChildAt(1), R.id.tvName).startsWith("Ivan"));

        // logging out of Yahoo reloads the list
        row(list, R.id.tvName, "User 800").findViewById(R.id.ivDel).performClick();
        confirm();
        // The row count drops first; idle then lets the reload finish before the order is read.
        waitFor("two rows", () -> list.getChildCount() == 2);
        idle();
        // After the reload Anna must still come before Ivan, so the name taken from VK is still
        // used for sorting.
        assertEquals("Anna", text(list.getChildAt(0), R.id.tvName));
        assertTrue(text(list.getChildAt(1), R.id.tvName).startsWith("Ivan"));
    }

    @Test
    public void loggingOutOfAllAccountsReturnsToTheLoginScreen() throws Exception {
        MainActivity main = startMain(flipsiAccount(), vkAccount());
        // The drawer click is sent straight to main with a logout item and needs the dialog
        // confirmed before anything is removed.
        main.onItemClick(new DrawerItem(DrawerItem.DrawerItemType.LOGOUT, R.string.btn_logout, 0), 0);
        confirm();
        waitFor("main finishes", main::isFinishing);

        // getAccounts(false) must be empty, so logout removes every stored account, the one from
        // flipsiAccount included.
        assertTrue(AccountStorage.getInstance(app).getAccounts(false).isEmpty());
        assertTrue(service.getAccounts().isEmpty());
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(Login2Activity.class.getName(), next.getComponent().getClassName());
    }

    /** Taps the positive button of the confirmation dialog on screen. */
    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /** Connects the network from the main screen as NetworkManager.logIn does, up to its login page. */
    private ShadowActivity.IntentForResult openLoginPage(final MainActivity main, int netId, final AtomicReference<Account> connected) {
        // loginFailure throws an AssertionError with the network's message, so a failed login
        // reports why instead of leaving connected null.
        NetworkManager.getInstance(app).logIn(netId, true, main, new Network.NetworkLoginListener() {
            @Override
            public void loginSuccess(Account account) {
                connected.set(account);
            }

            @Override
            public void loginFailure(String errorMsg) {
                throw new AssertionError(errorMsg);
            }
        });
        // peek leaves the recorded intent queued, so the get that follows can remove and return
        // it.
        waitFor("the login page", () -> shadowOf(main).peekNextStartedActivityForResult() != null);
        return shadowOf(main).getNextStartedActivityForResult();
    }
}
